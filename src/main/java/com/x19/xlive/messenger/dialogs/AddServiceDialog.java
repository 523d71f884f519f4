/*
 * Gathers credentials for a new messaging account and hands them to a listener. The service type
 * starts at Utils.ICQ_SERVICE and is changed through a picker list opened from the service image
 * button, which also swaps that button's icon and the id field's hint. Pressing add derives the
 * account name from the id, reads the hidden server, domain, port and SASL controls, and checks
 * that id and password are non-empty. It then calls the listener once and dismisses; if the check
 * fails, the dialog stays open.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;

import org.jivesoftware.smack.util.StringUtils;

public class AddServiceDialog extends Dialog {
	public interface OnAddServiceListener {
		public void onAddService(int service, String name, String uin, String pass, String server, String domain, int port, boolean isSASL);
	}
	
	/**
	 * Kept so the service picker, built later on click, can create its adapter and dialog.
	 */
	Context context;
	
	private OnAddServiceListener onAddService; 
	
	private EditText	editUin,
	                 	editPassword,
						editServer,
						editDomain,
						editPort;
	private CheckBox checkSasl;
	private Button btnAdd,
	               btnCancel;

	// service type ids: 0 ICQ, 2 Vkontakte, 7 Odnoklassniki, 5 Google talk, 6 Mail.Ru agent
	int selectedTypeService = Utils.ICQ_SERVICE;//ICQ
	ImageButton btnService;
	
	public AddServiceDialog(Context context, OnAddServiceListener callback) {
		super(context);
		
		GUI.setTheme(this);
		
		onAddService = callback;
		this.context = context;
		
		setTitle("Add service");
		setContentView(R.layout.add_service_dialog);

		editUin = (EditText)findViewById(R.id.editUin);
		editPassword = (EditText)findViewById(R.id.editPassword);
		
		
		editServer = (EditText)findViewById(R.id.editServer);
		editDomain = (EditText)findViewById(R.id.editDomain);
		editPort = (EditText)findViewById(R.id.editPort);
		checkSasl = (CheckBox)findViewById(R.id.checkSasl);
		// Server, domain, port and SASL controls start hidden and nothing here shows them, yet
		// their values are still read and passed on when adding.
		editServer.setVisibility(View.GONE);
		editDomain.setVisibility(View.GONE);
		editPort.setVisibility(View.GONE);
		checkSasl.setVisibility(View.GONE);
		
		btnAdd = GUI.findButtonById(this, R.id.btnAddService);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				String uin = editUin.getText().toString();
				// For Utils.ODNOKLASSNIKI_SERVICE the entered id gets a fixed domain suffix before
				// anything else uses it, so both the name and the uin below see the suffixed form.
				if(selectedTypeService == Utils.ODNOKLASSNIKI_SERVICE){
					uin += "@odnoklassniki.ru";
				}

				String name = uin;
				// Only ICQ and VK keep the full id as the name. Other services use Smack's
				// parseName, which takes the part before '@': "name@host" gives "name", and the
				// suffixed id "12345@..." gives "12345".
				if(selectedTypeService != Utils.ICQ_SERVICE
				   && selectedTypeService != Utils.VK_SERVICE)	{
					name = StringUtils.parseName(uin);
				}
				String psw = editPassword.getText().toString();
				String server = editServer.getText().toString();
				String domain = editDomain.getText().toString();
				String tPort = editPort.getText().toString();
				// An empty port becomes "0", so parseInt below gets a number when the field is
				// blank or hidden.
				if(tPort.equals(""))
					tPort = "0";
				
				int port = Integer.parseInt(tPort);
				boolean sasl = checkSasl.isChecked();

				// This check runs after the port is parsed; a missing id or password just returns
				// and leaves the dialog open.
				if(uin.equals("")
						|| psw.equals(""))
						return;
				
				onAddService.onAddService(selectedTypeService,
										  name,
										  uin,
										  psw,
										  server,
										  domain,
										  port,
										  sasl);
				
				dismiss();
			}
		});
		btnCancel = GUI.findButtonById(this, R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				cancel();
			}
		});
		
		
		
		btnService = GUI.findImageButtonById(this, R.id.btnService);
		btnService.setOnClickListener(cmdSelectService);
		
	}
	
	/**
	 * Builds a fresh five-row picker on each click. Row positions 0 to 4 are what the switch below
	 * maps to service constants, so the rows and the cases must stay in the same order.
	 */
	private View.OnClickListener cmdSelectService =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListImageTextAdapter adapter = new ListImageTextAdapter(context, ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
            adapter.addImageText(R.drawable.icq_1,    "ICQ");
            adapter.addImageText(R.drawable.vk_1,     "Vkontakte.ru");
            adapter.addImageText(R.drawable.ok_1,     "Odnoklassniki.ru");
            adapter.addImageText(R.drawable.gtalk_1,  "Google talk");
            adapter.addImageText(R.drawable.mrim_1,   "Mail.Ru agent");
            
            final SelectedDialog dialog = new SelectedDialog(context, adapter, null);
            dialog.setTitle("Group menu");
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
				public void onItemClick(AdapterView parent, final View v, final int positionMenu, final long id) {
                	
                	// Any other position changes nothing, but the picker is still dismissed below.
                	switch(positionMenu) {
                	case 0:
                		btnService.setImageResource(R.drawable.icq_1);
                		selectedTypeService = Utils.ICQ_SERVICE;
                		editUin.setHint("Enter your uin");
                		break;
                	case 1:
                		btnService.setImageResource(R.drawable.vk_1);
                		selectedTypeService = Utils.VK_SERVICE;
                		editUin.setHint("Enter your id");
                		break;
                	case 2:
                		btnService.setImageResource(R.drawable.ok_1);
                		selectedTypeService = Utils.ODNOKLASSNIKI_SERVICE;
                		editUin.setHint("Enter your id");
                		break;
                	case 3:
                		btnService.setImageResource(R.drawable.gtalk_1);
                		selectedTypeService = Utils.GTALK_SERVICE;
                		editUin.setHint("Enter your E-Mail");
                		break;
                	case 4:
                		btnService.setImageResource(R.drawable.mrim_1);
                		selectedTypeService = Utils.MRIM_SERVICE;
                		editUin.setHint("Enter your E-Mail");
                		break;
                	}

                	dialog.dismiss();
                }
            });
            dialog.show();
        }
    };
}
