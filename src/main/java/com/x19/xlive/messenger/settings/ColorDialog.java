/*
 * Keeps the colour as an HSV triple plus a separate alpha, which the touch handlers and the seek
 * bar overwrite in place before calling update. update recolours the square's base layer and the
 * preview, then moves both markers through RelativeLayout margins; that needs laid-out views, so a
 * global layout listener repeats the move. Only Accept reads getColor out to the listener.
 */
package com.x19.xlive.messenger.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.x19.xlive.GUI;
import com.x19.xlive.R;

/**
 * HSV colour picker (R.layout.color_dialog). It starts from the given ARGB colour: the hue bar
 * picks the hue, the square picks saturation (left to right) and value (top to bottom), the seek
 * bar the alpha. Accept hands the colour to onOk; Back or cancel calls onCancel.
 */
public class ColorDialog extends Dialog {

	/**
	 * onOk comes only from Accept; onCancel comes only from the cancel listener, which a plain
	 * dismiss does not trigger.
	 */
	public interface OnColorDialogListener {
		void onOk(ColorDialog dialog, int color);
		void onCancel(ColorDialog dialog);
	}

	private final OnColorDialogListener listener;
	/**
	 * Hue in [0, 360), saturation and value in [0, 1].
	 */
	private final float[] hsv = new float[3];
	private int alpha;
	private ImageView viewSatBri;
	private ImageView viewHue;
	private View cursor;
	private View target;
	private View viewNew;
	private ColorDrawable hueLayer;

	public ColorDialog(Context context, int color, OnColorDialogListener listener) {
		super(context);
		this.listener = listener;
		// HSV drops alpha, so it is read separately.
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GUI.setTheme(this);
		setContentView(R.layout.color_dialog);

		viewSatBri = (ImageView) findViewById(R.id.ambilwarna_viewSatBri);
		viewHue = (ImageView) findViewById(R.id.ambilwarna_viewHue);
		cursor = findViewById(R.id.ambilwarna_cursor);
		target = findViewById(R.id.ambilwarna_target);
		viewNew = findViewById(R.id.ambilwarna_warnaBaru);
		// The old swatch is set once; only viewNew follows changes.
		findViewById(R.id.ambilwarna_warnaLama).setBackgroundColor(color);

		// The square is the pure hue, whitened towards the left and darkened towards the bottom.
		hueLayer = new ColorDrawable();
		viewSatBri.setImageDrawable(new LayerDrawable(new Drawable[] {hueLayer,
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.WHITE, Color.TRANSPARENT}),
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.TRANSPARENT, Color.BLACK})}));

		viewHue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The top maps to 360 and the bottom to nearly 0: height 200 and y 50 give 360 -
				// 1.8 * 50 = 270.
				float y = Math.max(0, Math.min(event.getY(), v.getHeight() - 0.001f));
				hsv[0] = 360f - 360f / v.getHeight() * y;
				// Only the very top yields exactly 360, which is folded to the same hue, 0.
				if (hsv[0] >= 360f)
					hsv[0] = 0;
				update();
				// Returning true keeps the drag's move events coming to this handler.
				return true;
			}
		});

		viewSatBri.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clamped to the square: width 300 and x 75 give saturation 0.25; height 200 and y
				// 150 give value 1 - 0.75 = 0.25.
				hsv[1] = Math.max(0, Math.min(event.getX(), v.getWidth())) / v.getWidth();
				hsv[2] = 1f - Math.max(0, Math.min(event.getY(), v.getHeight())) / v.getHeight();
				update();
				return true;
			}
		});

		SeekBar seekTrans = (SeekBar) findViewById(R.id.seekTrans);
		seekTrans.setProgress(alpha);
		seekTrans.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				alpha = progress;
				update();
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		Button btnAccept = GUI.findButtonById(this, R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (ColorDialog.this.listener != null)
					ColorDialog.this.listener.onOk(ColorDialog.this, getColor());
				dismiss();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ColorDialog.this.listener != null)
					ColorDialog.this.listener.onCancel(ColorDialog.this);
			}
		});

		// The markers can be placed only once the views have their sizes.
		viewSatBri.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				moveMarkers();
			}
		});
		// Paints the start colour; the markers wait for the first layout.
		update();
	}

	/** The colour picked so far, with the chosen alpha. */
	public int getColor() {
		// HSVToColor returns an opaque colour, so its alpha byte is replaced: alpha 128 puts 0x80
		// in the top byte.
		return (alpha << 24) | (Color.HSVToColor(hsv) & 0x00FFFFFF);
	}

	private void update() {
		hueLayer.setColor(Color.HSVToColor(new float[] {hsv[0], 1f, 1f}));
		viewNew.setBackgroundColor(getColor());
		moveMarkers();
	}

	private void moveMarkers() {
		// With zero sizes every marker would land at the origin.
		if (viewSatBri.getHeight() == 0)
			return;
		// Inverse of the hue touch mapping: hue 270 on a bar 200 high sits 200 * (1 - 0.75) = 50
		// below its top.
		place(cursor, viewHue.getLeft() + viewHue.getWidth() / 2f,
				viewHue.getTop() + viewHue.getHeight() * (1f - hsv[0] / 360f));
		place(target, viewSatBri.getLeft() + hsv[1] * viewSatBri.getWidth(),
				viewSatBri.getTop() + (1f - hsv[2]) * viewSatBri.getHeight());
	}

	/** Centres the marker on (x, y); the layout is asked again only when it moves. */
	private void place(View marker, float x, float y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) marker.getLayoutParams();
		// Half the marker's size is subtracted so its centre, not its corner, lands on the point.
		int left = (int) (x - marker.getWidth() / 2f);
		int top = (int) (y - marker.getHeight() / 2f);
		// setLayoutParams triggers another layout and so the global layout listener again;
		// skipping unchanged margins is what ends that cycle.
		if (lp.leftMargin != left || lp.topMargin != top) {
			lp.leftMargin = left;
			lp.topMargin = top;
			marker.setLayoutParams(lp);
		}
	}
}
