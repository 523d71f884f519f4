/*
 * Callback receiving a service id, an event code and a data map.
 */
package com.x19.xlive.messenger;

import java.util.HashMap;

public interface UpdateListener {

    void onUpdate(int idService, int event, HashMap data);

}
