package com.x19.xlive.messenger.services.mrim;

/**
 * Converts the client's status code (100–113) and advanced status code (145–175) into an MRIM
 * numeric status and an xstatus string.
 */
public class MrimStatus {
	
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_AWAY = 2;
    public static final int STATUS_OTHER = 4;
    /**
     * The high bit is set, so as a Java int this is negative (-2147483647).
     */
    public static final int STATUS_INVISIBLE = 0x80000001;
    
    public String xstatus = "";
    public String title = "";
    public String desc = "";
    public int status = 1;
    
    public MrimStatus(int _status, int _xstatus, String _title) {
    	// Code 101 and any unlisted code keep these defaults: status 1 and "status_1".
    	xstatus =  "status_1";
    	// A null title becomes "", so getTitle() never returns null for a constructed instance.
    	if (_title == null)
			title = "";
    	else
    		title = _title;
		desc =  "";
		switch (_status) {
		case 100:
			status = 0;
			xstatus =  "status_0";
			break;
		case 101:
			break;
		case 102:
			status = STATUS_INVISIBLE;
			xstatus =  "status_invisible";
			break;
		case 103:
			status = STATUS_ONLINE;
			xstatus =  "status_online";
			break;
		case 104:
			status = STATUS_OTHER;
			xstatus =  "status_dnd";
			break;
		case 105:
			status = STATUS_OTHER;
			xstatus =  "status_46";
			break;
		case 106:
			status = STATUS_OTHER;
			xstatus =  "status_10";
			break;
		case 107:
			status = STATUS_AWAY;
			xstatus =  "status_away";
			break;
		case 108:
			status = STATUS_OTHER;
			xstatus =  "status_22";
			break;
		case 109:
			status = STATUS_OTHER;
			xstatus =  "status_6";
			break;
		case 110:
			status = STATUS_OTHER;
			xstatus =  "status_5";
			break;
		case 111:
			status = STATUS_OTHER;
			xstatus =  "status_34";
			break;
		case 112:
			status = STATUS_OTHER;
			xstatus =  "status_38";
			break;
		case 113:
			status = STATUS_OTHER;
			xstatus =  "status_chat";
			break;    	
		}
		
	    // This runs after the first switch, and a listed code overrides both fields. For example,
	    // (103, 145) gives status 4 and "status_12", while MrimService's defaults (100, 140) match
	    // nothing here and give 0 and "status_0".
	    switch(_xstatus)
	    {
	    case 145:
	    	status = STATUS_OTHER;
			xstatus =  "status_12";
	    	break;
	    case 146:
	    	status = STATUS_OTHER;
			xstatus =  "status_37";
	    	break;
	    case 147:
	    	status = STATUS_OTHER;
			xstatus =  "status_6";
	    	break;
	    case 149:
	    	status = STATUS_OTHER;
			xstatus =  "status_4";
	    	break;
	    case 152:
	    	status = STATUS_OTHER;
			xstatus =  "status_15";
	    	break;
	    case 154:
	    	status = STATUS_OTHER;
			xstatus =  "status_29";
	    	break;
	    case 157:
	    	status = STATUS_OTHER;
			xstatus =  "status_40";
	    	break;
	    case 159:
	    	status = STATUS_OTHER;
			xstatus =  "status_19";
	    	break;
	    case 162:
	    	status = STATUS_OTHER;
			xstatus =  "status_24";
	    	break;
	    case 164:
	    	status = STATUS_OTHER;
			xstatus =  "status_49";
	    	break;
	    case 165:
	    	status = STATUS_OTHER;
			xstatus =  "status_21";
	    	break;
	    case 166:
	    	status = STATUS_OTHER;
			xstatus =  "status_16";
	    	break;
	    case 168:
	    	status = STATUS_OTHER;
			xstatus =  "status_23";
	    	break;
	    case 170:
	    	status = STATUS_OTHER;
			xstatus =  "status_20";
	    	break;
	    case 171:
	    	status = STATUS_OTHER;
			xstatus =  "status_53";
	    	break;
	    case 172:
	    	status = STATUS_OTHER;
			xstatus =  "status_26";
	    	break;
	    case 174:
	    	status = STATUS_OTHER;
			xstatus =  "status_8";
	    	break;
	    case 175:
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
