/*
 * Checks the data SDK against a local GameServer that records every request: the identity and
 * operator taken from the SIM, reports logged offline and sent later, the requests ChargeStatus
 * sends ahead of its own, and the launcher shortcut.
 */
package com.norvavan.datasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.norvavan.zombies.Env;

import example.GameServer;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class DataSDkTest {
	private final GameServer server = new GameServer();
	@Rule
	public final ExternalResource serving = Env.serving(server);

	/**
	 * Device state is set before construction because the constructor reads it, and a network here
	 * makes the constructor send any reports left in RequestLog.txt.
	 */
	private static DataSDk sdk(String imsi, boolean network) {
		Env.device(imsi, network);
		return new DataSDk(Env.app(), "A1", "K1", "C1", "CK1");
	}

	@Test
	public void identitiesAndOperatorsComeFromTheSim() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataSDk.Md5("abc".getBytes()));
		// IMSI prefixes 46000, 46002 and 46007 give CMCC, 46001 gives UNICOM and 46003 gives CT;
		// 310260 matches none of them, so Operator stays null.
		String[][] operators = { { "460001", "CMCC" }, { "460021", "CMCC" }, { "460071", "CMCC" },
				{ "460011", "UNICOM" }, { "460031", "CT" }, { "310260", null } };
		for (String[] o : operators) {
			DataSDk sdk = sdk(o[0], false);
			assertEquals(o[0], o[1], sdk.Operator);
			// UserID is the Md5 of the IMSI, the key, the IMEI, the key again and the second
			// constructor argument "K1", joined with no separators, so it changes with the SIM.
			assertEquals(DataSDk.Md5((o[0] + "YOUR_MD5_KEY" + Env.IMEI + "YOUR_MD5_KEY" + "K1").getBytes()), sdk.UserID);
			assertTrue(sdk.LinkID.endsWith(o[0]));
		}
	}

	@Test
	public void reportsMadeOfflineAreSentOnceByTheNextStartWithANetwork() throws Exception {
		// Without a network, Login is written to RequestLog.txt on external storage instead of
		// being posted.
		sdk(Env.CMCC_IMSI, false).Login();
		File log = new File(Env.app().getExternalFilesDir(null), "RequestLog.txt");
		assertTrue(log.exists());
		sdk(Env.CMCC_IMSI, true);
		List<String> logins = Env.await(server, "login", 1);
		assertTrue(Env.decode(logins.get(0)).contains("AppID=A1&"));
		// The log is deleted once its reports are sent, so the next construction finds nothing to
		// resend, and the sleep gives any duplicate post time to arrive.
		assertFalse(log.exists());
		sdk(Env.CMCC_IMSI, true);
		Thread.sleep(500);
		assertEquals(1, server.bodies("login").size());
	}

	@Test
	public void chargeStatusLogsInAndStartsTheChargeFirst() throws Exception {
		sdk(Env.CMCC_IMSI, true).ChargeStatus("T1", "P1", "O1", "1", "DELIVRD", "200", "7");
		Env.await(server, "chargestatus", 1);
		// Requests arrive in this order: login, then chargestart carrying GoodType 7, then
		// chargestatus, whose status DELIVRD is reported as OK.
		assertEquals("/interface/user/login", server.requests.get(0).path);
		assertEquals("/interface/user/chargestart", server.requests.get(1).path);
		assertTrue(Env.decode(server.requests.get(1).body).contains("GoodType=7&"));
		assertTrue(Env.decode(server.requests.get(2).body).contains("OrderID=O1&GoodType=7&OrderType=1&Fee=200&Status=OK&"));
	}

	@Test
	public void shortcutIsAddedUnlessTheLauncherHasIt() {
		DataSDk sdk = sdk(Env.CMCC_IMSI, false);
		sdk.createShortCut(Env.app());
		Intent shortcut = shadowOf(Env.app()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Zombies", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.norvavan.zombies:drawable/ic_launcher", icon.resourceName);

		// Once the launcher's favorites query returns a row named Zombies, a second createShortCut
		// sends no broadcast, so the count stays at one.
		RoboCursor held = new RoboCursor();
		held.setResults(new Object[][] { { "Zombies", "icon" } });
		shadowOf(Env.app().getContentResolver()).setCursor(
				Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"), held);
		sdk.createShortCut(Env.app());
		assertEquals(1, shadowOf(Env.app()).getBroadcastIntents().size());
	}
}
