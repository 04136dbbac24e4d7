/*
 * Drives Push through connectivity broadcasts and reads back the notification it posts. notice()
 * clears earlier notifications, sends the broadcast, waits until Push's static OnRequest flag is
 * false again, and returns the intent of the first notification, or null when none was shown.
 */
package com.norvavan.datasdk.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.norvavan.zombies.Env;
import com.norvavan.zombies.MainActivity;

import example.GameServer;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final GameServer server = new GameServer();
	@Rule
	public final ExternalResource serving = Env.serving(server);

	@Before
	public void setUp() {
		// Every test starts with the static OnRequest flag false, the state that notice() waits
		// for, whatever an earlier test left in it.
		ReflectionHelpers.setStaticField(Push.class, "OnRequest", false);
	}

	/** The intent that the notification opens after a broadcast, or null when none is shown. */
	private Intent notice() throws Exception {
		NotificationManager manager = (NotificationManager) Env.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first means any notification found afterwards came from this broadcast.
		manager.cancelAll();
		Env.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Env.await(() -> !(Boolean) ReflectionHelpers.getStaticField(Push.class, "OnRequest"));
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		return shown.isEmpty() ? null : shadowOf(shown.get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void noticesBecomeNotifications() throws Exception {
		Env.device(Env.CMCC_IMSI, true);
		server.setNotice("News", "Wave 9", 1, "http://notice.example/news", null);
		// With no preferences key set, no get_notice request is made and nothing is shown; the
		// first recorded body already carries guid=key42.
		assertNull(notice());
		Push.SetPreferencesKey(Env.app(), "key42");
		Intent web = notice();
		assertTrue(server.bodies("get_notice").get(0)
				.contains("&guid=key42&PkgName=com.norvavan.zombies&VersionName=1.0&VersionCode=1&"));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("http://notice.example/news?guid=key42&PkgName="));

		// Type 0 with an empty url opens MainActivity, with the notice text passed as the name
		// extra.
		server.setNotice("News", "Wave 9", 0, "", null);
		Intent app = notice();
		assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
		assertEquals("Wave 9", app.getStringExtra("name"));

		// A null url leaves url out of the JSON entirely, and then no notification appears.
		server.setNotice("News", "Wave 9", 0, null, null);
		assertNull(notice());
	}
}
