/*
 * Hosts the Unity game and bridges it to a data SDK and a carrier billing library. onCreate loads
 * identifiers through InitApp, builds the shared DataSDk and logs in. Unity then calls InitShop to
 * start a one-time version check and create the billing object, and calls OnOrder or OnOrders to
 * buy an item. The billing library reports back through orderResult, which records the charge and
 * sends the outcome to Unity. Most state is static so that the static Unity entry points can reach
 * it.
 */
package com.norvavan.zombies;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.norvavan.datasdk.DataSDk;
import com.norvavan.zombies.cmg.MainCMG;
import com.norvavan.zombies.vs.VSMain;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class MainActivity extends UnityPlayerActivity implements OrderCallBack {

	private Context context;
	private InitApp APP;
	private static String APPID;
	private static String APPKEY;
	private static String ChannelID;
	private static String ChannelKey;
	/**
	 * Static and set in onCreate; every order path calls it, so onCreate must run before any Unity
	 * call.
	 */
	private static DataSDk user;
	private String Operators;
	private static String UnityObject ;
	private static String UnityMethod;
	/**
	 * Target object, method and extra parameters from the latest order call, used by every later
	 * callback; a new order overwrites the values of one still pending.
	 */
	private static String UnityCallbackParams;
	private VSMain CheckVersion;
	/**
	 * Created once by InitShop and kept across activity instances; until then, order calls hit a
	 * null reference, and their catch turns that into only a close message to Unity.
	 */
	private static MainCMG MMIAP;

	public static void OnOrders(final String Fee,final String GoodType,String objectName,String methodName,String callbackParams){
		UnityObject = objectName;
		UnityMethod = methodName;
		UnityCallbackParams = callbackParams;
		// Billing runs on the UI thread, while the close message below is sent at once, before the
		// posted order runs.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				user.CheckNet();
				try {
					orderBegin(MMIAP.onOrder(Fee,GoodType));
				} catch (Exception e) {
					e.printStackTrace();
					UnityCallBackCloseOnOrding(GoodType);
					return;
				}
				UnityCallBackCloseOnOrding(GoodType);
			}
		});
		UnityCallBackCloseOnOrding(GoodType);
	}
	
	public static void UnityCallBack(String code,String data){
		// The message text is code&data&params; e.g. a GoodType of Gold with 5 items and params
		// slot1 gives Gold&5&slot1.
		UnityPlayer.UnitySendMessage(UnityObject, UnityMethod, code+"&"+data+"&"+UnityCallbackParams);
	}
	
	public static void UnityCallBackCloseOnOrding(String GoodType){
		UnityPlayer.UnitySendMessage(UnityObject, "AndroidCloseOnOrding", GoodType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Only offers the wireless settings screen; startup continues whatever the user picks.
		if(IsAirplaneModeOn(context)){
			setNetWork();
		}
		APP = new InitApp(context);
		APPID = APP.GetAppID();
		APPKEY = APP.GetAppKey();
		ChannelID = APP.GetChannelID();
		ChannelKey = APP.GetChannelKey();
		user = new DataSDk(context,APPID,APPKEY,ChannelID,ChannelKey);
		Operators = user.Operator;
		user.SetChargeType("CMCC_CMG");//移动独代
		// Passes a fixed channel value to the SDK, not the one InitApp reads from mmiap.xml.
		user.SetMMchannelID("0000000000");
		user.Login();
	}

	static boolean IsAirplaneModeOn(Context context) { 
	    return Settings.System.getInt(context.getContentResolver(),  
	        Settings.System.AIRPLANE_MODE_ON, 0) != 0; 
	}
	
	private void setNetWork(){
		new AlertDialog.Builder(context)
		.setTitle("当前网络未打开，是否打开网络？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		}).setNegativeButton("否", null).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press exits; repeated events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void ExitDialog(){
		// Calls the billing library's exit, then finishes at once without waiting for it.
		MainCMG.exit(context);
		onAppExit();
	}
	
	private void onAppExit(){
		user.LoginOut();
		super.finish();
		System.out.println("Zombie onAppExit");
	}
	
	
	public static void orderBegin(Map<String, String> map) {
		String tradeID = map.get("TradeID");
		String paycode = map.get("PayCode");
		String fee = map.get("Fee");
		String goodType = map.get("GoodType");
		String orderNumber = map.get("GoodNumber");
		// Stays 0 when GoodNumber is missing or not a number, since parseInt throws
		// NumberFormatException in both cases.
		int gameGoodNumber = 0;
		try {
			gameGoodNumber = Integer.parseInt(orderNumber);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		user.ChargeStart(tradeID, paycode, gameGoodNumber, fee,goodType);
	}
	
	// 移动IAP
	@Override
	public void orderResult(Map<String, String> map) {
		String TradeID = map.get("TradeID");
		String PayCode = map.get("PayCode");
		String OrderID = map.get("OrderID");
		String OrderType = map.get("Ordertype");
		String Fee = map.get("Fee");
		String OrderStatus = map.get("OrderStatus");
		String GoodType = map.get("GoodType");
		String GoodNumber = map.get("GoodNumber");
		user.ChargeStatus(TradeID, PayCode, OrderID, OrderType, OrderStatus, Fee,GoodType);
		// Unity gets the item count only for a DELIVRD status with both TradeID and OrderID
		// present; every other result reports 0.
		if ("DELIVRD".equals(OrderStatus)) {
			if ((TradeID != null) && (OrderID != null)) {
				UnityCallBack(GoodType,GoodNumber);
				return;
			}
		}
		UnityCallBack(GoodType,"0");
	}
	
	public  void OnOrder(final String Fee,final String GoodType,String objectName,String methodName,String callbackParams){
		UnityObject = objectName;
		UnityMethod = methodName;
		UnityCallbackParams = callbackParams;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				user.CheckNet();
				try {
					// Unlike OnOrders, this points the billing callback at this activity before
					// ordering.
					MMIAP.SetCallback(MainActivity.this);
					orderBegin(MMIAP.onOrder(Fee,GoodType));
				} catch (Exception e) {
					e.printStackTrace();
					UnityCallBackCloseOnOrding(GoodType);
					return;
				}
				UnityCallBackCloseOnOrding(GoodType);
			}
		});
		UnityCallBackCloseOnOrding(GoodType);
	}
	
	
	
	public  void DebugOnOrder(String Fee,String GoodType){
		user.CheckNet();
		// Orders synchronously on the calling thread and only for the CMCC operator, and sends no
		// close message to Unity.
		if("CMCC".equals(Operators)){
			try {
				MMIAP.SetCallback(this);
				orderBegin(MMIAP.onOrder(Fee,GoodType));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}else{
			return;
		}
	}
	
	public void InitShop(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The version check starts at most once per activity, and only when the SDK
				// reports a network type.
				if(CheckVersion==null){
					if(!TextUtils.isEmpty(user.NetType)){
						CheckVersion = new VSMain(context,user.UserID);
						CheckVersion.CheckVersionTask();
					}
				}
				if(MMIAP==null){
					MMIAP = new MainCMG(MainActivity.this);
				}
				// Re-pointed on every call so that results reach the current activity.
				MMIAP.SetCallback(MainActivity.this);
			}
		});
	}

	public  void OnExit(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				ExitDialog();
			}
		});
	}
	
	public void showDialog(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setIcon(context.getResources().getDrawable(R.drawable.icon));
		// A null message is shown as Undefined error.
		if (message == null) {
			message = "Undefined error";
		}
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Zombie onDestroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("Zombie onRestart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("Zombie onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("Zombie resume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("Zombie onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("Zombie onStop");
	}


	public void WebView(String Url){
		// Url is ignored.
		MainCMG.viewMoreGames(context);
	}

}
