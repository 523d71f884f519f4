/*
 * Drives the settings screens in Robolectric as a user would. open follows the intent a
 * PreferenceMenu row starts, and the other helpers act on rows, list dialogs, edit fields, seek
 * bars and views, running the main looper after each step. Tests check the Settings, ColorScheme,
 * Resource and SmileScheme statics, then call restart to reset them to their starting values and
 * reload them from SharedPreferences, then check again. Only what the screens stored survives that
 * reload. Media picks are answered by receiveResult plus the cursor from provide.
 */
package com.x19.xlive.messenger.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.x19.xlive.Log;
import com.x19.xlive.R;
import com.x19.xlive.gui.adapters.ListImageTextAdapter;
import com.x19.xlive.messenger.CommonInterfaceService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The seven settings screens as a user drives them from the preference menu: what changes in
 * Settings, and what Settings.loadSettings reads back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Snapshot of every non-final static of the four settings classes, keyed by field, taken
	 * before each test.
	 */
	private final Map<Field, Object> saved = new HashMap<Field, Object>();

	// The settings are process-wide statics: each test puts back what it found.
	@Before
	public void saveStatics() throws Exception {
		// Declared fields only; final statics cannot be set back and are skipped.
		for (Class<?> c : new Class<?>[] {Settings.class, ColorScheme.class, Resource.class, SmileScheme.class})
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					// Copied so that a Vector changed in place later does not change the snapshot.
					saved.put(f, copy(f.get(null)));
				}
	}

	@After
	public void restoreStatics() throws Exception {
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(null, copy(e.getValue()));
	}

	private static Object copy(Object v) {
		// Only a Vector gets a new container, holding the same elements; every other value,
		// mutable or not, is shared.
		return v instanceof Vector ? new Vector<Object>((Vector<?>) v) : v;
	}

	/** A new process: the statics as they were, then what XLive.onCreate does. */
	private void restart() throws Exception {
		// Resetting first means any value asserted after a restart must come from what
		// loadSettings reads, not from memory.
		restoreStatics();
		Settings.loadSettings(app);
	}

	private static void idle() {
		// Runs the work posted to the main looper, so clicks, dialogs and listeners settle before
		// the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(String key, Class<T> screen) {
		// setup takes the menu through create, start and resume, so its list adapter is filled.
		PreferenceActivity menu = Robolectric.buildActivity(PreferenceMenu.class).setup().get();
		click(menu, key);
		// The row click only starts an intent; after the target class is checked, the test builds
		// the screen itself from that intent.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Preference click(Activity screen, String key) {
		ListView list = ((PreferenceActivity) screen).getListView();
		ListAdapter adapter = list.getAdapter();
		// Scans adapter positions for a Preference with this key, passing over items that are not
		// Preferences or have another key.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// Position and id are both i and no view is given; a checkbox row toggles, and a
				// dialog row opens its dialog.
				list.performItemClick(null, i, i);
				idle();
				return (Preference) adapter.getItem(i);
			}
		// A missing key fails the test instead of silently doing nothing.
		throw new AssertionError("no preference " + key);
	}

	private static void choose(Activity screen, String key, int item) {
		DialogPreference pref = (DialogPreference) click(screen, key);
		// Clicks the item by its index in the list dialog that the preference opened.
		shadowOf((AlertDialog) pref.getDialog()).clickOnItem(item);
		idle();
	}

	private static void type(Activity screen, String key, String text) {
		EditTextPreference pref = (EditTextPreference) click(screen, key);
		pref.getEditText().setText(text);
		// Confirms with the positive button, as a user pressing OK does.
		ok(pref.getDialog());
	}

	/** Moves the picker's seek bar by progress steps from its minimum and checks the value shown. */
	private static void pick(Activity screen, String key, int progress, int shown) {
		Dialog dialog = ((DialogPreference) click(screen, key)).getDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(progress);
		// The chosen value appears as the dialog's title text.
		assertEquals(String.valueOf(shown), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		ok(dialog);
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void chooseRow(Dialog dialog, int row) {
		((ListView) dialog.findViewById(R.id.idListView)).performItemClick(null, row, row);
		idle();
	}

	/** What the media provider answers for a picked file: its path in the DATA column. */
	private void provide(Uri uri, final String path) {
		// Any query on this uri gets a cursor that has a first row, and whose every column reads
		// as path at index 0.
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public int getColumnIndexOrThrow(String column) { return 0; }
			@Override public boolean moveToFirst() { return true; }
			@Override public String getString(int column) { return path; }
		});
	}

	private static File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// An 8x8 PNG, so the file decodes as a bitmap.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time, which makes a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void everyScreenOpensFromThePreferenceMenu() {
		open("general_pref", PreferenceGeneral.class);
		open("connection_pref", PreferenceConnection.class);
		open("contact_list_pref", PreferenceContactList.class);
		open("chat_pref", PreferenceChat.class);
		open("notify_pref", PreferenceNotification.class);
		open("design_pref", PreferenceDesign.class);
		open("power_fix", PreferencePowerFix.class);
	}

	@Test
	public void connectionReconnectServerAndPort() throws Exception {
		Activity screen = open("connection_pref", PreferenceConnection.class);
		// One click turns reconnect off from its starting value, as the false checks show.
		click(screen, "reconnect");
		type(screen, "icq_server", "127.0.0.1");
		type(screen, "icq_port", "15190");
		// An empty port leaves the 15190 typed just before in place, both live and after restart.
		type(screen, "icq_port", "");
		assertFalse(Settings.IS_RECONNECT);
		assertEquals("127.0.0.1", Settings.ICQ_SERVER);
		assertEquals(15190, Settings.ICQ_PORT);

		restart();
		assertFalse(Settings.IS_RECONNECT);
		assertEquals("127.0.0.1", Settings.ICQ_SERVER);
		assertEquals(15190, Settings.ICQ_PORT);
	}

	@Test
	public void contactListModeColumnsSortAndToggles() throws Exception {
		Activity screen = open("contact_list_pref", PreferenceContactList.class);
		// Item 2 is the compact mode, which disables num_columns; item 3 is the column mode.
		choose(screen, "display_mode_contacts", 2);
		assertEquals(Settings.LIST_COMPACT, Settings.DISPLAY_MODE_CONTACTS);
		assertFalse(((PreferenceActivity) screen).findPreference("num_columns").isEnabled());
		choose(screen, "display_mode_contacts", 3);
		assertEquals(Settings.LIST_COLUMN, Settings.DISPLAY_MODE_CONTACTS);
		// Progress 2 shows and stores 3 columns.
		pick(screen, "num_columns", 2, 3);
		// Item 1 sorts by status.
		choose(screen, "sorted_mode", 1);
		click(screen, "show_offline_contacts");
		click(screen, "load_avatars");
		click(screen, "show_groups");
		// Pass 0 checks the live statics and pass 1 the ones reloaded by restart.
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(Settings.LIST_COLUMN, Settings.DISPLAY_MODE_CONTACTS);
			assertEquals(3, Settings.NUM_COLUMNS);
			assertEquals(Settings.SORT_BY_STATUS, Settings.SORT_MODE);
			assertFalse(Settings.IS_SHOW_OFFLINE_CONTACTS);
			assertFalse(Settings.IS_LOADING_AVATAR);
			assertTrue(Settings.IS_SHOW_GROUPS);
			restart();
		}
	}

	@Test
	public void chatCompactEnterSendButtonAndCp1251() throws Exception {
		Activity screen = open("chat_pref", PreferenceChat.class);
		// Each key is toggled once; all four read false before and after restart.
		for (String key : new String[] {"compact_mode_chat", "send_by_enter", "show_button_send", "use_cp1251"})
			click(screen, key);
		for (int pass = 0; pass < 2; pass++) {
			assertFalse(Settings.IS_COMPACT_MODE_CHAT);
			assertFalse(Settings.IS_SEND_BY_ENTER);
			assertFalse(Settings.IS_SHOW_BTN_SEND);
			assertFalse(Settings.IS_USE_CP1251);
			restart();
		}
	}

	@Test
	public void notificationModeIconVibrationSoundAndSoundChoice() throws Exception {
		Activity screen = open("notify_pref", PreferenceNotification.class);
		// Item 2 is SILENT.
		choose(screen, "notify_mode", 2);
		click(screen, "status_icon");
		click(screen, "vibro_notify");
		click(screen, "sound_on");

		String[] keys = {"inc_message", "out_message", "service_message"};
		// For each sound, row 1 of its dialog starts a chooser for a result with request codes 2,
		// 3 and 4 in turn, wrapping GET_CONTENT for audio.
		for (int i = 0; i < keys.length; i++) {
			click(screen, keys[i]);
			chooseRow(ShadowDialog.getLatestDialog(), 1);
			ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(i + 2, chooser.requestCode);
			assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
			Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
			assertEquals("audio/*", get.getType());
			Uri picked = Uri.parse("content://picker/audio/" + i);
			// The path exists only in the cursor for the picked uri, so the screen must resolve
			// the uri through the content resolver to get it.
			provide(picked, "/sdcard/Music/" + keys[i] + ".ogg");
			shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		assertEquals("/sdcard/Music/inc_message.ogg", Resource.SND_INC_MSG);
		assertEquals("/sdcard/Music/out_message.ogg", Resource.SND_OUT_MSG);
		assertEquals("/sdcard/Music/service_message.ogg", Resource.SND_SERVICE_MSG);
		click(screen, "inc_message");
		// Row 0 clears the incoming sound to an empty string.
		chooseRow(ShadowDialog.getLatestDialog(), 0);
		assertEquals("", Resource.SND_INC_MSG);
		screen.finish();
		// A fresh screen is run through pause before the checks; the pass after restart then needs
		// every value to be in storage.
		Robolectric.buildActivity(PreferenceNotification.class).setup().pause();

		for (int pass = 0; pass < 2; pass++) {
			assertEquals("", Resource.SND_INC_MSG);
			assertEquals("/sdcard/Music/out_message.ogg", Resource.SND_OUT_MSG);
			assertEquals(Settings.SILENT, Settings.NOTIFY_MODE);
			assertFalse(Settings.IS_STATUS_ICON_ON);
			assertFalse(Settings.IS_VIBRO_ON);
			assertFalse(Settings.IS_SOUND_ON);
			restart();
		}
	}

	@Test
	public void designBackgroundSolidPictureAndWallpaper() throws Exception {
		Activity screen = open("design_pref", PreferenceDesign.class);
		Preference select = ((PreferenceActivity) screen).findPreference("select_background");
		// Item 0 is a solid colour: the picture choice is disabled and the background is a
		// ColorDrawable of COLOR_BACKGROUND.
		choose(screen, "background_typex", 0);
		assertFalse(select.isEnabled());
		assertEquals(ColorScheme.COLOR_BACKGROUND, ((ColorDrawable) Settings.Background).getColor());

		choose(screen, "background_typex", 1);
		assertTrue(select.isEnabled());
		// Images use request code 1.
		click(screen, "select_background");
		ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		String path = png(new File(app.getCacheDir(), "back.png")).getPath();
		Uri picked = Uri.parse("content://picker/image/1");
		provide(picked, path);
		// The uri becomes the png's path through the cursor, and the png becomes a BitmapDrawable.
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(Settings.Background instanceof BitmapDrawable);

		restart();
		// Type and path survive the restart, and the picture is loaded again from the path.
		assertEquals(Settings.BACKGROUND_PICTURE, Settings.BACKGROUND_TYPE);
		assertEquals(path, Settings.BACKGROUND_PATH);
		assertTrue(Settings.Background instanceof BitmapDrawable);

		// Kept to prove that choosing item 2 replaces the picture.
		Object picture = Settings.Background;
		screen = open("design_pref", PreferenceDesign.class);
		choose(screen, "background_typex", 2);
		// The host has no readable wallpaper; what matters is that the picture and colour are gone.
		assertNotSame(picture, Settings.Background);
		assertFalse(Settings.Background instanceof ColorDrawable);
		restart();
		assertEquals(Settings.BACKGROUND_SYSTEM_WALLPAPER, Settings.BACKGROUND_TYPE);
	}

	@Test
	public void designFontSizesAreStoredAsInts() throws Exception {
		Activity screen = open("design_pref", PreferenceDesign.class);
		// Each value is progress plus the minimum: 14 gives 20, 4 gives 10 and 150 gives 200.
		pick(screen, "font_size_name", 14, 20);
		pick(screen, "font_size_menu", 4, 10);
		pick(screen, "smile_size", 150, 200);
		assertEquals(20, Settings.FONT_SIZE_NAME);
		// Read with getInt, which SharedPreferences allows only when the value was stored as an
		// int, not as a string.
		assertEquals(20, PreferenceManager.getDefaultSharedPreferences(app).getInt("font_size_name", 0));
		// A menu adapter built after the change shows its text at the new menu size, 10 within
		// 0.5.
		ListImageTextAdapter menu = new ListImageTextAdapter(screen, ListImageTextAdapter.TypeAdapter.TEXT);
		menu.addText("x");
		assertEquals(10f, ((TextView) menu.getView(0, null, null).findViewById(R.id.text)).getTextSize(), 0.5f);

		restart();
		assertEquals(20, Settings.FONT_SIZE_NAME);
		assertEquals(10, Settings.FONT_SIZE_MENU);
		assertEquals(200, Settings.SMILE_SIZE);
	}

	@Test
	public void designColourSchemeEditorPicksSavesAndLoadsSchemes() throws Exception {
		PreferenceActivity design = open("design_pref", PreferenceDesign.class);
		click(design, "color_scheme_editor");
		Intent intent = shadowOf(design).getNextStartedActivity();
		ColorSchemeEditorActivity editor = Robolectric.buildActivity(ColorSchemeEditorActivity.class, intent).setup().get();
		// Before any scheme is saved, Load has nothing to offer.
		shadowOf(editor).clickMenuItem(R.id.load_scheme);
		assertNull(ShadowDialog.getLatestDialog());
		ListView rows = (ListView) editor.findViewById(R.id.idListView);
		// Row 0 opens the ColorDialog for the first colour, the one asserted below as
		// COLOR_BACKGROUND.
		rows.performItemClick(null, 0, 0);
		idle();
		ColorDialog picker = (ColorDialog) ShadowDialog.getLatestDialog();
		View hue = picker.findViewById(R.id.ambilwarna_viewHue);
		View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
		// A tap near the top of the hue strip, then one at the right edge of the top row of the
		// saturation-brightness square, giving opaque red.
		touch(hue, 1, 0);
		touch(square, square.getWidth(), 0);
		// Nearly transparent: the saved scheme still loads back.
		((SeekBar) picker.findViewById(R.id.seekTrans)).setProgress(10);
		picker.findViewById(R.id.btnAccept).performClick();
		idle();
		// Alpha progress 10 becomes the top byte 0x0A over red FF0000.
		int red = 0x0AFF0000;
		assertEquals(red, ColorScheme.COLOR_BACKGROUND);

		// Save asks for a name, then writes XLive/<name>.json under external storage.
		shadowOf(editor).clickMenuItem(R.id.save_scheme);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.editText)).setText("night");
		name.findViewById(R.id.btnOk).performClick();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "XLive/night.json").exists());

		// Accepting keeps the edited colours, and the restart shows they were stored.
		editor.findViewById(R.id.idBtnAccept).performClick();
		restart();
		assertEquals(red, ColorScheme.COLOR_BACKGROUND);

		// Colour 0 is overwritten so that loading has something to undo.
		ColorScheme.setColorAt(0, 0xFF0000FF);
		editor = Robolectric.buildActivity(ColorSchemeEditorActivity.class).setup().get();
		shadowOf(editor).clickMenuItem(R.id.load_scheme);
		// Row 0 picks the saved night scheme and brings the red back.
		chooseRow(ShadowDialog.getLatestDialog(), 0);
		assertEquals(red, ColorScheme.COLOR_BACKGROUND);
	}

	@Test
	public void colourDialogBackCancelsAndKeepsTheColour() {
		// Counts the onOk and onCancel calls.
		final int[] result = {0, 0};
		ColorDialog dialog = new ColorDialog(app, 0x80123456, new ColorDialog.OnColorDialogListener() {
			@Override public void onOk(ColorDialog d, int color) { result[0]++; }
			@Override public void onCancel(ColorDialog d) { result[1]++; }
		});
		dialog.show();
		idle();
		assertEquals(0x80123456, dialog.getColor());
		// A tap changes the picked colour before back is pressed.
		touch(dialog.findViewById(R.id.ambilwarna_viewSatBri), 0, 0);
		dialog.onBackPressed();
		idle();
		// Back calls onCancel once and onOk never.
		assertArrayEquals(new int[] {0, 1}, result);
	}

	@Test
	public void designSmileEditorSavesLoadsAndStartsNewSchemes() throws Exception {
		PreferenceActivity design = open("design_pref", PreferenceDesign.class);
		click(design, "smile_editor");
		Intent intent = shadowOf(design).getNextStartedActivity();
		SmileEditorActivity editor = Robolectric.buildActivity(SmileEditorActivity.class, intent).setup().get();
		ListView rows = (ListView) editor.findViewById(R.id.idListView);
		// Tapping a row goes to its codes, and opens no colour dialog.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// Focus lands on the codes field of the tapped row.
		assertTrue(rows.getChildAt(1).findViewById(R.id.text).isFocused());
		View row = rows.getAdapter().getView(1, null, rows);
		EditText codes = (EditText) row.findViewById(R.id.text);
		// A smile's codes sit in one comma-separated string in the field.
		assertEquals(":),:-),=)", codes.getText().toString());
		// Edited in a detached view; the save below shows that the edit still reached the scheme's
		// data.
		codes.setText(":),:-)");
		// The same view shown for another row takes that row's codes, not the edited ones.
		rows.getAdapter().getView(2, row, rows);
		assertEquals(":(,:-(,;(", codes.getText().toString());

		// Save writes ICQLive/Smiles/scheme.json: row 1 holds the two edited codes and row 2 its
		// three defaults.
		shadowOf(editor).clickMenuItem(R.id.save_scheme);
		File saved = new File(Environment.getExternalStorageDirectory(), "ICQLive/Smiles/scheme.json");
		JSONArray smiles = new JSONArray(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals(2, smiles.getJSONObject(1).getJSONArray("values").length());
		assertEquals(3, smiles.getJSONObject(2).getJSONArray("values").length());

		// New scheme returns the default codes, and loading brings back the edited ones.
		shadowOf(editor).clickMenuItem(R.id.new_scheme);
		assertEquals(":),:-),=)", codes(rows, 1));
		shadowOf(editor).clickMenuItem(R.id.load_scheme);
		assertEquals(":),:-)", codes(rows, 1));
		// After the load there are 16 smiles; :-) keeps its image, and =) no longer maps to a
		// smile.
		assertEquals(16, SmileScheme.getNumSmiles());
		assertNotNull(SmileScheme.getSmile(":-)").image);
		assertNull(SmileScheme.getSmile("=)"));
	}

	private static String codes(ListView rows, int row) {
		// Builds a fresh row view, so the text comes from the adapter's data and not from a reused
		// view.
		return ((EditText) rows.getAdapter().getView(row, null, rows).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void designCustomSmilePackLoadsAndStays() throws Exception {
		File pack = new File(Environment.getExternalStorageDirectory(), "XLive/pack");
		png(new File(pack, "a.png"));
		png(new File(pack, "b.png"));
		// Each line reads file'='codes, with the codes comma-separated; the lines here end in
		// CRLF.
		Files.write(new File(pack, "smiles.ini").toPath(), "a.png'='*A*,*AA*\r\nb.png'='*B*".getBytes("UTF-8"));

		Activity screen = open("design_pref", PreferenceDesign.class);
		click(screen, "use_stnd_smiles");
		// Row 0 picks the pack just written.
		chooseRow(ShadowDialog.getLatestDialog(), 0);
		for (int pass = 0; pass < 2; pass++) {
			assertEquals(2, SmileScheme.getNumSmiles());
			// Looking up *aa* finds the *AA* code, so matching here ignores case.
			assertNotNull(SmileScheme.getSmile("*aa*"));
			// The second smile has its image loaded from the png.
			assertNotNull(SmileScheme.getSmileAt(1).image);
			restart();
		}
		// Lines may end in LF alone.
		Files.write(new File(pack, "smiles.ini").toPath(), "a.png'='*A*\nb.png'='*B*".getBytes("UTF-8"));
		// Reloaded from the pack after the rewrite.
		click(screen, "load_smiles");
		chooseRow(ShadowDialog.getLatestDialog(), 0);
		assertEquals(2, SmileScheme.getNumSmiles());
		// Only *B* on the second line: splitting on LF leaves no stray character in the code.
		assertEquals("[*B*]", SmileScheme.getSmileAt(1).values.toString());
	}

	@Test
	public void powerLocksFollowTheSettings() throws Exception {
		CommonInterfaceService service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		// With the starting settings, a new service holds both a wake lock and a wifi lock.
		assertTrue(((android.os.PowerManager.WakeLock) field(service, "powerLock")).isHeld());
		assertTrue(((android.net.wifi.WifiManager.WifiLock) field(service, "wifiLock")).isHeld());

		Activity screen = open("power_fix", PreferencePowerFix.class);
		click(screen, "support_wifi");
		// Turning both settings off and restarting leaves a new service with no locks at all.
		click(screen, "lock_sleep");
		restart();
		assertFalse(Settings.IS_SUPPORT_WIFI);
		assertFalse(Settings.IS_LOCK_SLEEP);
		service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		assertNull(field(service, "powerLock"));
		assertNull(field(service, "wifiLock"));
	}

	private static Object field(Object owner, String name) throws Exception {
		// Reads a private field by reflection; only fields declared on the exact class are found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void generalDebugModeAndDefaultSettings() throws Exception {
		Activity screen = open("general_pref", PreferenceGeneral.class);
		click(screen, "debug_mode");
		// One click turns debug off; Log.d then writes nothing under the XLive tag.
		assertFalse(Settings.DEBUG);
		ShadowLog.clear();
		Log.d("hidden");
		assertTrue(ShadowLog.getLogsForTag("XLive").isEmpty());
		restart();
		assertFalse(Settings.DEBUG);

		// Changed by hand so the reset has something to undo.
		Settings.IS_RECONNECT = false;
		ColorScheme.COLOR_BACKGROUND = 0xFF00FF00;
		screen = open("general_pref", PreferenceGeneral.class);
		// Defaults reset the statics and also the stored colour, which the prefs now hold at its
		// default value.
		click(screen, "default_settings");
		assertTrue(Settings.DEBUG);
		assertTrue(Settings.IS_RECONNECT);
		assertEquals(Settings.BACKGROUND_SYSTEM_WALLPAPER, Settings.BACKGROUND_TYPE);
		assertEquals(0xB41E90B4, PreferenceManager.getDefaultSharedPreferences(app).getInt("COLOR_BACKGROUND", 0));
		// The stored values go too: the screen shows the default, and a restart keeps it.
		screen = open("general_pref", PreferenceGeneral.class);
		assertTrue(((CheckBoxPreference) ((PreferenceActivity) screen).findPreference("debug_mode")).isChecked());
		restart();
		assertTrue(Settings.DEBUG);
		// The compact chat mode comes back as a default too.
		assertTrue(Settings.IS_COMPACT_MODE_CHAT);
	}
}
