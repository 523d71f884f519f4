package com.x19.xlive.messenger.services.xmpp;

import static org.junit.Assert.*;

import android.content.Context;

import com.x19.xlive.Account;
import com.x19.xlive.Utils;
import com.x19.xlive.messenger.CommonInterface;
import com.x19.xlive.messenger.CommonInterfaceService;
import com.x19.xlive.messenger.Contact;
import com.x19.xlive.messenger.ContactList;
import com.x19.xlive.messenger.UpdateListener;
import com.x19.xlive.messenger.services.IMService;
import com.x19.xlive.messenger.settings.Settings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * VKService, OKService and GTalkService as Account creates them, run through
 * CommonInterfaceService against Debian's prosody; the other party is a second account.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
	static Prosody server;
	static int users;
	final Context context = RuntimeEnvironment.getApplication();
	CommonInterfaceService service;
	CommonInterface binder;
	Account account;
	ContactList contactList;
	final List<Object[]> events = new ArrayList<Object[]>();
	final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	final UpdateListener recorder = new UpdateListener() {
		public void onUpdate(int idService, int event, HashMap data) {
			synchronized (events) {
				events.add(new Object[] { idService, event, data });
			}
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = Prosody.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() {
		Settings.IS_SOUND_ON = false;
		service = Robolectric.buildService(CommonInterfaceService.class).create().get();
		binder = CommonInterface.Stub.asInterface(service.onBind(null));
		account = service.getAccount();
		contactList = account.getContactList();
		account.getUpdateListener().add(0, recorder);
	}

	@After
	public void tearDown() {
		account.disconnect();
		for (XMPPConnection peer : peers)
			peer.disconnect();
	}

	/**
	 * A fresh user on the server, password "pw". Utils.toInt reads only four bytes of type+uin,
	 * so the names differ in their first three characters.
	 */
	static String user(String host) throws Exception {
		String name = String.format("u%02d", ++users);
		server.register(name, host, "pw");
		return name;
	}

	/** Creates the service as Account does and brings it online as the status menu does. */
	IMService online(int type, String uin, String password) throws Exception {
		IMService s = account.createIMService(type, "Me", uin, password, null, null, 0, false);
		binder.setUserStatus(s.getId(), 103, 140, "");
		waitEvent(s, 311);
		return s;
	}

	XMPPConnection peer(String user, String host) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, host));
		c.connect();
		c.login(user, "pw", "peer");
		peers.add(c);
		return c;
	}

	HashMap waitEvent(IMService s, int code) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			synchronized (events) {
				for (Object[] e : events)
					if ((Integer) e[0] == s.getId() && (Integer) e[1] == code)
						return e[2] == null ? new HashMap() : (HashMap) e[2];
			}
			Thread.sleep(50);
		}
		fail("no event " + code);
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met");
			Thread.sleep(50);
		}
	}

	@Test
	public void logsInToEachServiceWithAndWithoutSasl() throws Exception {
		IMService vk = online(2, user("vk.com"), "pw");
		IMService ok = online(7, user("odnoklassniki.ru") + "@odnoklassniki.ru", "pw");
		IMService gtalk = online(5, user("gmail.com") + "@gmail.com", "pw");
		for (IMService s : new IMService[] { vk, ok, gtalk }) {
			waitEvent(s, 308);
			assertTrue(s.isConnect());
			assertEquals(Utils.MessengerState.STATUS, s.getState());
		}
	}
}
