/*
 * Checked exception carrying the method where an error arose, a message, a numeric code and,
 * optionally, the connection type it came from. The integer-code constructors store the code's
 * decimal text as the message. The string constructors set the code to 0, which getMessage and
 * toString treat as no code. Two constructors derive isCritical from the connection type: ICQ_MAIN
 * is critical and ICQ_AVATAR is not.
 */
package com.x19.xlive;

import com.x19.xlive.messenger.services.icq.Connection;

/**
 * Exception Xlive
 *
 */
public class XException extends Exception{

	private static final long serialVersionUID = 1L;
	
	String method;
	String message;		
	
	Connection.TypeConnection typeNetwork;
	boolean isCritical = false;		
	Integer errCode;
	
	public XException(String method, Integer errCode)
	{
		this.method = method;
		// Example: code 12 gives the message "12".
		this.message = String.valueOf(errCode);
		this.errCode = errCode;		
	}
	
	public XException(String method, Integer errCode, Connection.TypeConnection typeNetwork)
	{
		this.method = method;
		this.message = String.valueOf(errCode);
		this.errCode = errCode;		
		this.typeNetwork = typeNetwork;
		
		// Any other connection type leaves isCritical at its false default.
		switch(typeNetwork)
		{
			case ICQ_MAIN:
				isCritical = true;
				break;
			case ICQ_AVATAR:
				isCritical = false;
				break;								
		}				
	}
	
	public XException(String method, Integer errCode, boolean isCritical, Connection.TypeConnection typeNetwork)
	{
		this.method = method;
		this.message = String.valueOf(errCode);
		this.errCode = errCode;		
		this.typeNetwork = typeNetwork;
		this.isCritical = true;
	}
	
	public XException(String method, String error)
	{
		this.method = method;
		this.message = error;	
		errCode = 0;
	}
	
	public XException(String method, String error, Connection.TypeConnection typeNetwork)
	{
		this.method = method;
		this.message = error;		
		this.typeNetwork = typeNetwork;
		
		switch(typeNetwork)
		{
			case ICQ_MAIN:
				isCritical = true;
				break;
			case ICQ_AVATAR:
				isCritical = false;
				break;								
		}		
		errCode = 0;
	}	
	
	@Override
	public String getMessage() {
		// Example: method "login" with code 5 gives the message "5", so this returns "login:5code
		// error - 5"; with code 0 only "login:5" would remain.
		String err = method + ":" +  message;
		if(errCode != 0)
			err +=  "code error - " + errCode;	
		return err;
	}
	
	public boolean isCritical()
	{
		return isCritical;
	}
	
	public String getError() {
		return message;
	}
	
	public int getErrCode() {
		return errCode;
	}
	
	@Override
	public String toString()
	{
		String err = method + ":" +  message;
		if(errCode != 0)
			err +=  "code error - " + errCode;	
		return err;
	}
}
