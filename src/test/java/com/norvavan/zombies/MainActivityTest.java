/*
 * Runs MainActivity as Unity would call it, with a GameServer recording reports and the billing
 * SDK's answer fixed for each test; results are read from what was logged under the tag Unity.
 * start sets up the device and then creates the activity, shop also runs InitShop, and
 * acceptUpdate presses OK on the update dialog that a new shop shows.
 */
package com.norvavan.zombies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import com.norvavan.zombies.cmg.MainCMG;

import example.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final GameServer server = new GameServer();
	@Rule
	public final ExternalResource serving = Env.serving(server);

	@Before
	public void setUp() {
		// Statics survive between tests in one process, so MMIAP and callBack are cleared, and
		// billing answers 3, unpaid, unless a test changes it.
		ReflectionHelpers.setStaticField(MainActivity.class, "MMIAP", null);
		ReflectionHelpers.setStaticField(MainCMG.class, "callBack", null);
		GameInterface.setBillingResult(3);
	}

	private MainActivity start(String imsi) {
		Env.device(imsi, true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private MainActivity shop() {
		MainActivity activity = start(Env.CMCC_IMSI);
		activity.InitShop();
		// Running the main looper lets InitShop's posted work finish before the test places an
		// order.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void startLogsInWithTheOperatorOfTheImsi() throws Exception {
		start(Env.CMCC_IMSI);
		String login = Env.decode(Env.await(server, "login", 1).get(0));
		// Each field ends with & so that a value cannot match as the prefix of a longer one.
		for (String field : new String[] { "AppID=YOUR_APP_ID&", "ChargeType=CMCC_CMG&", "NetType=WIFI&",
				"Operator=CMCC&", "MMChannelID=0000000000&", "IMSI=" + Env.CMCC_IMSI + "&", "IMEI=" + Env.IMEI + "&",
				"PkgName=com.norvavan.zombies&" }) {
			assertTrue(login, login.contains(field));
		}
	}

	@Test
	public void startInAirplaneModeOffersTheWirelessSettingsAndStillTakesOrders() {
		// With airplane mode on and no network, starting shows a dialog whose OK opens the
		// wireless settings.
		Settings.System.putInt(Env.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		Env.device(Env.CMCC_IMSI, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.InitShop();
		// Offline, an order still answers Unity, with zero goods, and sends no request.
		activity.OnOrder("200", "1", "Shop", "OnPaid", "slot1");
		ShadowLooper.idleMainLooper();
		assertTrue(Env.unity().contains("Shop.OnPaid: 1&0&slot1"));
		assertTrue(server.requests.isEmpty());
	}

	/** A new activity's InitShop offers the update, and its OK is pressed. */
	private MainActivity acceptUpdate() throws Exception {
		// Remembered so that the wait below detects the dialog shown by the new activity and not
		// an old one.
		AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
		MainActivity activity = shop();
		Env.await(() -> ShadowAlertDialog.getLatestAlertDialog() != offered);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@Test
	public void unpaidOrderGivesUnityNothing() {
		shop().OnOrder("200", "1", "Shop", "OnPaid", "slot1");
		ShadowLooper.idleMainLooper();
		// Unity's message is the good type, the goods count and the last argument, joined by &; 0
		// goods means unpaid.
		assertTrue(Env.unity().contains("Shop.OnPaid: 1&0&slot1"));
		assertTrue(Env.unity().contains("Shop.AndroidCloseOnOrding: 1"));
	}

	@Test
	public void paidOrderReportsAndGivesUnityTheGoods() throws Exception {
		// Result 1 counts as paid.
		GameInterface.setBillingResult(1);
		shop().OnOrder("200", "1", "Shop", "OnPaid", "slot1");
		ShadowLooper.idleMainLooper();
		// Fee 200 with good type 1 yields 2000 goods, as in the pay code table.
		assertTrue(Env.unity().contains("Shop.OnPaid: 1&2000&slot1"));
		String status = Env.decode(Env.await(server, "chargestatus", 1).get(0));
		assertTrue(status, status.contains("Status=OK&"));
		String start = Env.decode(Env.await(server, "chargestart", 1).get(0));
		// The chargestart report carries the pay code found for fee 200 and good type 1.
		assertTrue(start, start.contains("PayCode=000000000001&GoodType=1&"));
	}

	@Test
	public void staticOrderAsTheFirstOrderCallsUnityBack() {
		shop();
		MainActivity.OnOrders("400", "2", "Shop", "OnPaid", "p");
		ShadowLooper.idleMainLooper();
		// The static entry point answers with good type 2 and zero goods under the default unpaid
		// result.
		assertTrue(Env.unity().contains("Shop.OnPaid: 2&0&p"));
	}

	@Test
	public void debugOrderOnlyForChinaMobile() {
		shop().DebugOnOrder("200", "1");
		start("460011234567890").DebugOnOrder("200", "1");
		// Only the China Mobile start reaches doBilling; the 460011 SIM is UNICOM, so exactly one
		// log entry is found.
		assertEquals(1, ShadowLog.getLogsForTag("GameInterface").stream().filter(l -> l.msg.startsWith("doBilling")).count());
	}

	@Test
	public void dialogWithoutMessageSaysUndefinedError() {
		start(Env.CMCC_IMSI).showDialog("Zombies", null);
		assertEquals("Undefined error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backKeyLogsOutAndFinishes() throws Exception {
		MainActivity activity = start(Env.CMCC_IMSI);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertTrue(Env.decode(Env.await(server, "loginout", 1).get(0)).contains("LoginOutTime="));
	}

	@Test
	public void initShopOffersANewerVersionAndInstallsOnlyThisAppsSignedPackage() throws Exception {
		// A latest version of 1 is not above the app's VersionCode of 1, so no dialog follows.
		server.setUpdate(1, 1, "http://update.example/Zombies.apk", "New waves");
		shop();
		Env.await(server, "check_version", 1);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		byte[] apk = "APK".getBytes();
		server.setApk("/Zombies.apk", apk);
		// Version 2 now exceeds it, and the download is served by the GameServer as the bytes of
		// APK.
		server.setUpdate(2, 1, "http://update.example/Zombies.apk", "New waves");
		File file = new File(Env.app().getExternalFilesDir(null), "Zombies.apk");
		Signature ours = new Signature("0102");
		shadowOf(Env.app().getPackageManager()).getInternalMutablePackageInfo("com.norvavan.zombies").signatures = new Signature[] { ours };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.norvavan.zombies";
		// At first the archive is signed differently from the installed app, so installation is
		// refused with a toast and no activity starts.
		archive.signatures = new Signature[] { new Signature("0304") };
		shadowOf(Env.app().getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
		MainActivity refused = acceptUpdate();
		assertTrue(Env.await(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(refused).peekNextStartedActivity());

		// With matching signatures the installer is started with the package-archive type, and the
		// file holds exactly the served bytes.
		archive.signatures = new Signature[] { ours };
		MainActivity activity = acceptUpdate();
		assertTrue(Env.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/vnd.android.package-archive", started.getType());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}
}
