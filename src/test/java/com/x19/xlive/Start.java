/*
 * Launches the package's launcher activity with CommonInterfaceService already created and its
 * binder registered, which gives other tests a screen backed by a live service. When the test runs
 * with the property set, it also draws that screen to a PNG. launch is the shared entry point of
 * MessengerTest, and texts is the shared way of reading what a view tree shows.
 */
package com.x19.xlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.x19.xlive.messenger.CommonInterfaceService;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the program as Android does (the application XLive, then the
 * launcher, which starts and binds CommonInterfaceService), saves a picture of the window to the
 * PNG file named by -Dxlive.start and prints the texts on the screen. Skipped without that property.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Starts the launcher activity of the package. Robolectric hands a bound activity only a binder
	 * registered before bindService, so the service is built first, as Android would build it once
	 * the launcher starts and binds it; the launch then checks that the launcher did so.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CommonInterfaceService.isStartService = false; // as in a new process
		Intent service = new Intent(app, CommonInterfaceService.class);
		// Only onCreate runs here; the start command is delivered at the end, after the activity
		// has asked for the service.
		ServiceController<CommonInterfaceService> controller = Robolectric.buildService(CommonInterfaceService.class, service).create();
		// Ties the service component to its binder, so the launcher's bindService gets this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), controller.get().onBind(service));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is taken from the manifest's launch intent and loaded by name, not
		// fixed in the test.
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible.
		ActivityController<? extends Activity> launched = Robolectric.buildActivity(activity, launcher).setup();
		// Robolectric lists the bind as a start too: startService, then bindService.
		for (int i = 0; i < 2; i++) {
			// Each call pops one recorded service intent; both entries must name
			// CommonInterfaceService, and a missing or different one fails the launch.
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null || !service.getComponent().equals(started.getComponent()))
				throw new IllegalStateException("the launcher did not start and bind " + service.getComponent());
		}
		// Delivers onStartCommand with flags 0 and start id 1, completing the startService that
		// the launcher recorded.
		controller.startCommand(0, 1);
		return launched;
	}

	@Test
	public void start() throws Exception {
		String file = System.getProperty("xlive.start");
		Assume.assumeNotNull(file);
		Activity activity = launch().get();
		View decor = activity.getWindow().getDecorView();
		// The size comes from Robolectric's layout of the shown window; a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
		for (String text : texts(decor)) System.out.println(text);
	}

	/**
	 * The texts of the shown TextViews under the view, in drawing order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// isShown checks the ancestors as well, so a hidden view adds nothing, and neither does
		// any of its subtree.
		if (!view.isShown()) return texts;
		// Any TextView subclass, such as a Button, counts, so button labels appear among the
		// texts.
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
