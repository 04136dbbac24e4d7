/*
 * Plays a whole session against a GameServer and prints what the server received: start and login,
 * InitShop's version check, a shop order and a debug order each ending in a chargestatus, a
 * dialog, a web page, and then back and loginout.
 */
package com.norvavan.zombies;

import android.view.KeyEvent;

import example.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android launches MainActivity, then Unity's scripts call its public methods.
 * Run with: mvn -B test -Dtest=ZombiesExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZombiesExample {

	@Test
	public void play() throws Exception {
		// Routes Android log output, including the Unity messages, to standard output.
		ShadowLog.stream = System.out;
		GameServer server = new GameServer().start();
		try {
			Env.device(Env.CMCC_IMSI, true);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Env.await(server, "login", 1);

			activity.InitShop();
			Env.await(server, "check_version", 1);
			activity.OnOrder("200", "1", "Shop", "OnPaid", "slot1");
			Env.await(server, "chargestatus", 1);
			// The CMCC SIM lets the debug order bill, which produces the second chargestatus.
			activity.DebugOnOrder("400", "2");
			Env.await(server, "chargestatus", 2);
			activity.showDialog("Zombies", "Wave 3 cleared");
			activity.WebView("http://more.games.example/");
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Env.await(server, "loginout", 1);
			ShadowLooper.idleMainLooper();

			for (GameServer.Request r : server.requests) {
				// check_version bodies are printed as sent, and every other body goes through
				// Env.decode first.
				System.out.println("Server got " + r.path + ": "
						+ (r.path.endsWith("check_version") ? r.body : Env.decode(r.body)));
			}
		} finally {
			server.stop();
		}
	}
}
