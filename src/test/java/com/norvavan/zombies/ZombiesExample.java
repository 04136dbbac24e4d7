package com.norvavan.zombies;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import example.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android launches MainActivity, then Unity's scripts call its public methods.
 * Run with: mvn -B test -Dtest=ZombiesExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZombiesExample {

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		GameServer server = new GameServer().start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			Thread.sleep(1000);

			activity.InitShop();
			ShadowLooper.idleMainLooper();
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper();

			activity.OnOrder("200", "1", "Shop", "OnPaid", "slot1");
			ShadowLooper.idleMainLooper();
			activity.DebugOnOrder("400", "2");
			ShadowLooper.idleMainLooper();
			activity.showDialog("Zombies", "Wave 3 cleared");
			activity.WebView("http://more.games.example/");
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
			Thread.sleep(1000);

			for (GameServer.Request r : server.requests) {
				System.out.println("server got " + r.path + " " + r.body.length() + " bytes");
			}
		} finally {
			server.stop();
		}
	}
}
