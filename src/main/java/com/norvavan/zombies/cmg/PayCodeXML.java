/*
 * Loads the R.xml.mmpaycode resource once into a process-wide table of item attributes keyed by
 * "fee&goodtype", and answers lookups for pay code, goods number, goods type and price from it.
 * getInstance builds the singleton on its first call, and every getter reads the map that
 * InitPayCodeMap filled.
 */
package com.norvavan.zombies.cmg;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.norvavan.zombies.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * CMG Game.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PayCodeXML {

	private static PayCodeXML Self = null;
	private Context context;
	/**
	 * The key is fee + "&" + goodtype, so fee "600" with goodtype "2" gives "600&2"; each value
	 * holds the item's fee, code, price, goodtype and number attributes.
	 */
	private Map<String, Map<String, String>> PayCode;

	private void InitPayCodeMap() throws IOException {
		XmlResourceParser parser = context.getResources().getXml(
				R.xml.mmpaycode);

		PayCode = new HashMap<String, Map<String, String>>();
		try {
			// Walks every pull-parser event, and only START_TAG events named "item" add entries; a
			// parse error ends the loop and keeps the items read so far.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagname = parser.getName();
					Log.i("InitPayCodeMap", tagname);
					if (tagname.equals("item")) {
						Map<String, String> data = new HashMap<String, String>();

						String fee = parser.getAttributeValue(null, "fee");
						String goodtype = parser.getAttributeValue(null,
								"goodtype");
						data.put("fee", fee);
						data.put("code", parser.getAttributeValue(null, "code"));
						data.put("price", parser.getAttributeValue(null,
								"price"));
						data.put("goodtype", goodtype);
						data.put("number",
								parser.getAttributeValue(null, "number"));

						// A later item with the same fee and goodtype replaces the earlier one,
						// and a missing attribute becomes the text "null" inside the key.
						PayCode.put(fee + "&" + goodtype, data);
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e("InitPayCodeMap", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("InitPayCodeMap", e.toString());
			e.printStackTrace();
		}
		parser.close();
	}

	public static PayCodeXML getInstance(Context context) {
		if (Self == null) {
			Self = new PayCodeXML();
			// Only the first caller's context is kept; later calls return the same instance and
			// ignore their argument.
			Self.context = context;
			try {
				Self.InitPayCodeMap();
			} catch (IOException e) {
				Log.e("InitPayCodeMap", e.toString());
			}
			Log.i("PayCodeXML", "start ..........");
		}
		return Self;
	}

	public String GetGoodNumber(String Fee, String GoodType) {
		String Number = "";
		try {
			// An unknown key gives a null map, and the resulting NullPointerException is caught,
			// so the method returns "".
			Map<String, String> data = PayCode.get(Fee + "&" + GoodType);
			Number = data.get("number");
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e("GetGoodNumber", e.toString());
		}

		return Number;
	}

	public String GetGoodType(String Fee, String GoodType) {
		// An unknown fee/type pair lets the NullPointerException reach the caller, and GetPrice
		// behaves the same way.
		Map<String, String> data = PayCode.get(Fee + "&" + GoodType);
		return data.get("goodtype");
	}

	public String GetPayCode(String Fee, String GoodType) {
		String Code = "";
		try {
			Map<String, String> data = PayCode.get(Fee + "&" + GoodType);
			Log.i("GetPayCode", PayCode.toString());
			Code = data.get("code");
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e("GetPayCode", e.toString());
		}

		return Code;
	}

	public String GetPrice(String Fee, String GoodType) {
		Map<String, String> data = PayCode.get(Fee + "&" + GoodType);
		return data.get("price");
	}
}
