package com.norvavan.zombies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norvavan.datasdk.utils.EncodeDES;

import example.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the device's state, waiting for the game's servers, what Unity was sent. */
public class Env {
	public static final String CMCC_IMSI = "460001234567890";
	public static final String IMEI = "860000000000001";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Mounted external storage, the SIM's IMSI and a WIFI network or none. */
	public static void device(String imsi, boolean network) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setDeviceId(IMEI);
		NetworkInfo info = null;
		if (network) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** A report's form data, as the data SDK encrypted it. */
	public static String decode(String body) {
		String key = ReflectionHelpers.getStaticField(EncodeDES.class, "Key");
		String iv = ReflectionHelpers.getStaticField(EncodeDES.class, "Iv");
		return new String(EncodeDES.Decode(key, Base64.decode(body, Base64.DEFAULT), iv));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The bodies posted to the named path, once there are count of them (or ten seconds passed). */
	public static List<String> await(GameServer server, String name, int count) throws Exception {
		await(() -> server.bodies(name).size() >= count);
		return server.bodies(name);
	}

	/** Starts the game's servers before each test and stops them after it. */
	public static ExternalResource serving(final GameServer server) {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				server.start();
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	/** What UnityPlayer.UnitySendMessage was sent, as "object.method: message". */
	public static List<String> unity() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			sent.add(item.msg);
		}
		return sent;
	}
}
