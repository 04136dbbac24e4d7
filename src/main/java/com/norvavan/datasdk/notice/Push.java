/*
 * A broadcast receiver that, on any broadcast it receives, records the app's package name and
 * version, then starts a background thread that fetches a notice from a remote endpoint. The
 * request is sent only when a non-empty guid was stored earlier through SetPreferencesKey. The
 * JSON reply fills the notice fields, and startNotification turns them into a system notification
 * that opens either a web page or an activity of the app.
 */
package com.norvavan.datasdk.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norvavan.datasdk.DataSDk;
import com.norvavan.datasdk.utils.HttpRequest;
import com.norvavan.datasdk.utils.SharePreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Push extends BroadcastReceiver {

	private String URL_NOTICE = "https://notice.example/interface/user/get_notice";
	/**
	 * Static, so it is shared by every receiver instance. It is set before the fetch, so later
	 * broadcasts are ignored while it is true. It is cleared when the fetch ends, however it ends.
	 */
	private static boolean OnRequest = false;

	/**
	 * Set on each onReceive; the fetch thread and startNotification read it later.
	 */
	private Context mContext;
	/**
	 * These values come from the reply's `type` field. Any other value leaves the intent with
	 * neither data nor a target class.
	 */
	private static final int NOTICE_TYPE_LOCALAPP = 0;
	private static final int NOTICE_TYPE_WEB = 1;
	private NotificationManager notiManager = null;

	private String NoticeText;
	private int NoticeType;
	private String NoticeUrl;
	private String NoticeTitle;
	private String ClassName;

	private String VersionName;
	private int VersionCode;
	private String PkgName;

	private static final String PUSH_KEY = "Norvavan_push_key";
	private String guid;

	private void GetPush() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Read on every fetch, so a key stored later takes effect on the next
					// broadcast.
					guid = SharePreferences.getString(mContext, PUSH_KEY);
					if (!TextUtils.isEmpty(guid)) {

						// The parameters are concatenated without URL encoding. The package fields
						// come from InitPkgInfo, which onReceive runs before GetPush.
						String response = HttpRequest.PostSync(URL_NOTICE, "Imei=" + getImei(mContext)
								+ "&time=" + System.currentTimeMillis() + "&guid=" + guid
								+ "&PkgName="+PkgName+"&VersionName="+VersionName+"&VersionCode="+VersionCode
								+ "&DataSdkVersionCode="+DataSDk.DATA_SDK_VSEION_CODE);

						// An empty reply ends the fetch with no notification.
						if (!TextUtils.isEmpty(response)) {
							JSONObject jo;
							try {
								jo = new JSONObject(response);

								// title, text, type and url are required: a missing one throws
								// JSONException, and no notification is shown. ClassName is
								// optional and falls back to null.
								NoticeTitle = jo.getString("title");
								NoticeText = jo.getString("text");
								NoticeType = jo.getInt("type");
								NoticeUrl = jo.getString("url");
								try{
									ClassName = jo.getString("ClassName");
								}catch(JSONException e){
									ClassName = null;
									e.printStackTrace();
								}
								
								startNotification();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} finally {
					// Runs even if a runtime exception escapes, so a failed fetch does not block
					// later broadcasts.
					OnRequest=false;
				}
			}
		}).start();
	}

	/**
	 * Stores the guid that GetPush requires before it will send any request.
	 */
	public static void SetPreferencesKey(Context mContext, String PK) {
		SharePreferences.setString(mContext, PUSH_KEY, PK);
	}

	/**
	 * If the package lookup fails, the version fields keep their previous values (null and 0 on a
	 * fresh receiver).
	 */
	private void InitPkgInfo(Context context){
		try {
			PkgName = context.getPackageName();
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			VersionName = packInfo.versionName;
			VersionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId requires the READ_PHONE_STATE permission.
		return telephonyManager.getDeviceId();
	}

	private void startNotification() {
		String tickerText = NoticeTitle;
		notiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// 设置图标,tickerText,和时间
		Notification notice = new Notification(mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName()),
				tickerText, System.currentTimeMillis());
		Intent MyIntent = new Intent();

		if (NoticeType == NOTICE_TYPE_WEB) {
			MyIntent.setAction(Intent.ACTION_VIEW);
			
			// Query parameters are appended after "?" to the URL from the reply, passing guid,
			// package and version details to the page.
			Uri uri = Uri.parse(NoticeUrl+"?guid="+guid+"&PkgName="+PkgName+"&VersionName="+VersionName
					+"&VersionCode="+VersionCode+"&DataSdkVersionCode="+DataSDk.DATA_SDK_VSEION_CODE);
			MyIntent.setData(uri);
		} else if (NoticeType == NOTICE_TYPE_LOCALAPP) {
			MyIntent.putExtra("name", NoticeText);
			
			// Opens ClassName if the reply named one, otherwise the package's MainActivity. If
			// that class cannot be loaded, the method returns without showing anything.
			try {
				if(!TextUtils.isEmpty(ClassName))
					MyIntent.setClass(mContext, Class.forName(ClassName));
				else
					MyIntent.setClass(mContext, Class.forName(mContext.getPackageName()+".MainActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}

		// NEW_TASK is needed to start an activity from a non-activity context. The fixed request
		// code 100 with FLAG_UPDATE_CURRENT means each new notice updates the extras of the same
		// pending intent.
		MyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 单击通知后的后续逻辑,以及定义PendingIntent与Intent的关联
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 100,
				MyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 通知事件的标题和详细内容
		notice.setLatestEventInfo(mContext, tickerText, NoticeText,
				contentIntent);

		notice.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new notice replace the previous one rather than stack.
		notiManager.notify(0, notice);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// onReceive runs on the main thread, so this check and set happen before the fetch thread
		// starts.
		if (!OnRequest) {
			OnRequest = true;
			InitPkgInfo(context);
			GetPush();
		}
	}

}
