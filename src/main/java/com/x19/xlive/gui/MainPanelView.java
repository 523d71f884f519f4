/*
 * Top status bar of the messenger: it inflates main_panel_view into itself and exposes its
 * common-status, status, sound and show/hide buttons for click listeners. setStatus,
 * setCommonStatus and setServiceStateMessage2 only store values, while setServiceState and
 * setCommonState store and then call update. update redraws the status button's text and icons and
 * the common-status icon from the stored fields. The sound and show/hide icons are set from
 * Settings at construction and later only through their setters.
 */
package com.x19.xlive.gui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.ResourceManager;
import com.x19.xlive.messenger.settings.ColorScheme;
import com.x19.xlive.messenger.settings.Settings;

public class MainPanelView extends LinearLayout {

  int commonStatus = Utils.STATUS_OFFLINE;

  public ImageButton btnCommonStatus;
  public Button btnStatus;
  public ImageView btnSound;
  public ImageView btnShowHide;

  int status = Utils.STATUS_OFFLINE;
  /**
   * Stays -1 until setStatus supplies an extra status and is passed to
   * ResourceManager.getImageXStatus as it is.
   */
  int advStatus = -1;
  String textStatus = "Offline";

  String stateMessage = "";

  /**
   * Chooses which branch of update draws btnStatus.
   */
  Utils.MessengerState state = Utils.MessengerState.STATUS;
  /**
   * Chooses the btnCommonStatus icon in update.
   */
  Utils.MessengerState commonState = Utils.MessengerState.STATUS;

  Context context;

  /**
   * Service type that ResourceManager uses to pick the status icons.
   */
  int typeService = 0;

  public static enum ShowHide {
    IS_SHOW,
    IS_HIDE;
  }

  ;


  public MainPanelView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View panel = inflater.inflate(R.layout.main_panel_view, this);

    btnCommonStatus = (ImageButton) GUI.findViewById(panel, R.id.btnCommonStatus);
    btnStatus = (Button) GUI.findViewById(panel, R.id.btnStatus);
    btnSound = (ImageView) panel.findViewById(R.id.btnSound);
    btnShowHide = (ImageView) panel.findViewById(R.id.btnShowHide);

    // Set a new filter to button background
    Button btn = new Button(context);
    btn.getBackground().setColorFilter(ColorScheme.COLOR_BUTTON, PorterDuff.Mode.MULTIPLY);
    LinearLayout layout = (LinearLayout) panel.findViewById(R.id.layout);
    layout.setBackgroundDrawable(btn.getBackground());

    this.context = context;

    // Initial icons come from the current Settings; later changes need the setters.
    setImgShowHide(Settings.IS_SHOW_OFFLINE_CONTACTS);
    setImgSoundOn(Settings.NOTIFY_MODE);
  }

  public void setImgShowHide(boolean isShowOfflineContacts) {
    if (isShowOfflineContacts) {
      btnShowHide.setImageResource(R.drawable.show);
    } else {
      btnShowHide.setImageResource(R.drawable.hide);
    }
  }

  /**
   * SOUND_VIBRATION and VIBRATION get their own icons, and every other mode shows the silent icon.
   */
  public void setImgSoundOn(int mode) {
    if (mode == Settings.SOUND_VIBRATION) {
      btnSound.setImageResource(R.drawable.sound_vibro);
    } else if (mode == Settings.VIBRATION) {
      btnSound.setImageResource(R.drawable.vibro);
    } else {
      btnSound.setImageResource(R.drawable.silent);
    }
  }

  /**
   * Stores only; btnStatus shows the new values on the next update call.
   */
  public void setStatus(int status, String textStatus, int advStatus) {
    this.status = status;
    this.advStatus = advStatus;
    this.textStatus = textStatus;
  }

  public void setCommonStatus(int commonStatus) {
    this.commonStatus = commonStatus;
  }

  public void setServiceStateMessage2(String stateMessage) {
    this.stateMessage = stateMessage;
  }


  public void setCommonState(Utils.MessengerState state) {
    commonState = state;
    update();
  }
  
  /**
   * Stores the service state and redraws at once.
   */
  public void setServiceState(int typeService, Utils.MessengerState state, String stateMessage) {
    this.typeService = typeService;
    this.state = state;
    this.stateMessage = stateMessage;
    update();
  }

  /**
   * CONNECTING shows only stateMessage with no icons, and ERROR adds the error icon on the left.
   * STATUS shows the status icon on the left, the extra-status icon on the right and textStatus.
   * Any other state leaves btnStatus as it was, and btnCommonStatus changes only for MESSAGE or
   * STATUS.
   */
  public void update() {
    if (state == Utils.MessengerState.CONNECTING) {
      btnStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      btnStatus.setText(stateMessage);
    } else if (state == Utils.MessengerState.ERROR) {
      btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error, 0, 0, 0);
      btnStatus.setText(stateMessage);
    } else if (state == Utils.MessengerState.STATUS) {
      Drawable imgStatus = ResourceManager.getImageUserStatus(typeService, status);
      Drawable imgAdvStatus = ResourceManager.getImageXStatus(typeService, advStatus);
      btnStatus.setCompoundDrawablesWithIntrinsicBounds(imgStatus, null, imgAdvStatus, null);
      btnStatus.setText(textStatus);
    }
    if (commonState == Utils.MessengerState.MESSAGE) {
      Drawable imgCommonStatus = context.getResources().getDrawable(R.drawable.chat_msg);
      btnCommonStatus.setImageDrawable(imgCommonStatus);
    } else if (commonState == Utils.MessengerState.STATUS) {
      Drawable imgCommonStatus = context.getResources().getDrawable(R.drawable.chat);
      btnCommonStatus.setImageDrawable(imgCommonStatus);
    }

  }

  public void setOnClickMenuListener(OnClickListener listener) {
    btnCommonStatus.setOnClickListener(listener);
  }

  public void setOnClickShowHideListener(OnClickListener listener) {
    btnShowHide.setOnClickListener(listener);
  }

  public void setOnClickStatusListener(OnClickListener listener) {
    btnStatus.setOnClickListener(listener);
  }

  public void setOnClickSoundListener(OnClickListener listener) {
    btnSound.setOnClickListener(listener);
  }

}
