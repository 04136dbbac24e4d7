/*
 * Loads app and carrier identifiers for the game. The constructor parses the bundled XML resource
 * appinfo into a static name-to-text map, which most getters read. A getter returns null for an
 * absent name, and each new instance replaces the map. The mobile channel id is instead read from
 * mmiap.xml on the class path at each call.
 */
package com.norvavan.zombies;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.TextUtils;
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

	private static final String TAG = "InitApp";
	private static final String CHANNEL_FILE = "mmiap.xml";
	/**
	 * Static, so every instance reads the map built by the most recent construction.
	 */
	private static Map<String, String> Infor;
	private Context context;

	public InitApp(Context context) {
		this.context = context;
		try {
			InitAppByXML();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 从 mmiap.xml 中读取 channel 节点的渠道号
	 * 
	 * @param context
	 *            上下文
	 * @return 渠道号，读取失败时为默认值
	 */
	private static String LoadChannelID(Context context) {
		// Default returned when the file is absent or empty, or has no channel element.
		String result = "0000000000";
		String content = getResFileContent(CHANNEL_FILE, context);
		if (TextUtils.isEmpty(content)) {
			result = "0000000000";
		} else {

			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser xmlPullParser = factory.newPullParser();
				ByteArrayInputStream bis = new ByteArrayInputStream(
						content.getBytes());
				// 设置输入流 并指明编码方式
				xmlPullParser.setInput(bis, "utf-8");
				int eventType = xmlPullParser.getEventType();
				// Keeps scanning to the end, so with several channel elements the last one wins; a
				// parse error keeps whatever value was found before it.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String xmlNodeName = xmlPullParser.getName();
						if ("channel".equals(xmlNodeName)) {
							result = xmlPullParser.nextText();
						}
					}
					eventType = xmlPullParser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 读取类路径下资源文件的文本内容
	 * 
	 * @param fileName
	 *            资源文件名
	 * @return 文件内容，找不到或读取出错时为 null
	 */
	private static String getResFileContent(String fileName, Context context) {
		String result = null;
		// Looked up through the class loader of the context's class, so the file must sit on the
		// class path, not among Android resources.
		InputStream is = context.getClass().getClassLoader()
				.getResourceAsStream(fileName);
		if (null != is) {
			StringBuilder sb = new StringBuilder();
			BufferedReader buffereader = new BufferedReader(
					new InputStreamReader(is));
			try {
				// readLine drops line endings, so lines are joined with no separator; an
				// IOException leaves the result null.
				while (buffereader.ready()) {
					sb.append(buffereader.readLine());
				}
				buffereader.close();
				result = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void InitAppByXML() throws IOException {
		XmlResourceParser xpp = context.getResources().getXml(R.xml.appinfo);
		Infor = new HashMap<String, String>();
		try {
			// Each <info name="X">text</info> becomes Infor[X]=text, and a repeated name keeps the
			// later text; nextText leaves the parser on the end tag, which next() then moves past.
			while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if ((xpp.getEventType() == XmlResourceParser.START_TAG)
						&& (xpp.getName().equals("info"))) {
					String name = xpp.getAttributeValue(null, "name");
					String text = xpp.nextText();
					Infor.put(name, text);
				}
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		xpp.close();
	}

	public String getValueByKey(String key) {
		return Infor.get(key);
	}
	
	// 应用基本信息Get
	
	public String GetAppID() {
		return Infor.get("AppID");
	}
	
	public String GetAppKey() {
		return Infor.get("AppKey");
	}
	
	public String GetChannelID() {
		return Infor.get("ChannelID");
	}
	
	public String GetChannelKey() {
		return Infor.get("ChannelKey");
	}
	
	// 移动基本信息Get
	
	public String Get_MM_AppID() {
		return Infor.get("MM_AppID");
	}
	
	public String Get_MM_AppKey() {
		return Infor.get("MM_AppKey");
	}
	
	public String Get_MM_ChannelID() {
		// Unlike the other getters, this rereads and parses mmiap.xml on every call.
		return LoadChannelID(context);
	}
	
	// 联通基本信息Get
	public String Get_WO_AppID() {
		return Infor.get("WO_AppID");
	}
	
}
