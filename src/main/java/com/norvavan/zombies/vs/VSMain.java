/*
 * Checks with an update server whether a newer build exists and, if so, offers it in a dialog. On
 * acceptance it downloads the package with progress, verifies its signature through UpVersion and
 * launches the system installer. Background threads do the network work and post message codes to
 * a Handler, which shows the dialog or error toast and makes the exit decision on its own thread.
 * State lives in static fields, so every task uses the context and key of the last constructed
 * instance.
 */
package com.norvavan.zombies.vs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvavan.datasdk.vs.UpVersion;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class VSMain {

	private static final String CheckUrl = "http://update.example/interface/user/check_version";

	private static final int UPDATA_CLIENT = 101;
	private static final int GET_UNDATAINFO_ERROR = 102;
	private static final int DOWN_ERROR = 103;
	private static final String TAG = "MainActivity";

	/**
	 * Set from the server's "UpdateLeve". Above 2, pressing cancel in the dialog exits the
	 * process; the error paths reset it to 0 and so never exit.
	 */
	private static int UpdateLeve = 0;
	private static String DownloadUrl;
	private static String Description = "检测到最新版本，请及时更新！";

	private static int VersionCode;
	private static String VersionName;
	private static String PkgName;
	private static String UserKey = "";
	private static String PostParams = "";
	private static Context context;

	private Thread thread;

	public VSMain(Context e, String key) {
		context = e;
		UserKey = key;

		InitPkgInfo(context);

		// Key "abc", version code 5, package "p" and name "1.2" give
		// "UserID=abc&VersionCode=5&PkgName=p&VersionName=1.2"; the values are not URL-encoded.
		PostParams = "UserID=" + UserKey + "&VersionCode=" + VersionCode + "&PkgName=" + PkgName
				+ "&VersionName=" + VersionName;

	}
	
	private void InitPkgInfo(Context context) {
		PackageInfo pinfo;
		try {
			// 获取包名
			PkgName = context.getPackageName();
			// 获取包信息
			pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			VersionName = pinfo.versionName;

			// 当前版本的版本号
			VersionCode = pinfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			// On this path VersionCode stays 0 and VersionName stays null, which shows up as
			// "null" in PostParams.
			e.printStackTrace();
		}
	}

	private void LoginMain() {
		handler.removeCallbacks(thread);
		// An UpdateLeve of 3 ends the process with System.exit(0), while 0 to 2 leave the app
		// running.
		if (UpdateLeve > 2) {
			System.exit(0);
		}
	}

	/**
	 * 检测版本号是否一致
	 */
	public void CheckVersionTask() {

		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String resultData = null;
					if (!TextUtils.isEmpty(PostParams)) {
						resultData = DownLoadManager.PostRequest(CheckUrl,
								PostParams);

						// A null or empty response ends the check silently; a reply missing any of
						// the three keys throws JSONException and is reported as
						// GET_UNDATAINFO_ERROR.
						if (!TextUtils.isEmpty(resultData)) {
							JSONObject obj = new JSONObject(resultData);

							UpdateLeve = obj.getInt("UpdateLeve");
							DownloadUrl = obj.getString("DownloadURL");
							Description = obj.getString("Description");

							// The dialog is requested only when the server supplies a download
							// URL, and through the Handler because this code runs off the UI
							// thread.
							if (!TextUtils.isEmpty(DownloadUrl)) {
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

		});

		thread.start();

	}

	/**
	 * 
	 * 弹出对话框通知用户更新程序
	 * 
	 * 弹出对话框的步骤： 1.创建alertDialog的builder. 2.要给builder设置属性, 对话框的内容,样式,按钮
	 * 3.通过builder 创建一个对话框 4.对话框show()出来
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle("版本升级");
		builer.setMessage(Description);
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk,更新");
				downLoadApk();
			}
		});
		// 当点取消按钮时进行登录
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoginMain();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();

	}

	/*
	 * 
	 * 从服务器中下载APK
	 */
	protected void downLoadApk() {
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(context);
		// 设置进度条对话框样式为水平对话框
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(
							DownloadUrl, pd);
					// Waits three seconds after the download before checking the package.
					sleep(3000);
					// A package that fails the UpVersion.hasOwnSignature check is deleted and
					// never installed, and the thrown exception takes the DOWN_ERROR path.
					if (!UpVersion.hasOwnSignature(context, file)) {
						file.delete();
						throw new IOException("not this app's signed package");
					}
					installApk(file);
					pd.dismiss();

				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();

	}

	/*
	 * 安装 apk
	 */
	protected void installApk(File file) {
		// Hands the file to the system package installer through ACTION_VIEW with the APK MIME
		// type.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

	/**
	 * Created when VSMain is constructed, so it delivers messages on that thread's Looper;
	 * construction needs a thread that has one, such as the main thread.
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
				// 获取更新信息失败
				UpdateLeve = 0;
				LoginMain();
				break;
			case DOWN_ERROR:
				// 下载apk失败
				Toast.makeText(context, "下载新版本失败", Toast.LENGTH_LONG).show();
				UpdateLeve = 0;
				LoginMain();
				break;
			default:
				break;
			}
		}

	};

}
