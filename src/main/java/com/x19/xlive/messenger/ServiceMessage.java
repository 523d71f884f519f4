/*
 * Carries one messenger event: the service it belongs to, a param holding a uin, an event type, an
 * optional action such as DECLINED or ACCEPTED, and an optional payload map. The convenience
 * constructors store their single payload under the key "Data", which getAdv and getDrawable read
 * back.
 */
package com.x19.xlive.messenger;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public final class ServiceMessage {

	/**
	 * Service id. 0 - ICQ, 1 - xmpp, 2 - vk, 10- x19 
	 */
	private int idService;
	
	/**
	 * Uin or protocol uin.
	 */
	private String param;
	
	/**
	 * Type message for bind listener.
	 */
	private int type;
	
	/**
	 * Values for action; constructors that take no action leave it at 0, which equals DECLINED.
	 */
	public static final int DECLINED = 0;
	public static final int ACCEPTED = 1;
	
	public static final int ERRCODE_USEONOTHER = 1;
	
	private int action;
	
	/**
	 * The HashMap constructor stores the caller's map itself, so later changes to that map show
	 * through getData.
	 */
	private HashMap data;
	
	public ServiceMessage(int idService, String uin, int type, int action){
		this.idService = idService;
		this.param = uin;
		this.type = type;
		this.action = action;
	}
	
	public ServiceMessage(int idService, String param,int type){
		this.idService = idService;
		this.param = param;
		this.type = type;
	}
	
	public ServiceMessage(int idService, String param,int type,int action,String auth){
		this.idService = idService;
		this.param = param;
		this.type = type;
		this.action = action;
		this.data = new HashMap();
		data.put("Data", auth);
	}
	
	public ServiceMessage(int idService, String param,int type,HashMap data) {
		this.idService = idService;
		this.type = type;
		this.param = param;
		this.data = data;
	}
	
	public ServiceMessage(int idService,String param, int type, Drawable drawable){
		this.idService = idService;
		this.param = param;
		this.type = type;
		data = new HashMap();
		data.put("Data", drawable);
	}
	
	public ServiceMessage(int idService,String param, int type, String text){
		this.idService = idService;
		this.param = param;
		this.type = type;
		data = new HashMap();
		data.put("Data", text);
	}
	
	public ServiceMessage(int idService,String param, int type, final byte[] report){
		this.idService = idService;
		this.param = param;
		this.type = type;
		this.data = new HashMap();
		data.put("Data", report);
	}
	
	/**
	 * Leaves param and data null and the int fields 0.
	 */
	public ServiceMessage() {
	}

	/**
	 * Get service id. ICQ protocol 0.
	 * @return
	 */
	public int getIdService() {
		return idService;
	}
	
	/**
	 * Get uin protocol service.
	 * @return
	 */
	public String getParam() {
		return param;
	}
	
	public String getUin() {
		return param;
	}
	
	/**
	 * Get type call message.
	 * @return
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Get action.
	 * @return
	 */
	public int getAction(){
		return action;
	}
	
	/**
	 * Get data call.
	 * @return
	 */
	public HashMap getData() {
		return data;
	}
	
	/**
	 * Get string data.
	 * @return
	 */
	public String getAdv(){
		// Casts whatever sits under "Data" to String, so a message built with a Drawable or byte[]
		// payload throws ClassCastException; with no map it returns "".
		return (data == null)?"":(String) data.get("Data");
	}
	
	/**
	 * Get drawable data.
	 * @return
	 */
	public Drawable getDrawable(){
		// Returns null when there is no map, and throws ClassCastException if "Data" holds a
		// String or byte[].
		return (data == null)?null:(Drawable) data.get("Data");
	}
	
}
