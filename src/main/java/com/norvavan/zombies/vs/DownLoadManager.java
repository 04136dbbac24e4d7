/*
 * Does the HTTP work for the update check. PostRequest sends a UTF-8 body by POST and returns the
 * response text. getFileFromServer streams a file into the app's external files directory and
 * reports byte progress to a ProgressDialog. Both block the calling thread, and VSMain calls them
 * from background threads.
 */
package com.norvavan.zombies.vs;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

	private static final String TAG = "DownLoadManager";
	private static final String UpdataPkgName = "Zombies.apk";

	public static String PostRequest(String URL, String Params) {
		HttpURLConnection urlConnection = null;
		try {
			// 根据地址创建URL对象
			URL url = new URL(URL);
			// 根据URL对象打开链接
			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("POST");// 请求方式为POST
			urlConnection.setRequestProperty("Content-Type", "text/html");// 设置content-type=text/html
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			urlConnection.setRequestProperty("Charsert", "UTF-8");
			urlConnection.setConnectTimeout(10000);
			// 设置输入输出流
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			// 创建输入输出流,用于往连接里面输出携带的参数
			urlConnection.connect();// 获取连接
			OutputStream out = urlConnection.getOutputStream();

			byte[] b = Params.getBytes("UTF-8");
			out.write(b, 0, b.length);
			InputStreamReader in = null;
			BufferedReader buffer = null;
			String inputLine = null;
			String resultData = "";
			// The status is read first so the body can be logged against it; for error statuses
			// getInputStream throws IOException, which ends in the null return below.
			int code = urlConnection.getResponseCode();

			in = new InputStreamReader(urlConnection.getInputStream());
			buffer = new BufferedReader(in);
			while ((inputLine = buffer.readLine()) != null) {
				// Lines are joined without separators, so a body of "a\nb" comes back as "ab".
				resultData += inputLine;
			}
			in.close();

			// 刷新、关闭
			out.flush();
			out.close();

			// Only status 200 yields the body; any other status, and every caught exception,
			// yields null.
			if (code == 200) {
				Log.i(TAG + " Post=>Code:" + String.valueOf(code), resultData);
				return resultData;
			} else {
				Log.i(TAG + " Post=>Code:" + String.valueOf(code), URL);
				return null;
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		} finally {
			// Runs on every path, so the connection is released whether the request returned or
			// failed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return null;
	}

	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The connect timeout is 10 s; the dialog's maximum then comes from the response's
			// Content-Length, or is -1 when the server sends none.
			conn.setConnectTimeout(10000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// Always named Zombies.apk, so each download replaces the previous file.
			File file = new File(pd.getContext().getExternalFilesDir(null),
					UpdataPkgName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					// Progress is the running byte total, so after three full 1024-byte reads it
					// is 3072.
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		} else {
			// Returns null when external storage is not mounted; network and file errors propagate
			// to the caller instead.
			return null;
		}
	}

}
