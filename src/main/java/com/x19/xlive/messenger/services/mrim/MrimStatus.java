/*
 * Translates the app's status and extended-status codes into the numeric status and status string
 * that MRIM uses. The constructor runs two switches in order: the first sets both fields from the
 * basic status, and the second overwrites them, always with STATUS_OTHER, when the extended status
 * matches. Codes that match neither switch keep the defaults, STATUS_ONLINE and "status_1".
 */
package com.x19.xlive.messenger.services.mrim;

import com.x19.xlive.Utils;

public class MrimStatus {
	
    /**
     * MRIM status numbers; STATUS_OTHER is paired with every status string set here except those
     * for online, away, invisible and offline.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_AWAY = 2;
    public static final int STATUS_OTHER = 4;
    public static final int STATUS_INVISIBLE = 0x80000001;
    
    public String xstatus = "";
    public String title = "";
    public String desc = "";
    public int status = STATUS_ONLINE;
    
    public MrimStatus(int _status, int _xstatus, String _title) {
    	xstatus =  "status_1";
    	// A null title becomes an empty string, so a newly built status never holds a null title.
    	if (_title == null)
			title = "";
    	else
    		title = _title;
		desc =  "";
		switch (_status) {
		case Utils.STATUS_OFFLINE:
			// Offline uses status 0 rather than any of the constants above.
			status = 0;
			xstatus =  "status_0";
			break;
		case Utils.STATUS_INVISIBLE_ALL:
			// STATUS_INVISIBLE_ALL changes nothing, which leaves STATUS_ONLINE and "status_1".
			break;
		case Utils.STATUS_INVISIBLE:
			status = STATUS_INVISIBLE;
			xstatus =  "status_invisible";
			break;
		case Utils.STATUS_ONLINE:
			status = STATUS_ONLINE;
			xstatus =  "status_online";
			break;
		case Utils.STATUS_DND:
			status = STATUS_OTHER;
			xstatus =  "status_dnd";
			break;
		case Utils.STATUS_OCCUPIED:
			status = STATUS_OTHER;
			xstatus =  "status_46";
			break;
		case Utils.STATUS_NA:
			status = STATUS_OTHER;
			xstatus =  "status_10";
			break;
		case Utils.STATUS_AWAY:
			status = STATUS_AWAY;
			xstatus =  "status_away";
			break;
		case Utils.STATUS_ATJOB:
			status = STATUS_OTHER;
			xstatus =  "status_22";
			break;
		case Utils.STATUS_EATING:
			status = STATUS_OTHER;
			xstatus =  "status_6";
			break;
		case Utils.STATUS_ATHOME:
			status = STATUS_OTHER;
			xstatus =  "status_5";
			break;
		case Utils.STATUS_DEPRESSION:
			status = STATUS_OTHER;
			xstatus =  "status_34";
			break;
		case Utils.STATUS_EVIL:
			status = STATUS_OTHER;
			xstatus =  "status_38";
			break;
		case Utils.STATUS_FREE4CHAT:
			status = STATUS_OTHER;
			xstatus =  "status_chat";
			break;    	
		}
		
	    // Runs after the first switch, so a matching extended status wins: STATUS_AWAY with
	    // CONTACT_X_BEER yields status 4 (STATUS_OTHER) and "status_20", not STATUS_AWAY and
	    // "status_away".
	    switch(_xstatus)
	    {
	    case Utils.CONTACT_X_QUESTION:
	    	status = STATUS_OTHER;
			xstatus =  "status_12";
	    	break;
	    case Utils.CONTACT_X_EVIL:
	    	status = STATUS_OTHER;
			xstatus =  "status_37";
	    	break;
	    // CONTACT_X_FOOD gives the same string as STATUS_EATING, "status_6".
	    case Utils.CONTACT_X_FOOD:
	    	status = STATUS_OTHER;
			xstatus =  "status_6";
	    	break;
	    case Utils.CONTACT_X_ILL:
	    	status = STATUS_OTHER;
			xstatus =  "status_4";
	    	break;
	    case Utils.CONTACT_X_DUCK:
	    	status = STATUS_OTHER;
			xstatus =  "status_15";
	    	break;
	    case Utils.CONTACT_X_GREEN:
	    	status = STATUS_OTHER;
			xstatus =  "status_29";
	    	break;
	    case Utils.CONTACT_X_HEART:
	    	status = STATUS_OTHER;
			xstatus =  "status_40";
	    	break;
	    case Utils.CONTACT_X_TWO:
	    	status = STATUS_OTHER;
			xstatus =  "status_19";
	    	break;
	    case Utils.CONTACT_X_CELLPHONE:
	    	status = STATUS_OTHER;
			xstatus =  "status_24";
	    	break;
	    case Utils.CONTACT_X_PARTY:
	    	status = STATUS_OTHER;
			xstatus =  "status_49";
	    	break;
	    case Utils.CONTACT_X_CUP:
	    	status = STATUS_OTHER;
			xstatus =  "status_21";
	    	break;
	    case Utils.CONTACT_X_JOYSTICK:
	    	status = STATUS_OTHER;
			xstatus =  "status_16";
	    	break;
	    case Utils.CONTACT_X_ZZZ:
	    	status = STATUS_OTHER;
			xstatus =  "status_23";
	    	break;
	    case Utils.CONTACT_X_BEER:
	    	status = STATUS_OTHER;
			xstatus =  "status_20";
	    	break;
	    case Utils.CONTACT_X_MUSIC:
	    	status = STATUS_OTHER;
			xstatus =  "status_53";
	    	break;
	    case Utils.CONTACT_X_STUDYING:
	    	status = STATUS_OTHER;
			xstatus =  "status_26";
	    	break;
	    case Utils.CONTACT_X_TOILET:
	    	status = STATUS_OTHER;
			xstatus =  "status_8";
	    	break;
	    case Utils.CONTACT_X_BOOK:
	    	status = STATUS_OTHER;
			xstatus =  "status_27";
	    	break;
	    }   	
    }
    
    public int getStatus() {
    	return status;
    }
    
    public String getXStatus() {
    	return xstatus;
    }
    
    public void setTitle(String t) {
    	title = t;
    }
    
    public String getTitle() {
    	return title;
    }
    
    public void setDesc(String s) {
    	desc = s;
    }

    public String getDesc() {
    	return desc;
    }
}
