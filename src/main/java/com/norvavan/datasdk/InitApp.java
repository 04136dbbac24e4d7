/*
 * Loads name/value settings from the app's `appinfo` XML resource into a static map when an
 * instance is constructed, and most getters look entries up in that map by fixed names. Each
 * `info` element supplies its `name` attribute as key and its text as value. The channel getter
 * works differently: on every call it reads `mmiap.xml` through the class loader and takes the
 * text of a `channel` element from it.
 */
package com.norvavan.datasdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class InitApp {

	private Context context;
	/**
	 * Shared by every instance; each construction replaces it with a new map, so all instances
	 * read whatever the latest construction loaded.
	 */
	private static Map<String, String> Infor;
	private static final String TAG = "InitApp";
	private static final String CHANNEL_FILE = "mmiap.xml";

	public InitApp(Context mContext) {
		this.context = mContext;

		try {
			InitAppByXML();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	private void InitAppByXML() throws IOException {

		// When no `appinfo` XML resource exists, getIdentifier yields 0 and getXml throws
		// Resources.NotFoundException, which the constructor's IOException handler does not catch.
		XmlResourceParser xrp = context.getResources().getXml(context.getResources().getIdentifier("appinfo", "xml", context.getPackageName()));
		Infor = new HashMap<String, String>();

		try {
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {

				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					if (xrp.getName().equals("info")) {
						String key = xrp.getAttributeValue(null, "name");
						// nextText leaves the parser on the element's end tag, and the next()
						// below steps past it. A repeated name overwrites the earlier value, and a
						// missing `name` attribute stores the value under a null key, which
						// HashMap accepts.
						String value = xrp.nextText();

						Infor.put(key, value);
					}
				}
				xrp.next();
			}

		} catch (XmlPullParserException e) {
			// A parse error ends the loop but keeps the entries read so far; the parser is still
			// closed below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xrp.close();
	}
	private static String LoadChannelID(Context context) {
		// Returned unchanged when the file cannot be read or holds no `channel` element.
		String channelidString = "0000000000";
		// The file is looked up on the classpath through the context class's loader, not among
		// Android resources.
		String xmCotent = getResFileContent(CHANNEL_FILE, context);
		if (xmCotent == null) {
			return channelidString;
		}
		try {

			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			byte[] xmlByteBytes = xmCotent.getBytes();
			InputStream inputStream = new ByteArrayInputStream(xmlByteBytes);
			xmlPullParser.setInput(inputStream, "utf-8");

			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_TAG:

					String nodeStart = xmlPullParser.getName();
					// If several `channel` elements appear, the text of the last one wins.
					if ("channel".equals(nodeStart)) {
						channelidString = xmlPullParser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		// On a parse error, returns the text of the last `channel` element read before the error,
		// or the default.
		return channelidString;
	}

	private static String getResFileContent(String resFileName, Context context) {
		String resFileContent = null;
		InputStream resFileStream = null;
		ClassLoader loader = context.getClass().getClassLoader();
		resFileStream = loader.getResourceAsStream(resFileName);
		if (null != resFileStream) {
			try {

				BufferedReader xmlRead = new BufferedReader(
						new InputStreamReader(resFileStream));
				StringBuilder resFileCotentBuEntry = new StringBuilder();
				while (xmlRead.ready()) {
					String lineStr = xmlRead.readLine();
					// readLine drops line terminators, so lines are joined directly; for example
					// `<a>` and `<b>` on two lines become `<a><b>`.
					resFileCotentBuEntry.append(lineStr);
				}
				xmlRead.close();
				resFileContent = resFileCotentBuEntry.toString();
			} catch (IOException e) {
				// a read failure yields null content
			}
		}
		// Null when the resource is absent or reading throws.
		return resFileContent;
	}

	public String GetAppID() {
		return Infor.get("AppID");
	}

	public String GetAppKey() {
		return Infor.get("AppKey");
	}

	public String Get_MM_AppID() {
		return Infor.get("MM_AppID");
	}

	public String Get_MM_AppKey() {
		return Infor.get("MM_AppKey");
	}

	/**
	 * Returns null for any name that no `info` element supplied.
	 */
	public String getValueByKey(String key) {
		return Infor.get(key);
	}

	public String GetChannelID() {
		return Infor.get("ChannelID");
	}

	public String GetChannelKey() {
		return Infor.get("ChannelKey");
	}

	/**
	 * Unlike the other getters, re-reads and re-parses the channel file on each call.
	 */
	public String Get_MM_ChannelID() {
		return LoadChannelID(context);
	}

	public String Get_WO_AppID() {
		return Infor.get("WO_AppID");
	}

}
