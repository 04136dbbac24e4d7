/*
 * Loads purchase item entries from the app's `default_paycode` XML resource into a map at
 * construction, keyed by fee and goods type joined with "&". Each `item` element becomes an inner
 * map of its fee, code, price, goodtype, number and describe attributes. The getters rebuild the
 * same key from their two arguments and return one attribute, or an empty string when no entry
 * matches. The `key` constructor argument is only logged.
 */
package com.norvavan.datasdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PayCodeXML {

	private Context context;
	/**
	 * Example key: fee "600" with goodtype "1" gives "600&1". A later item with the same pair
	 * replaces the earlier one.
	 */
	private Map<String, Map<String, String>> PayCode;

	public PayCodeXML(Context mContext, String key) {
		this.context = mContext;
		try {
			InitPayCodeMap(key);
		} catch (IOException e) {
			Log.e("InitPayCodeMap", e.toString());
		}
		Log.i("PayCodeXML", "start ..........");
	}

	private void InitPayCodeMap(String key) throws IOException {

		// A missing `default_paycode` resource makes getXml throw Resources.NotFoundException,
		// which is not caught here or in the constructor.
		XmlResourceParser xrp = context.getResources().getXml(
				context.getResources().getIdentifier("default_paycode", "xml",
						context.getPackageName()));

		Log.i("InitPayCodeMap", key);

		PayCode = new HashMap<String, Map<String, String>>();

		try {
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {

				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					String ItemName = xrp.getName();
					Log.i("InitPayCodeMap", ItemName);

					if (ItemName.equals("item")) {
												
						Map<String, String> m = new HashMap<String, String>();
						
						// An absent attribute gives null; a null fee or goodtype turns into the
						// text "null" in the key below.
						String fee = xrp.getAttributeValue(null, "fee");
						String goodtype = xrp.getAttributeValue(null, "goodtype");
						m.put("fee", fee);
						
						String code = xrp.getAttributeValue(null, "code");
						m.put("code", code);
						
						String price = xrp.getAttributeValue(null, "price");
						m.put("price", price);
						
						m.put("goodtype", goodtype);
						
						String number = xrp.getAttributeValue(null, "number");
						m.put("number", number);
						
						String text = xrp.getAttributeValue(null, "describe");
						m.put("describe", text);
						
						PayCode.put(fee+"&"+goodtype, m);
						
					}
				}
				xrp.next();
			}

		} catch (XmlPullParserException e) {
			// Items parsed before the error stay in the map.
			Log.e("InitPayCodeMap", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("InitPayCodeMap", e.toString());
			e.printStackTrace();
		}
		xrp.close();
	}

	public String GetPayCode(String fee, String goodType) {
		String code =  "";
		try{
			// With no matching entry, m is null and m.get throws a NullPointerException, which is
			// caught so the empty string is returned. A matching entry without a `code` attribute
			// returns null instead.
			Map<String, String> m = PayCode.get(fee+"&"+goodType);
			// Logs the whole map on every lookup.
			Log.i("GetPayCode", PayCode.toString());
			code = m.get("code");
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e("GetPayCode", e.toString());
		}
		return code;
	}
	
	public String GetPrice(String fee, String goodType) {
		String price =  "";
		try{
			// The same pattern as GetPayCode: a missing entry gives "", a missing attribute gives
			// null.
			price = PayCode.get(fee+"&"+goodType).get("price");
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e("price", e.toString());
		}
		return price;
	}
	
	public String GetGoodType(String fee, String goodType) {
		String gt =  "";
		try{
			gt = PayCode.get(fee+"&"+goodType).get("goodtype");
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e("goodtype", e.toString());
		}
		return gt;
	}
	
	public String GetDescribe(String fee, String goodType){
		String de =  "";
		try{
			de = PayCode.get(fee+"&"+goodType).get("describe");
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e("describe", e.toString());
		}
		return de;
	}
	
	public String GetGoodNumber(String fee, String goodType){
		String num =  "";
		try{
			num = PayCode.get(fee+"&"+goodType).get("number");
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e("GetGoodNumber", e.toString());
		}
		return num;
	}

}
