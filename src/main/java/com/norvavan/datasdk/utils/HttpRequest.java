/*
 * Sends HTTP requests with HttpURLConnection. PostSync posts a UTF-8 body on the caller's thread
 * and returns the response lines joined together. Get, Post and PostThread each start a new
 * thread, return at once and only log the status. Post and PostThread make up to three attempts,
 * stop at the first 200 and pause 500 ms after any other status; they differ only in log text and
 * sleep call. The class holds no state.
 */
package com.norvavan.datasdk.utils;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network module. Get, Post and PostThread run on a new thread and do not
 * wait for the result; PostSync waits and returns the response body.
 */

public class HttpRequest {
	private static final String Tag = "HttpRequest";

	public HttpRequest() {
		Log.i(Tag, "HttpRequest Init success....");
	}

	/**
	 * 同步请求服务器
	 * 
	 * @param urlstr
	 * @param PostData
	 * @return response body
	 */
	public static String PostSync(final String urlstr, final String PostData) {
		// Stays empty if anything fails, so callers get "" both for an error and for an empty
		// body; null is never returned.
		String code = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST"); // POST方法
			conn.setRequestProperty("Content-Type", "text/html"); // 请求输入格式
			conn.setRequestProperty("Cache-Control", "no-cache"); // 设置请求头
			conn.setRequestProperty("Charsert", "UTF-8");
			// Only a connect timeout is set here; no read timeout is set.
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.connect();

			OutputStream outputStream = conn.getOutputStream();
			byte[] byte_data = PostData.getBytes("UTF-8");
			outputStream.write(byte_data, 0, byte_data.length);
			// getResponseCode sends the written body and waits for the reply status.
			int status = conn.getResponseCode();

			// getInputStream throws for error statuses such as 404 or 500, so those cases end in
			// the catch block and return "".
			InputStreamReader inputReader = new InputStreamReader(
					conn.getInputStream());
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				// readLine drops line terminators, so a body "a\nb" is returned as "ab".
				code += line;
			}
			inputReader.close();
			Log.i("PostSync Post=>Code:" + status, urlstr);
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			Log.e("HttpRequest PostSync Error:" + e.toString(), urlstr);
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return code;
	}

	/**
	 * Removes the CR and LF that Base64.DEFAULT inserts: 100 bytes become one 136-character line
	 * instead of a wrapped 76-character first line.
	 */
	public String EncodeData(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("\r", "")
				.replaceAll("\n", "");
	}

	/***
	 * urlstr=“http://www.baidu.com?id=1”;
	 * 
	 * @param urlstr
	 */
	public void Get(final String urlstr) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(urlstr);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Cache-Control", "no-cache");
					conn.setRequestProperty("Charsert", "UTF-8");
					conn.setConnectTimeout(10000);
					// getResponseCode performs the request; the body is never read.
					int status = conn.getResponseCode();
					conn.disconnect();
					Log.i("HttpRequest Get=>Code:" + status, urlstr);
				} catch (Exception e) {
					Log.e("HttpRequest Get Error:" + e.toString(), urlstr);
				}
			}
		}).start();
	}

	/**
	 * Post Request
	 * 
	 * @param urlstr
	 * @param PostData
	 */
	public void Post(final String urlstr, final String PostData) {
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(urlstr);
					// Max counts attempts: replies of 500, 500, 200 stop after the third, while
					// three non-200 replies end the loop with only their statuses logged.
					int Max = 3;
					while (Max > 0) {
						Max--;
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST"); // POST方法
						conn.setRequestProperty("Content-Type", "text/html"); // 请求输入格式
						conn.setRequestProperty("Cache-Control", "no-cache"); // 设置请求头
						conn.setRequestProperty("Charsert", "UTF-8");
						conn.setConnectTimeout(10000);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.connect();

						OutputStream outputStream = conn.getOutputStream();
						byte[] byte_data = PostData.getBytes("UTF-8");
						outputStream.write(byte_data, 0, byte_data.length);
						// Exceptions such as an unreachable host leave the whole loop through the
						// outer catch, so only non-200 statuses are retried.
						int status = conn.getResponseCode();

						outputStream.flush();
						outputStream.close();
						conn.disconnect();
						if (status == 200) {
							Log.i("HttpRequest Post=>Code:"
									+ String.valueOf(status), urlstr);
							break;
						} else {
							Log.i("HttpRequest Post=>Code:"
									+ String.valueOf(status), urlstr);
							// SystemClock.sleep ignores interrupts; the pause also runs after the
							// third failed attempt, just before the loop ends.
							SystemClock.sleep(500);
						}
					}
				} catch (Exception e) {
					Log.e("HttpRequest Post Error:" + e.toString(), urlstr);
				}
			}
		}).start();
	}

	/***
	 * 新开一个线程
	 * 
	 * @param urlstr
	 * @param PostData
	 */

	public void PostThread(final String urlstr, final String PostData) {
		// Same three-attempt loop as Post, with different log text and Thread.sleep for the pause.
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(urlstr);
					int Max = 3;
					while (Max > 0) {
						Max--;
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("POST"); // POST方法
						conn.setRequestProperty("Content-Type", "text/html"); // 请求输入格式
						conn.setRequestProperty("Cache-Control", "no-cache"); // 设置请求头
						conn.setRequestProperty("Charsert", "UTF-8");
						conn.setConnectTimeout(10000);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.connect();

						OutputStream outputStream = conn.getOutputStream();
						byte[] byte_data = PostData.getBytes("UTF-8");
						outputStream.write(byte_data, 0, byte_data.length);
						int status = conn.getResponseCode();

						outputStream.flush();
						outputStream.close();
						conn.disconnect();
						if (status == 200) {
							Log.i("Request Post=>Code:"
									+ String.valueOf(status), urlstr);
							break;
						} else {
							Log.i("Request Post=>Code:"
									+ String.valueOf(status), urlstr);
							try {
								// An interrupt is logged and the loop goes on to its next attempt
								// rather than stopping.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								Log.e("Error", e.toString());
							}
						}
					}
				} catch (Exception e) {
					Log.e("HttpRequest Post Error:" + e.toString(), urlstr);
				}
			}
		}).start();
	}
}
