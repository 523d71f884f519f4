/*
 * Shows the list of configured messaging services and lets the user add one, change a service's
 * password or delete a service. onCreate binds to CommonInterfaceService. When the binding
 * arrives, the activity takes the Account out of a map returned by the service and fills the
 * adapter with each service's avatar, name and status. Adding and deleting change both the Account
 * and the adapter, so adapter rows stay aligned with service positions. onDestroy unbinds.
 */
package com.x19.xlive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.gui.adapters.ListProtocolsAdapter;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.dialogs.AddServiceDialog;
import com.x19.xlive.messenger.dialogs.SelectedDialog;
import com.x19.xlive.messenger.dialogs.TextEntryDialog;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Resource;

import java.util.HashMap;

public class AccountActivity extends Activity {
	
	private static final String TAG = "AccountActivity";
	/**
	 * Rows mirror the account's services one to one, so an adapter position is also a service
	 * index.
	 */
	ListProtocolsAdapter adapter;
	Context context;
	/**
	 * Null until onServiceConnected runs; the click handlers use it without a check.
	 */
	Account account;	
	SelectedDialog menuDialog;
	
	
	/**
	 * Set on connect and reset to null on disconnect.
	 */
	CommonInterface commonInterface = null;
	
	private boolean isShowMenu = false;
	
	int selectedTypeService = 0;
	
		
	/**
	 * Tapping a service opens a two-item menu: item 0 changes the password and item 1 deletes the
	 * service.
	 */
	private AdapterView.OnItemClickListener cmdClickProtocol = new AdapterView.OnItemClickListener() {
		
		
		public void onItemClick(AdapterView<?> a, View v, final int position,
				long id) {
									
			account.getServiceAt(position);
			
			ListImageTextAdapter aMenu = new ListImageTextAdapter(context, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
			aMenu.addImageText(R.drawable.psw, getString(R.string.change_password));
			aMenu.addImageText(R.drawable.delete, getString(R.string.delete_service));
						
			final SelectedDialog dialog = new SelectedDialog(context, aMenu, null);
			
			dialog.setTitle("Menu");
			
			dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView av, View v, int positionMenu, long id) {													
					switch(positionMenu)
					{			
						case 0:			
							new TextEntryDialog(context, "Change password:", "Enter new password:", new TextEntryDialog.OnSetTextListener()
							{														
								// Updates the in-memory service and its stored row; null is passed
								// for the name and avatar, which are not being changed.
								public void onSetText(String text)
								{		
									IMService service = account.getServiceAt(position);
									
									service.setPassword(text);
									
									account.updateIMService(service.getId(), null, text, null);																												
								}
							}).show();									
							
							break;
							
						case 1:
							
							// The adapter row goes first. The account's list still holds the
							// service at this position until deleteIMService below.
							adapter.removeItem(position);
							
							try {	
								IMService service = account.getServiceAt(position);
								
								// STATUS_OFFLINE, CONTACT_X_NONE and "" match Account's initial
								// status, advStatus and textStatus.
								commonInterface.setUserStatus(service.getId(), Utils.STATUS_OFFLINE, Utils.CONTACT_X_NONE, "");	
								
								account.deleteIMService(service.getId());
								
							} catch (RemoteException e) {
								Log.e("delete service - " + e.getMessage());
								e.printStackTrace();
							}
							
							break;								
					}
					
					dialog.dismiss();
				}
			});
			
			dialog.show();										
			
			Log.d("cmdClickProtocol");
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Connection with the service has been established;
			// get the account and fill the list of services.
			
			commonInterface = CommonInterface.Stub.asInterface(service);
			
			try {				
				HashMap<String, Object> map = 
					(HashMap<String, Object>)commonInterface.getAccount();
				
				// The map is keyed by simple class name, so the Account sits under the key
				// "Account".
				account = (Account)map.get(Account.class.getSimpleName());
				
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(e.getMessage());
			}
			
			// Rows are added in service order, so adapter position i matches getServiceAt(i).
			for(int i=0; i < account.getNumIMServices(); i++)
			{
				IMService s = account.getServiceAt(i);
				adapter.addItem(s.getAvatar(),
									s.getUserName(), 
									ResourceManager.getStringUserStatus(context, s.getType(), s.getStatus()), 
									ResourceManager.getImageUserStatus(s.getType(), s.getStatus()));								
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			commonInterface = null;
		}
	};		
	
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);        
        
        // requestWindowFeature has to run before setContentView, which is why it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	           
        context = this;
        GUI.setTheme((Activity)context);
        setTitle("Account:");
        this.setContentView(R.layout.account_dialog);
                	       	        
        // Binding is asynchronous. The list is set up right away, but service rows appear only
        // once onServiceConnected fires.
        bindToService();
        
        adapter = new ListProtocolsAdapter(context);
            
        ListView listProtocols = (ListView)findViewById(R.id.listProtocols);
        listProtocols.setAdapter(adapter);                                        
        listProtocols.setOnItemClickListener(cmdClickProtocol);
        
        // Keeps the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);                        
        
        Button btnAddProtocol = GUI.findButtonById(this, R.id.btnAddService);
        btnAddProtocol.setOnClickListener(new View.OnClickListener (){
        	public void onClick(View v) 
        	{        		
        		new AddServiceDialog(context, new AddServiceDialog.OnAddServiceListener()
        		{
					public void onAddService(int typeProtocol, String userName,
							String account, String password, String server,
							String host, int port, boolean use_tls) {
						
						// createIMService stores the new service and makes it current. The row
						// added below is labelled "Offline" with the default avatar, whatever the
						// returned service's state.
						AccountActivity.this.account.createIMService(typeProtocol, userName, account, password, server, host, port, use_tls);
									
						// The row icon comes from the protocol type, not from the created service.
						int resImg = ResourceManager.getServiceIcon(typeProtocol);
						
						adapter.addItem(Resource.DRAWABLE_NOT_AVATAR, userName, "Offline", getResources().getDrawable(resImg));
					}
    			}).show();
	        }		  	    	
        });                           
    }
	
	@Override
	public void onDestroy() {
		if (mConnection != null) {
			unbindService(mConnection);
		}
	    super.onDestroy();
	    Log.d("onDestroy");
	}    
	
    /**
     * BIND_AUTO_CREATE starts the service if it is not already running; bind failures are only
     * logged.
     */
    public void bindToService() {
    	try {
	    	Intent intent = new Intent(context, CommonInterfaceService.class);	    	   
	    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);        
    	} catch (Exception ex) {
    		Log.e("bind failed with " + ex.getMessage());
    	}
    }
}
