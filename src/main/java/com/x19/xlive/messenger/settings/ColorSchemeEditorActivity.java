/*
 * Lets the user edit the colors of the current color scheme, with one row per ColorScheme entry
 * shown as a swatch and its label. Tapping a row opens a ColorDialog, and its result is written
 * both to the row and to ColorScheme at the same index, so rows must stay in ColorScheme order.
 * The options menu saves the scheme under a typed name, or loads one from the "XLive" folder and
 * rebuilds the rows. The Accept button passes the scheme to Settings and closes the screen.
 */
package com.x19.xlive.messenger.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.x19.xlive.GUI;
import com.x19.xlive.R;
import com.x19.xlive.Utils;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.dialogs.SelectedDialog;
import com.x19.xlive.messenger.dialogs.TextEntryDialog;

import java.io.File;
import java.util.Vector;

public class ColorSchemeEditorActivity extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = "ColorSchemeEditorActivity";
    public static Vector<ColorElement> listColor = new Vector<ColorElement>();
    Context context;
    Button btnSelectTheme;
    ListView listView;
    ListImageTextAdapter adapter;
    /**
     * Kept in a field so the item listener built in loadScheme can dismiss the dialog it belongs
     * to.
     */
    SelectedDialog dialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        context = this;
        // The no-title feature has to be requested before setContentView, or the framework raises
        // an error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_scheme);
        GUI.setTheme(this);

        listView = (ListView) findViewById(R.id.idListView);
        adapter = new ListImageTextAdapter(context,
                ListImageTextAdapter.TypeAdapter.PARE_DRAWABLE_TEXT);
        listView.setAdapter(adapter);
        // fillAdapter reads the context field, so it has to run after context is set above.
        fillAdapter();

        Button btnAccept = GUI.findButtonById(this, R.id.idBtnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                // The scheme is passed to Settings for saving before finish closes the screen;
                // leaving the screen any other way skips this call.
                Settings.saveColorScheme(context);
                finish();
            }
        });
        listView.setOnItemClickListener(onItemClick);
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, final int position,
                                long id) {
            // The list position doubles as the ColorScheme index, which holds because fillAdapter
            // adds rows in index order from 0; for example, tapping the third row edits element 2.
            final ColorElement elem = ColorScheme.getColorElement(position);
            new ColorDialog(context, elem.color,
                    new ColorDialog.OnColorDialogListener() {

                        @Override
                        public void onOk(ColorDialog dialog, int color) {
                            // Updates the element object itself and also ColorScheme at the same
                            // index, then swaps the row's swatch so the list shows the new color
                            // without a full refill.
                            elem.color = color;
                            Drawable[] array = new Drawable[2];
                            // Uses the same two-layer swatch as fillAdapter: the transp drawable
                            // below and the chosen color on top, so a partly transparent color
                            // shows over it.
                            array[0] = context.getResources().getDrawable(R.drawable.transp);
                            array[1] = new ColorDrawable(elem.color);
                            LayerDrawable layer = new LayerDrawable(array);
                            adapter.setImageDrawable(layer, position);
                            ColorScheme.setColorAt(position, color);
                        }

                        @Override
                        public void onCancel(ColorDialog dialog) {
                        }
                    }).show();
        }
    };

    public void fillAdapter() {
        adapter.clear();
        // Builds one row per scheme color; clearing first means that calling this again, as
        // loadScheme does, replaces the rows instead of appending a second set.
        for (int i = 0; i < ColorScheme.getNumColor(); i++) {
            ColorElement elem = ColorScheme.getColorElement(i);
            Drawable[] array = new Drawable[2];
            array[0] = context.getResources().getDrawable(R.drawable.transp);
            array[1] = new ColorDrawable(elem.color);
            LayerDrawable layer = new LayerDrawable(array);
            // The label comes from the element's string resource id, so resName must name a valid
            // string resource.
            adapter.addImageText(layer, context.getString(elem.resName));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.color_scheme_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids return false so the framework can carry on with its own handling.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.load_scheme:
                loadScheme(this);
                break;
            case R.id.save_scheme:
                saveScheme(this);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void saveScheme(Context context) {
        new TextEntryDialog(context, getString(R.string.save_color_scheme),
                getString(R.string.enter_name_scheme),
                new TextEntryDialog.OnSetTextListener() {
                    @Override
                    public void onSetText(String text) {
                        // The name is used as typed plus ".json", so entering night saves
                        // night.json in the "XLive" folder.
                        ColorScheme.saveScheme(ColorSchemeEditorActivity.this,
                                "XLive", text + ".json");
                    }
                }).show();
    }

    public void loadScheme(Context context) {
        final File[] files = Utils.loadListFiles("XLive");
        // With no saved scheme (no folder yet) no dialog is shown.
        if (files == null)
            return;
        // A separate text-only adapter serves the dialog, leaving the field adapter that holds the
        // color rows untouched.
        ListImageTextAdapter adapter = new ListImageTextAdapter(context, ListImageTextAdapter.TypeAdapter.TEXT);
        for (int i = 0; i < files.length; i++) {
            adapter.addText(files[i].getName());
        }
        dialog = new SelectedDialog(context, adapter,
                new android.widget.AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            android.widget.AdapterView<?> adapterview, View view,
                            int i, long l) {
                        // The tapped index i matches files because the names were added in the
                        // same order.
                        ColorScheme.loadScheme(ColorSchemeEditorActivity.this, files[i].getPath());
                        // Rebuilds the color rows from the newly loaded scheme before the dialog
                        // closes.
                        fillAdapter();
                        dialog.dismiss();
                    }
                });
        dialog.setTitle(context.getResources().getString(R.string.select_color_scheme));
        dialog.show();
    }

    /**
     * Replaces the row listener set in onCreate, so taps no longer open the ColorDialog unless the
     * new listener does so.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClick) {
        listView.setOnItemClickListener(onItemClick);
    }


}
