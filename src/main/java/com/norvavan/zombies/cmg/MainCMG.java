/*
 * Wraps the CMGame billing SDK. onOrder looks up a pay code by fee and goods type, starts billing
 * and returns the order details at once. The SDK's later result is turned into an order-status map
 * and passed to the registered OrderCallBack. The order fields are static, so each onOrder call
 * overwrites the values that the next result report reads.
 */
package com.norvavan.zombies.cmg;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;

import com.norvavan.zombies.OrderCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CMG Game.
 */
public class MainCMG {

	private Context context;
	private PayCodeXML PayCodeObject;
	/**
	 * Static, and it must be set through SetCallback before any billing result arrives, because
	 * OrderResult calls it directly.
	 */
	private static OrderCallBack callBack;
	private static String TradeID = null;
	private static String MM_GOOD_PAYCODE;
	private static String MM_GOOD_TYPE;
	private static String MM_FEE;

	public MainCMG(Activity c) {
		context = c;
		GameInterface.initializeApp(c);
		PayCodeObject = PayCodeXML.getInstance(context
				.getApplicationContext());
	}

	private void OrderResult(String Code) {
		// A random UUID with its hyphens removed (32 hex characters) serves as both TradeID and
		// OrderID of the result, so it differs from the TradeID that onOrder returned.
		String mid = UUID.randomUUID().toString().replace("-", "");

		if (TextUtils.isEmpty(mid)) {
			mid = TradeID;
		}

		// GoodNumber is looked up in the pay-code table here, while onOrder always reports "1".
		String MM_GOOD_NUM = PayCodeObject.GetGoodNumber(MM_FEE, MM_GOOD_TYPE);
		Map<String, String> data = new HashMap<String, String>();
		data.put("TradeID", mid);
		data.put("PayCode", MM_GOOD_PAYCODE);
		data.put("OrderID", mid);
		data.put("Ordertype", "1");
		data.put("Fee", MM_FEE);
		data.put("OrderStatus", Code);
		data.put("GoodType", MM_GOOD_TYPE);
		data.put("GoodNumber", MM_GOOD_NUM);

		callBack.orderResult(data);
	}

	public static void exit(Context context) {
		GameInterface.exit(context);
	}

	public static int getGamePlayerAuthState() {
		return GameInterface.getGamePlayerAuthState();
	}

	public static boolean isMusicEnabled() {
		return GameInterface.isMusicEnabled();
	}

	public static void viewMoreGames(Context context) {
		GameInterface.viewMoreGames(context);
	}

	public void SetCallback(OrderCallBack callback) {
		callBack = callback;
	}

	public Map<String, String> onOrder(String Fee, String GoodType) {
		// OrderResult later reads the static fields set here, so the order must be recorded before
		// doBilling can call back.
		MainCMG.MM_GOOD_PAYCODE = PayCodeObject.GetPayCode(Fee, GoodType);
		MainCMG.MM_GOOD_TYPE = GoodType;
		MainCMG.MM_FEE = Fee;

		GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

			@Override
			public void onResult(int resultCode, String message, Object data) {
				// Codes 1 and 2 report "DELIVRD"; every other code reports "UNKNOW".
				switch (resultCode) {
				case 1:
				case 2:
					OrderResult("DELIVRD");
					break;
				default:
					OrderResult("UNKNOW");
					break;
				}

			}
		};

		MainCMG.TradeID = UUID.randomUUID().toString().replace("-", "");
		GameInterface.doBilling(context, true, true, MM_GOOD_PAYCODE, null,
				payCallback);// 调用付费代码

		Map<String, String> data = new HashMap<String, String>();
		data.put("TradeID", MainCMG.TradeID);
		data.put("PayCode", MM_GOOD_PAYCODE);
		data.put("GoodNumber", String.valueOf(1));
		data.put("Fee", MM_FEE);
		data.put("GoodType", MM_GOOD_TYPE);

		return data;
	}

}
