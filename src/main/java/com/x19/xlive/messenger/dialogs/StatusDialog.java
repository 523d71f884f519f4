/*
 * Lets the user edit four pieces of presence state together: user status, status text, extra
 * status and privacy level. They sit on three pages of a ViewFlipper, and OK hands all four to an
 * OnStatusListener. The constructor stores the starting values in fields. The list and grid click
 * handlers then change these fields and adjust one another, and the edit box rewrites the text. OK
 * reads the fields as they stand, tab buttons and horizontal swipes choose the page, and Cancel
 * closes without calling the listener.
 */
package com.x19.xlive.messenger.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageAdapter;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.settings.ColorScheme;

public class StatusDialog extends Dialog {
	
	ListImageTextAdapter adapter;
	ListImageTextAdapter adapterPrivate;
	ListImageAdapter adapterX;
	EditText editText;
	
	ImageButton btnPrivate;
	ImageButton btnStatus;
	Button btnXStatus;
	ViewFlipper flipper;
	/**
	 * X coordinate where the current swipe measurement began; it is reset after every page turn.
	 */
	float fromPosition;
	/**
	 * Horizontal distance in pixels a finger must travel before the flipper turns one page.
	 */
	float MOVE_LENGTH = 150;
	
	private int typeService;
	private  int status;
	private  String textStatus;
	private  int advStatus;
	private  int privateStatus;
	Context context;
	

