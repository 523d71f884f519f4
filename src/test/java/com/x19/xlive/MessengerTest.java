/*
 * Drives the launcher screen through Robolectric after Start.launch has created and bound
 * CommonInterfaceService, the way a user would: the menu key opens the menu dialog, its list rows
 * are clicked, and the status, show/hide and sound buttons are pressed. After each action the
 * helpers idle the main looper, because clicks and dialogs post their work there. The tests then
 * check the views, or the next activity or service intent the shadow application recorded. Tests
 * that need data either build an Account and its services before the launch, so the screen loads
 * them, or add them through the launched Messenger's account and then pause and resume so the
 * screen is rebuilt.
 */
package com.x19.xlive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.x19.xlive.gui.ContactsPagerView;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.PreferenceMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The main screen as a new user drives it, started as Android starts the program.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	/**
	 * The test's application; its shadow records started activities and stopped services, which
	 * the tests pop one at a time with getNextStartedActivity and getNextStoppedService.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every task queued on the main looper; without it, work posted by a click or a key, such
	 * as showing a dialog or rebuilding the pages, would still be pending when the test reads the
	 * views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends the menu key-down straight to the activity's onKeyDown, then takes the newest dialog
	 * Robolectric has seen as the menu, so no other dialog may open in between.
	 */
	private Dialog menu(Activity messenger) {
		messenger.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the row at this zero-based position of the menu's idListView. The rows shift with the
	 * service actions listed above the fixed items, so a position names different items: with the
	 * service in the menu test, row 2 opens the about box, and with no such service in the
	 * settings test, row 2 opens settings.
	 */
	private void choose(Dialog menu, int position) {
		shadowOf((ListView) menu.findViewById(R.id.idListView)).performItemClick(position);
		idle();
	}

	/**
	 * Returns the resource id that the ImageView's current drawable was created from, as recorded
	 * by Robolectric's drawable shadow, so it can be compared with R.drawable ids to tell which
	 * icon is showing.
	 */
	private int image(Activity messenger, int id) {
		return shadowOf(((ImageView) messenger.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartAsksToSetUpTheAccountAndTheStatusOpensIt() throws Exception {
		// With no services on the first start, the menu view shows and the status button carries
		// the set-up prompt as its first text.
		Activity messenger = Start.launch().get();
		assertTrue(messenger.findViewById(R.id.idMenuView).isShown());
		assertEquals("Настройте учетную запись", Start.texts(messenger.findViewById(R.id.btnStatus)).get(0));

		messenger.findViewById(R.id.btnStatus).performClick();
		// The intent is popped, so a later call would return the next activity started;
		// AccountActivity is then built from this same intent so that its extras reach it.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
		Activity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
		assertTrue(account.findViewById(R.id.btnAddService).isShown());
	}

	@Test
	public void menuListsTheServiceActionsThenAccountAboutSettingsExit() throws Exception {
		ActivityController<? extends Activity> controller = Start.launch();
		// A VK service added on the account screen, which shares the service's Account.
		((Messenger) controller.get()).account.createIMService(2, "VK", "id1", "secret", null, null, 0, false);
		// The service was added after the screen was built, and the screen only rebuilds on
		// resume, so it takes this pause and resume before the menu lists the service's action
		// row.
		controller.pause().resume();
		idle();
		Dialog menu = menu(controller.get());
		// Texts in drawing order: the title, the service action, the four fixed rows, then the
		// cancel button.
		assertEquals(Arrays.asList("Menu", "Моя страница", "Учетная запись", "О программе", "Настройки", "Выход", "Отмена"),
				Start.texts(menu.getWindow().getDecorView()));

		choose(menu, 2);
		// The about box is now the latest dialog; its Name view holds the program name and
		// version.
		assertEquals("XLive 1.0", Start.texts(ShadowDialog.getLatestDialog().findViewById(R.id.Name)).get(0));
	}

	@Test
	public void settingsOpensThePreferenceMenu() throws Exception {
		Activity messenger = Start.launch().get();
		choose(menu(messenger), 2);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PreferenceMenu.class.getName(), next.getComponent().getClassName());
		PreferenceMenu settings = Robolectric.buildActivity(PreferenceMenu.class, next).setup().get();
		// The preference screen built from the recorded intent has seven rows.
		assertEquals(7, settings.getListView().getCount());
	}

	@Test
	public void exitDisconnectsStopsTheServiceAndClosesTheScreen() throws Exception {
		// The service is made on a separate Account before the launch; the launched screen's
		// account must still find it by id for the contact below.
		IMService service = new Account(app).createIMService(6, "Mail", "me@mail.ru", "secret", null, null, 0, false);
		Messenger messenger = (Messenger) Start.launch().get();
		Contact friend = messenger.account.getContactList().addContact(service.getId(), 6, "Friends", "Friend", "friend@mail.ru", null,
				Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		// Status 0 is set so that the change made by the exit shows.
		friend.setStatus(0);
		choose(menu(messenger), 3);
		// Exit leaves the contact at 100, the status that goingOffline in ICQServiceTest shows for
		// a disconnected account.
		assertEquals(100, friend.getStatus());
		// Exit must stop CommonInterfaceService, clear the static isStartService flag that
		// Start.launch resets, and finish the activity.
		assertEquals(CommonInterfaceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(CommonInterfaceService.isStartService);
		assertTrue(messenger.isFinishing());
	}

	@Test
	public void showOfflineToggleIsKeptAcrossARestart() throws Exception {
		Account account = new Account(app);
		// The account, service and contact are stored before the launch, so the first screen shows
		// Friend on the page whose view id is the service id.
		IMService service = account.createIMService(6, "Mail", "me@mail.ru", "secret", null, null, 0, false);
		account.getContactList().addContact(service.getId(), 6, "Friends", "Friend", "friend@mail.ru", null,
				Utils.Authorization.AUTH, Utils.VisibleStatus.CONTACT_NOT_IN_LIST);
		ActivityController<? extends Activity> controller = Start.launch();
		Activity messenger = controller.get();
		assertEquals(R.drawable.show, image(messenger, R.id.btnShowHide));
		assertTrue(Start.texts(messenger.findViewById(service.getId())).contains("Friend"));
		// The toggle hides Friend from that page and changes the icon from show to hide.
		messenger.findViewById(R.id.btnShowHide).performClick();
		idle();
		assertEquals(R.drawable.hide, image(messenger, R.id.btnShowHide));
		assertFalse(Start.texts(messenger.findViewById(service.getId())).contains("Friend"));
		// Destroys the activity fully, so the second launch below cannot reuse its state.
		controller.pause().stop().destroy();

		// Runs the application's startup again as a new process would; the hidden state must
		// survive both this and the destroyed activity.
		app.onCreate();
		messenger = Start.launch().get();
		assertEquals(R.drawable.hide, image(messenger, R.id.btnShowHide));
		assertFalse(Start.texts(messenger.findViewById(service.getId())).contains("Friend"));
	}

	@Test
	public void notifyModeCyclesSoundVibrationSilentWithItsIcon() throws Exception {
		Activity messenger = Start.launch().get();
		// The icon expected before each click: three clicks go round the cycle and back to the
		// first icon, and the fourth click's result is not checked.
		int[] icons = {R.drawable.sound_vibro, R.drawable.vibro, R.drawable.silent, R.drawable.sound_vibro};
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], image(messenger, R.id.btnSound));
			messenger.findViewById(R.id.btnSound).performClick();
		}
	}

	@Test
	public void menuClosedWithCancelOpensAgainOnTheNextMenuKey() throws Exception {
		Activity messenger = Start.launch().get();
		// Other keys go to the window, which takes the volume keys.
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// The activity does not consume the volume key, and neither does the open menu dialog
		// below.
		assertFalse(messenger.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		Dialog first = menu(messenger);
		assertFalse(first.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		// Cancel must hide the dialog; the next menu key then builds a new dialog instead of
		// showing the old one again.
		first.findViewById(R.id.idBtnCancel).performClick();
		idle();
		assertFalse(first.isShowing());
		Dialog second = menu(messenger);
		assertNotSame(first, second);
		assertTrue(second.isShowing());
	}

	@Test
	public void pausedBeforeTheServiceConnectsTheScreenComesBackWhole() throws Exception {
		// This first launch registers the service binder with the shadow application; the
		// registration outlives the destroyed activity, so the Messenger built by hand next can
		// bind as well.
		Start.launch().pause().stop().destroy();
		ActivityController<Messenger> controller = Robolectric.buildActivity(Messenger.class).create().start().resume();
		// The pause comes before the main looper is idled, that is, before the connection callback
		// that Robolectric posts has run; resuming must still build the pages.
		controller.pause();
		controller.resume().visible();
		idle();
		// The page with id 0, the one that comes before the service pages, must exist.
		assertNotNull(((ContactsPagerView) controller.get().findViewById(R.id.contactListView)).findExpandableListView(0));
	}

	@Test
	public void everyResumeRebuildsOnePagePerServiceAfterTheChats() throws Exception {
		Account account = new Account(app);
		IMService first = account.createIMService(6, "Mail", "me@mail.ru", "secret", null, null, 0, false);
		// Two services of the same type, stored before the launch, must give two separate pages.
		IMService second = account.createIMService(6, "Mail", "you@mail.ru", "secret", null, null, 0, false);
		ActivityController<? extends Activity> controller = Start.launch();
		for (int resume = 0; resume < 2; resume++) {
			ContactsPagerView pager = (ContactsPagerView) controller.get().findViewById(R.id.contactListView);
			// The chats page plus one page per service; after each pause and resume the count
			// stays at three, so rebuilding replaces the pages instead of adding more.
			assertEquals(3, pager.getChildCount());
			assertNotNull(pager.findExpandableListView(0));
			assertNotNull(pager.findExpandableListView(first.getId()));
			assertNotNull(pager.findExpandableListView(second.getId()));
			controller.pause().resume();
			idle();
		}
	}
}
