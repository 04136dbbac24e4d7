/*
 * Stand-in for China Mobile's game billing SDK (cn.cmgame.billing.api.GameInterface). No payment
 * is made: doBilling answers unpaid, unless a test has called setBillingResult itself.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GameInterface {
	private static final String TAG = "GameInterface";
	/** 1 and 2 are paid; 3 is the stand-in's unpaid answer. */
	private static int billingResult = 3;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object data);
	}

	/** For tests only: the result code that the following doBilling calls answer with. */
	public static void setBillingResult(int resultCode) {
		billingResult = resultCode;
	}

	public static void initializeApp(Activity activity) {
		Log.i(TAG, "initializeApp");
	}

	public static void exit(Context context) {
		Log.i(TAG, "exit");
	}

	public static int getGamePlayerAuthState() {
		return 0;
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static void viewMoreGames(Context context) {
		Log.i(TAG, "viewMoreGames");
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated,
			final String billingIndex, String cpParam, final IPayCallback callback) {
		Log.i(TAG, "doBilling " + billingIndex);
		final int result = billingResult;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(result, billingIndex, null);
			}
		});
	}
}