	/**
	 * Positions follow the order of the five rows added to adapterPrivate in the constructor, so
	 * reordering those rows means reordering these cases; any other position leaves privateStatus
	 * unchanged.
	 */
	private AdapterView.OnItemClickListener onItemPrivateClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// list position -> private status code
			switch (position) {
			case 0: privateStatus = Utils.VISIBLE_FOR_ALL; break;
			case 1: privateStatus = Utils.VISIBLE_ONLY_VIS_LIST; break;
			case 2: privateStatus = Utils.VISIBLE_EXCEPT_INVIS_LIST; break;
			case 3: privateStatus = Utils.VISIBLE_FOR_CONTACTLIST; break;
			case 4: privateStatus = Utils.INVIS_FOR_ALL; break;
			}
			btnPrivate.setImageDrawable(ResourceManager.getImagePrivateStatus(context, privateStatus));
		}
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			status = Utils.getUserStatusAt(typeService, position);
			btnStatus.setImageDrawable(ResourceManager.getImageUserStatusAt(typeService, position));
			// Picking a user status also resets the privacy level: invisible-for-all maps to
			// INVIS_FOR_ALL, plain invisible to the visible-list-only level, and every other
			// status to visible-except-invisible-list.
			if (status == Utils.STATUS_INVISIBLE_ALL)
				privateStatus = Utils.INVIS_FOR_ALL;
			else if (status == Utils.STATUS_INVISIBLE)
				privateStatus = Utils.VISIBLE_ONLY_VIS_LIST;
			else
				privateStatus = Utils.VISIBLE_EXCEPT_INVIS_LIST;
			btnPrivate.setImageDrawable(ResourceManager.getImagePrivateStatus(context, privateStatus));
			// For MRIM the extra status is cleared to CONTACT_X_NONE and its icon refreshed, the
			// counterpart of the extra-status handler forcing STATUS_ONLINE.
			if (typeService == Utils.MRIM_SERVICE) {
				advStatus = Utils.CONTACT_X_NONE;
				Drawable image = ResourceManager.getImageXStatus(typeService, advStatus);
				btnXStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemXClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			String text = ResourceManager.getTextStatusAt(typeService, position);
			Drawable image = ResourceManager.getImageXStatusAt(typeService,position);
			btnXStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
			// The extra status's stock caption fills in the text only while none is set; once text
			// exists, later picks change just the icon and code.
			if (textStatus == null || textStatus.equals("")) {
				btnXStatus.setText(text);
				textStatus = text;
			}
			advStatus = Utils.getAdvStatusAt(typeService, position);
			// For MRIM, choosing an extra status also switches the user status to online.
			if (typeService == Utils.MRIM_SERVICE) {
				status = Utils.STATUS_ONLINE;
				btnStatus.setImageDrawable(ResourceManager.getImageUserStatus(typeService, status));
			}
		}
	};
	
	
	public interface OnStatusListener{
		public void setStatus(int status, String textStatus, int advStatus, int privateStatus);
	}
	
	private OnStatusListener onStatusListener;
	
	public StatusDialog(Context context, int typeService, int status, String textStatus, int advStatus, int privateStatus, OnStatusListener callback) {
		super(context);
		GUI.setBackground(this);
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onStatusListener = callback;
		this.context = context;
		setContentView(R.layout.user_status);
		this.status = status;
		this.textStatus = textStatus;
		this.advStatus = advStatus;
		this.privateStatus = privateStatus;
		this.typeService = typeService;
		
		btnPrivate = GUI.findImageButtonById(this, R.id.btnPrivate);
		btnPrivate.setImageDrawable(ResourceManager.getImagePrivateStatus(context, privateStatus));
		btnPrivate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Page 0 is the privacy list. The flipper field is assigned later in the
				// constructor, but this handler only runs on a click after construction, so
				// flipper is set by then.
				flipper.setDisplayedChild(0);
				// The active tab's button gets COLOR_BUTTON with the high-byte mask ORed in, and
				// the other two get plain COLOR_BUTTON, so only the current page's button looks
				// different.
				btnPrivate.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON | 0xc4000000, PorterDuff.Mode.MULTIPLY);
				btnStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
				btnXStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
			}
		});
		
		btnStatus = GUI.findImageButtonById(this, R.id.btnStatus);
		btnStatus.setImageDrawable(ResourceManager.getImageUserStatus(typeService, status));
		btnStatus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				flipper.setDisplayedChild(1);
				btnPrivate.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
				btnStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON | 0xc4000000, PorterDuff.Mode.MULTIPLY);
				btnXStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
			}
		});
		
		btnXStatus = GUI.findButtonById(this, R.id.btnXStatus);
		btnXStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceManager.getImageXStatus(typeService, advStatus), null);
		btnXStatus.setText(textStatus);
		btnXStatus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				flipper.setDisplayedChild(2);
				btnPrivate.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
				btnStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON , PorterDuff.Mode.MULTIPLY);
				btnXStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON | 0xc4000000, PorterDuff.Mode.MULTIPLY);
			}
		});
		
		editText = (EditText)findViewById(R.id.editStatus);
		// The current text is only a hint, so the box starts empty and textStatus keeps its old
		// value until the user types.
		editText.setHint(textStatus);
		editText.addTextChangedListener(new TextWatcher() {
			
			// Each change copies the box into both the button caption and textStatus. Typed text
			// therefore overrides a caption picked from the grid, and an emptied box leaves an
			// empty string.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnXStatus.setText(editText.getText().toString());
				StatusDialog.this.textStatus = editText.getText().toString();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				
			}
		});

		adapterPrivate = new ListImageTextAdapter(context,ListImageTextAdapter.TypeAdapter.PARE_RESIMG_TEXT);
		adapterPrivate.addImageText(R.drawable.vis_for_all,context.getString(R.string.visible_for_all));
		adapterPrivate.addImageText(R.drawable.vis_for_vl,context.getString(R.string.visible_only_vis_list));
		adapterPrivate.addImageText(R.drawable.vis_for_all_e_invl,context.getString(R.string.visible_except_invis_list));
		adapterPrivate.addImageText(R.drawable.vis_for_cl,context.getString(R.string.visible_for_contact_list));
		adapterPrivate.addImageText(R.drawable.inv_for_all,context.getString(R.string.invisible_for_all));
		ListView listPrivate = (ListView)findViewById(R.id.listPrivateStatus);
		listPrivate.setAdapter(adapterPrivate);
		listPrivate.setOnItemClickListener(onItemPrivateClick);
		listPrivate.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the list go to the dialog's swipe detector; returning false lets the
				// list still scroll and report item clicks.
				onTouchEvent(event);
				return false;
			}
		});
		
		
   	 	adapter = new ListImageTextAdapter(context,ListImageTextAdapter.TypeAdapter.PARE_DRAWABLE_TEXT);
   	 	// Rows are added in index order so that a clicked position maps back to a status through
   	 	// Utils.getUserStatusAt and to the same icon index.
   	 	for (int i=0; i<ResourceManager.getNumStringUserStatus(typeService); i++){
   	 		adapter.addImageText(ResourceManager.getImageUserStatusAt(typeService, i), ResourceManager.getStringUserStatusAt(context, typeService, i));
   	}
	   	 	ListView listView = (ListView)findViewById(R.id.listUserStatus);
	   	 	listView.setAdapter(adapter);
	   	 	listView.setOnItemClickListener(onItemClick);
	   	 	listView.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					StatusDialog.this.onTouchEvent(event);
					return false;
				}
			});
	   	 	
	   	 	adapterX = new ListImageAdapter(context,ListImageAdapter.TypeAdapter.PARE_DRAWABLE);
	   	 	// The same index order lets onItemXClick turn a grid position back into text, icon and
	   	 	// code.
	   	 	for (int i=0; i<ResourceManager.getNumXStatus(typeService); i++){
	   	 		adapterX.addImage(ResourceManager.getImageXStatusAt(typeService,i));
   	 	}
		GridView gridX = (GridView)findViewById(R.id.gridXStatus);
		gridX.setAdapter(adapterX);
		gridX.setOnItemClickListener(onItemXClick);
		gridX.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				StatusDialog.this.onTouchEvent(event);
				return false;
			}
		});
		
		flipper = (ViewFlipper)findViewById(R.id.fliper);
		// Opens on the user-status page with its button highlighted; page indices 0, 1 and 2 match
		// the privacy, status and extra-status buttons.
		flipper.setDisplayedChild(1);
		btnStatus.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON | 0xc4000000, PorterDuff.Mode.MULTIPLY);
		flipper.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				StatusDialog.this.onTouchEvent(event);
				return false;
			}
		});
		
		Button btnOK = GUI.findButtonById(this, R.id.idBtnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View button) {
				// The listener receives the fields as edited, with the constructor's values for
				// anything left untouched.
				onStatusListener.setStatus(StatusDialog.this.status, StatusDialog.this.textStatus, StatusDialog.this.advStatus, StatusDialog.this.privateStatus);
				dismiss();
			}
		});
		
		Button btnCancel = GUI.findButtonById(this, R.id.idBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View button) {
				cancel();
			}
		});
	}
	
	// horizontal swipe switches the flipper pages
	public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	fromPosition = event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
        	float toPosition = event.getX();
        	// Example: down at x = 400 and a move to x = 230 gives 170 > 150, so showNext runs.
        	// fromPosition becomes 230, so another 150 pixels are needed for the next page. A
        	// rightward move of more than 150 shows the previous page instead.
        	if (fromPosition - toPosition < -MOVE_LENGTH) {
        		flipper.showPrevious();
        		fromPosition = event.getX();
			}else if (fromPosition - toPosition > MOVE_LENGTH) {
				flipper.showNext();
				fromPosition = event.getX();
			}
            break;
        case MotionEvent.ACTION_UP:
            break;
        }
        // Returning false reports the event as not consumed.
        return false;
	}
	

}
