/*
 * Checks a server for a newer build of the running app, asks the user to upgrade, downloads the
 * package through the system DownloadManager, and starts its install only after its package name
 * and signing certificates match the running app. CheckVersionTask posts the device key and
 * version fields on a worker thread and hands the answer to handler, which shows the dialog. The
 * dialog's positive button calls downloadAPK, which queues the file, stores its id in default
 * preferences under DL_ID and registers receiver. When a download finishes, receiver unregisters
 * itself and calls queryDownloadStatus. The static UpdateLeve from the server decides whether
 * declining ends the process.
 */
package com.norvavan.datasdk.vs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvavan.datasdk.utils.HttpRequest;
import com.norvavan.datasdk.utils.SharePreferences;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class UpVersion {
	
	private  Context context;
	/**
	 * Per-install random key, created once and persisted under UPDATE_KEY so every later run sends
	 * the same UserID.
	 */
	private String UserKey;
	private static final String CheckUrl = "http://api.example/interface/user/check_version";
	/**
	 * Set from the DownloadURL of the last server reply and read by the dialog's positive button;
	 * being static, it is shared by all instances.
	 */
	private static String DownloadUrl;
	private static final String TAG="MainActivity";
	private static final int UPDATA_CLIENT = 101;
	private static final int GET_UNDATAINFO_ERROR = 102;
	private static final int DOWN_ERROR = 103;
	/**
	 * Upgrade level from the last server reply; LoginMain exits the process when it is above 2,
	 * and both error messages reset it to 0 first so they never exit.
	 */
	private static int UpdateLeve = 0;
	private static String Description = "检测到最新版本，请及时更新！";
	private static final String UPDATE_KEY = "update_key";
	private String PkgName; //软件包名
	private String VersionName; //版本名称
	private int VersionCode; //版本号	
	private String PostParams = "";
	private DownloadManager dm;
	private SharedPreferences prefs;
	private static final String DL_ID = "downloadId";
	
	/**
	 * Built with no Looper argument, so messages run on the thread that constructed UpVersion; the
	 * worker thread in CheckVersionTask reaches that thread through it for dialogs and toasts.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {         
            super.handleMessage(msg);  
            switch (msg.what) {
            case UPDATA_CLIENT:
                // 对话框通知用户升级程序
                showUpdataDialog();
                break;
            case GET_UNDATAINFO_ERROR:
                UpdateLeve = 0;
                LoginMain();
                break;
            case DOWN_ERROR:
            	Toast.makeText(context, "下载新版本失败", Toast.LENGTH_LONG).show();
            	UpdateLeve = 0;
                LoginMain();
                break;
            }
        }
    };

	/**
	 * Registered by downloadAPK for any download-complete broadcast; it unregisters on the first
	 * one, so each downloadAPK call yields one status check.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(this);
			queryDownloadStatus();
		}
	};

	@SuppressLint("InlinedApi") 

	public UpVersion(Context c) { 
		context=c;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		UserKey = SharePreferences.getString(context, UPDATE_KEY);
		if (TextUtils.isEmpty(UserKey)) {
			// A random UUID with its dashes removed, which leaves 32 hex characters.
			UserKey = UUID.randomUUID().toString().replace("-", "");
			SharePreferences.setString(context, UPDATE_KEY, UserKey);
		}
		InitPkgInfo(context);
		// Sent as the POST body, e.g.
		// UserID=<key>&VersionCode=12&PkgName=com.norvavan.zombies&VersionName=1.2; if the package
		// lookup failed, the code is 0 and the name is the text null.
		PostParams = "UserID=" + UserKey + "&VersionCode=" + VersionCode + "&PkgName=" + PkgName
				+ "&VersionName=" + VersionName;
	}
	
	private void InitPkgInfo(Context c){
		try {
            PkgName = c.getPackageName();
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            VersionName = info.versionName;
            VersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	/*
	 * 更新级别大于2时退出程序
	 */
	private void LoginMain() {
		if(UpdateLeve>2){
			System.exit(0);
		}
	}

	@SuppressLint("InlinedApi") 
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		// Looks up the id stored by downloadAPK, or 0 when none is stored; an empty cursor changes
		// nothing apart from being closed.
		query.setFilterById(prefs.getLong(DL_ID, 0));
		Cursor c = dm.query(query);
		if(c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			Log.d("DM Sample", "Status Check: " + status);
			// Rebuilds the name that downloadAPK gave the file, e.g. com.norvavan.zombies becomes
			// com_norvavan_zombies.apk, so the two must stay in step.
			String PackageName = context.getPackageName().replace(".", "_");
			String FileName=PackageName+".apk";
			switch(status) {
			case DownloadManager.STATUS_RUNNING:
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				String RootPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
				if(!RootPath.equals(Environment.MEDIA_MOUNTED )){
					RootPath =  context.getExternalFilesDir(null).toString();
				}
				Log.e("FileName", RootPath + "/" +FileName);
				File file = new File(RootPath, FileName);
				// A package that fails the check is deleted along with its download record and
				// stored id, and DOWN_ERROR shows a toast and resets UpdateLeve to 0.
				if (!hasOwnSignature(context, file)) {
					dm.remove(prefs.getLong(DL_ID, 0 ));
					prefs.edit().remove(DL_ID).commit();
					handler.sendEmptyMessage(DOWN_ERROR);
					break;
				}
				// Clearing the id before installing lets the next downloadAPK queue a fresh
				// request instead of re-querying this one.
				prefs.edit().remove(DL_ID).commit();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
				break;
			case DownloadManager.STATUS_FAILED:
				// A failed download is dropped and its id cleared, without any message to the
				// user.
				dm.remove(prefs.getLong(DL_ID, 0 ));
				prefs.edit().remove(DL_ID).commit();
				break;
			}
		}
		c.close();
	}

	/*
	 * 安装包须与当前应用包名一致且签名相同
	 */
	public static boolean hasOwnSignature(Context context, File apk) {
		// Returns false when the archive can't be parsed, carries no signatures or names another
		// package; otherwise it compares the running app's certificates with the archive's by
		// Arrays.equals, so both count and order must match.
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/*
	 * 更新客户端版本信息弹框
	 */
	private void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle("版本升级");
		builer.setMessage(Description);
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadAPK(DownloadUrl);
			}
		});
		// 当点取消按钮时按更新级别决定是否退出
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining exits the process only when the server's level is above 2.
				LoginMain();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/*
	 * 检测是否更新
	 */
	public void CheckVersionTask() {
		// 启动新线程开启服务等待结果
		new Thread(new Runnable() {
			// Runs off the calling thread because the request is synchronous; results reach the UI
			// only through handler.
			public void run() {
				try {
					String result="";
					if (!TextUtils.isEmpty(PostParams)) {
						result = HttpRequest.PostSync(CheckUrl, PostParams);
						
						// An empty reply sends no message, so nothing is shown and UpdateLeve
						// keeps its earlier value.
						if(!TextUtils.isEmpty(result)){

							JSONObject json = new JSONObject(result);
							// All three keys are required; a missing one throws JSONException, and
							// the catch then sends GET_UNDATAINFO_ERROR, which overwrites any
							// level already set here with 0.
							UpdateLeve=json.getInt("UpdateLeve");
							DownloadUrl=json.getString("DownloadURL");
							Description=json.getString("Description");
							// An empty DownloadURL means there is no update, so no dialog appears,
							// though the new level and description are kept.
							if (!TextUtils.isEmpty(DownloadUrl)) {
								// 如果有更新就提示
								Log.i(TAG, "版本号不同 ,提示用户升级 ");
								Message msg = new Message();
								msg.what = UPDATA_CLIENT;
								handler.sendMessage(msg);
							}
						}
						}
			
				} catch (Exception e) {
					Log.i(TAG, e.toString());
					Message msg = new Message();
					msg.what = GET_UNDATAINFO_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@SuppressLint("InlinedApi") 
	public void downloadAPK(String url) {
		// A stored id means a download was already queued, so its status is checked instead of
		// queuing another; in both cases the receiver is registered below.
		if (prefs.contains(DL_ID)) {
			queryDownloadStatus();
		} else {
			String RootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
			String PackageName = context.getPackageName().replace(".", "_");
			String FileName=PackageName+".apk";
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// Allows Wi-Fi or mobile data but not roaming.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setVisibleInDownloadsUi(true);
			request.setAllowedOverRoaming(false);
			request.setTitle("下载更新");
			// Both branches write under the app's external files directory; the null-directory
			// form matches the getExternalFilesDir(null) path that queryDownloadStatus reads from.
			if(RootPath.equals(Environment.MEDIA_MOUNTED )){
				request.setDestinationInExternalFilesDir(context, RootPath, FileName);
			}else{
				request.setDestinationInExternalFilesDir(context, null, FileName);
			}
			request.setShowRunningNotification(true);
			long id = dm.enqueue(request);
			// The id persists across restarts, so a later downloadAPK call finds it and checks
			// that download rather than starting another.
			prefs.edit().putLong(DL_ID, id).commit();
		}
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
