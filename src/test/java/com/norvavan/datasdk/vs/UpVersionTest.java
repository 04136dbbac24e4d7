/*
 * Follows an update through DataSDk.checkUpdate. The server offers version 2, and the dialog's OK
 * starts a DownloadManager request whose id is kept in the default preferences under downloadId.
 * The completion broadcast then checks the downloaded archive before anything is installed: a
 * matching signature starts the package installer, while a foreign one removes the download and
 * shows a failure toast.
 */
package com.norvavan.datasdk.vs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.norvavan.datasdk.DataSDk;
import com.norvavan.zombies.Env;

import example.GameServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpVersionTest {
	private final GameServer server = new GameServer();
	@Rule
	public final ExternalResource serving = Env.serving(server);

	@Test
	public void updateIsDownloadedAndOnlyThisAppsSignedPackageInstalled() throws Exception {
		// The posted VersionCode of 1 is below 2, so check_version answers with the update.
		server.setUpdate(2, 1, "http://api.example/Zombies.apk", "New waves");
		Env.device(Env.CMCC_IMSI, true);
		// A real started Activity is needed to host the dialog and to start the installer.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new DataSDk(activity, "A1", "K1", "C1", "CK1").checkUpdate();
		// The check answers asynchronously, so the test polls until the dialog shows.
		assertTrue(Env.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		DownloadManager dm = (DownloadManager) Env.app().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = shadowOf(dm);
		long id = PreferenceManager.getDefaultSharedPreferences(Env.app()).getLong("downloadId", -1);
		assertEquals("http://api.example/Zombies.apk", shadowOf(downloads.getRequest(id)).getUri().toString());
		// The completion handler then finds this request finished.
		shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		ShadowPackageManager pm = shadowOf(Env.app().getPackageManager());
		Signature ours = new Signature("0102");
		pm.getInternalMutablePackageInfo("com.norvavan.zombies").signatures = new Signature[] { ours };
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.norvavan.zombies";
		archive.signatures = new Signature[] { ours };
		// The archive is looked for under the package name with dots turned into underscores, plus
		// .apk, in the external files directory.
		File apk = new File(Env.app().getExternalFilesDir(null), "com_norvavan_zombies.apk");
		pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// Same package and same signature as the installed app, so the install intent is started.
		Env.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A later update downloads anew; a package signed by another is removed, and only its id with it.
		PreferenceManager.getDefaultSharedPreferences(Env.app()).edit().putString("volume", "9").commit();
		// Kept so that the wait below can tell a newly shown dialog from this one.
		AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
		new DataSDk(activity, "A1", "K1", "C1", "CK1").checkUpdate();
		assertTrue(Env.await(() -> ShadowAlertDialog.getLatestAlertDialog() != offered));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A second request is made rather than the first being reused.
		assertEquals(2, downloads.getRequestCount());
		long later = PreferenceManager.getDefaultSharedPreferences(Env.app()).getLong("downloadId", -1);
		shadowOf(downloads.getRequest(later)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The archive now carries a signature that the installed app lacks.
		archive.signatures = new Signature[] { new Signature("0304") };
		Env.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ShadowLooper.idleMainLooper();
		// That download is removed, leaving one request, and the unrelated volume preference
		// survives.
		assertEquals(1, downloads.getRequestCount());
		assertEquals("下载新版本失败", ShadowToast.getTextOfLatestToast());
		assertEquals("9", PreferenceManager.getDefaultSharedPreferences(Env.app()).getString("volume", null));
	}
}
