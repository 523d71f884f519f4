/*
 * Exposes a protocol's name, icon and status catalogue, whose images and labels are looked up by
 * status code or by index.
 */
package com.x19.xlive.messenger.services;

public interface IDataProtocol{
  public int getNumUserStatus();
  public int getIconProtocol();
  public int getResImgUserStatus(int status);
  public int getResImgUserStatusAt(int numStatus);
  public String getStringUserStatusAt(int numStatus);
  public String getStringUserStatus(int status);
  public String getNameProtocol();
}
