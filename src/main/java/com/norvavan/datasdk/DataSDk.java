/*
 * Collects device, SIM, network and package details when constructed, derives a channel check key,
 * a user ID and a session link ID from them, then reports login, logout and charge events to a
 * remote endpoint. Each report is an ampersand-joined key=value string, encoded with EncodeDES and
 * posted through HttpRequest when a network type was found. Otherwise it is appended to a request
 * log as "endpoint<====>payload". The constructor replays and deletes that log when a network is
 * present, so reports queued offline go out on a later start. The IsLogin and PostSyn flags let
 * charge calls trigger an implicit, synchronous login first.
 */
package com.norvavan.datasdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvavan.datasdk.notice.Push;
import com.norvavan.datasdk.utils.EncodeDES;
import com.norvavan.datasdk.utils.ExternalStorage;
import com.norvavan.datasdk.utils.HttpRequest;
import com.norvavan.datasdk.vs.UpVersion;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataSDk {
	
	public static final int DATA_SDK_VSEION_CODE = 1;
	
	public static final String DATA_SDK_VSEION_NAME = "1.0";

	
	private static final String BaseUrl="http://g.gamesite.example/interface/user/";
	private static final String Md5Key="YOUR_MD5_KEY";
	private static final String Os="Android";
	private static final String RequestLog="RequestLog.txt";
	private Context context;
	
	public String IMSI;//国际移动用户识别码
	public String IMEI;//手机序列号

	public String NetType;//网络连接类型
	public String Mobile;//phone
	public String Operator;//CMCC 中国移动 UNICOM 中国联通 CT 中国电信

	public  String PkgName;//包名
	public  String PkgVersion;//1.0
	private int PkgVersionCode;//1
	
	public  String AppID;//平台申请应用分配的appid
	public  String AppKey;//平台申请应用分配的appkey
	
	public  String ChannelID;//渠道ID
	public  String ChannelKey;//流量联盟分配的MD5密钥

	public String MMChannelID;//MM渠道ID 默认空
	public String EncryptKey;//渠道用户校验
	public String UserID;//用户唯一ID
	public String LinkID;//当前操作ID
	
	public String ChargeType;//渠道计费类型
	
	public String DeviceName;//手机型号
	public String VersionSDk;//系统SDK
	public String VersionBuild;//系统固件版本
	
	private boolean IsLogin=false;//是否登录
	private String LoginTime;//登录时间
	
	private  EncodeDES DES;
	private  HttpRequest Request;
	
	private boolean PostSyn=false;//是否同步
	private CTelephoneInfo telephonyInfo;
	
	private UpVersion Update;
	
	/**
	 * The order of steps matters: each derived value below reads fields assigned earlier in this
	 * constructor.
	 */
	public DataSDk(Context cxt,String appid,String appkey,String channelid,String channelkey)
	{
		context=cxt;
		
		AppID=appid;
		AppKey=appkey;
		
		GetPkg();
		
		ChannelID=channelid;
		ChannelKey=channelkey;

		telephonyInfo = CTelephoneInfo.getInstance(context);  
		telephonyInfo.setCTelephoneInfo();
		IMSI=telephonyInfo.getIMSI();
		
		IMEI=getImei(context);
		Operator=GetOperators(IMSI);
		
		ChargeType="Null";

		DeviceName=android.os.Build.MODEL;
		Log.i("****model",DeviceName);
		VersionSDk=android.os.Build.VERSION.SDK;
		Log.i("*****sdk",VersionSDk);
		VersionBuild=android.os.Build.VERSION.RELEASE;
		Log.i("*****build",VersionBuild);
		Mobile="";
		// OnEncryt reads ChannelKey and ChannelID, so it must run after they are assigned above.
		OnEncryt();

		// The user ID depends on IMSI, IMEI and AppKey, and the link ID on IMSI, so both follow
		// the telephony reads. A null IMSI or IMEI is concatenated as the text "null".
		CreatUserID();
		CreatLinkID();
		Push.SetPreferencesKey(context, UserID);
		// CheckNet sets NetType, which ReadRequestLog tests. Request is created before the replay
		// because ReadRequestLog posts through it.
		CheckNet();

		Request=new HttpRequest();
		DES=new EncodeDES();
		
		// LoginTime is fixed here, so Login reports construction time rather than the time Login
		// is called.
		LoginTime=GetNowTime();
		Log.i("User", "User Init success....");
		ReadRequestLog();
	}
	

	/**
	 * EncryptKey is the lowercase MD5 hex of ChannelKey + Md5Key + ChannelID. If hashing throws,
	 * it stays the empty string.
	 */
	private void OnEncryt()
	{
		String signature=ChannelKey+Md5Key+ChannelID;
		String res = "";
		try 
		{
			res=Md5(signature.getBytes());
		} 
		catch (Exception e) 
		{
			Log.e("OnEncryt",e.toString());
		}
		EncryptKey=res;
	}
	
	/**
	 * UserID is a 32-character MD5 hex of the IMSI and IMEI joined with Md5Key and followed by
	 * AppKey. It is stable across runs on the same device and SIM, and empty if hashing throws.
	 */
	private void CreatUserID()
	{
		String signature=IMSI+Md5Key+IMEI+Md5Key+AppKey;
		String res="";
		try 
		{
			res=Md5(signature.getBytes());
		} 
		catch (Exception e) 
		{
			Log.e("CreatUserID",e.toString());
		}
		UserID=res;
	}
	
	/**
	 * The link ID is the current millisecond count with the IMSI appended, e.g. time 1234 and IMSI
	 * "X" give "1234X". It is created once per instance and shared by every report.
	 */
	private void CreatLinkID()
	{
		LinkID=String.valueOf(System.currentTimeMillis());
		LinkID+=IMSI;
	}

	
	private String GetNowTime()
	{

		// Formats the current time in the default time zone, with seconds precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	
    /**
     * The operator is chosen by IMSI prefix, e.g. "46001..." gives "UNICOM". A null or empty IMSI
     * returns "", and an unmatched prefix returns null, which Login sends as "null".
     */
    private static String GetOperators(String IMSI)
    {
    	String res="";
    	try{
        if (!TextUtils.isEmpty(IMSI)) {
            if (IMSI.startsWith("46000")||IMSI.startsWith("46002")||IMSI.startsWith("46007")) {
            	res="CMCC";//移动
            } else if (IMSI.startsWith("46001")) {
            	res="UNICOM";//联通
            } else if (IMSI.startsWith("46003")) {
            	res="CT";//电信
            } else {
            	res=null;
            }
        } 
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
        return res;
    }
	
	/**
	 * If the package lookup fails, PkgName and PkgVersion stay null and PkgVersionCode stays 0.
	 */
	public void GetPkg()
	{
		try{
			PackageInfo manager=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			PkgName=manager.packageName;
			PkgVersion=manager.versionName;
			PkgVersionCode=manager.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i("GetPkg",e.toString());
		}
	}
	
	

	
	/**
	 * A single digest is shared by every Md5 call. If MD5 is unavailable it stays null, so Md5
	 * throws NullPointerException, which the callers catch.
	 */
	protected static MessageDigest messagedigest = null;
	static
	{
		String name="MD5";
		try
		{
			messagedigest = MessageDigest.getInstance(name);
		} 
		catch (NoSuchAlgorithmException ex)
		{
			Log.e("Md5",ex.toString());
		}
	}
	
	/**
	 * digest() returns the hash of the bytes passed to update and resets the digest, so each call
	 * starts fresh. The result is always 32 lowercase hex characters.
	 */
	public static String Md5(byte[] bytes)
	{
		messagedigest.update(bytes);
		return bufferToHex(messagedigest.digest());
	}
	
	protected static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
		'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * The byte is promoted to int before masking, so negative bytes still map correctly. For 0xA7
	 * (-89), (0xFFFFFFA7 & 0xf0) >> 4 is 10, giving 'a', and 0xA7 & 0xf is 7, giving "a7".
	 */
	private static void appendHexPair(byte bt, StringBuffer sb)
	{
		char c0 = hexDigits[(bt & 0xf0) >> 4];// 取字节中高4位的数字转换
		char c1 = hexDigits[bt & 0xf];// 取字节中低4位的数字转换

		sb.append(c0);
		sb.append(c1);
	}
	
	private static String bufferToHex(byte[] bytes)
	{
		return bufferToHex(bytes, 0, bytes.length);
	}

	/**
	 * m is the start index and n the count, so k is the exclusive end. The buffer is sized for two
	 * characters per byte.
	 */
	private static String bufferToHex(byte[] bytes, int m, int n)
	{
		StringBuffer sb = new StringBuffer(2 * n);
		int k = m + n;

		for (int l = m; l < k; l++)
		{
			appendHexPair(bytes[l], sb);
		}
		return sb.toString();
	}
		
    private static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Can return null, e.g. on devices without telephony, and that null then flows into UserID
        // and the reports.
        return tm.getDeviceId();
    }

	
    /**
     * NetType is the sole online test used by every report method. It stays stale until CheckNet
     * is called again, which only the charge methods and the constructor do.
     */
    public  void CheckNet()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取代表联网状态的NetWorkInfo对象
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
        {
        	NetType=null;
        	Log.i("!!!CheckNet","无网络连接");
        }
        else 
        {
        	NetType=networkInfo.getTypeName();
        	Log.i("!!!CheckNet","网络连接类型为"+networkInfo.getTypeName());
        }
    }
  
    /**
     * Posts synchronously only when a charge method set PostSyn just before the call. Otherwise it
     * posts on a background thread. IsLogin becomes true as soon as the request is dispatched, and
     * stays false when the report is queued offline.
     */
    public void Login()
	{
		
		
		String Data="";
		try{
			Data="AppID="+AppID+"&";
			Data+="AppKey="+AppKey+"&";			
			Data+="PkgName="+PkgName+"&";
			Data+="PkgVersion="+PkgVersion+"&";
			Data+="PkgVersionCode="+PkgVersionCode+"&";
			Data+="ChargeType="+ChargeType+"&";
			Data+="NetType="+NetType+"&";
			Data+="Operator="+Operator+"&";
			Data+="Os="+Os+"&";
			Data+="ChannelID="+ChannelID+"&";
			Data+="MMChannelID="+MMChannelID+"&";
			Data+="EncryptKey="+EncryptKey+"&";
			Data+="UserID="+UserID+"&";
			Data+="IMSI="+IMSI+"&";
			Data+="IMEI="+IMEI+"&";
			Data+="DeviceName="+DeviceName+"&";
			Data+="VersionSDk="+VersionSDk+"&";
			Data+="VersionBuild="+VersionBuild+"&";
			Data+="Mobile="+Mobile+"&";
			Data+="LinkID="+LinkID+"&";
			Data+="LoginTime="+LoginTime;
		}
		catch (Exception e) {
			Log.e("UserLogin", e.toString());
		}

		String PostData=DES.Encode(Data.getBytes());

		if (NetType!=null)
		{
			if (PostSyn)
				HttpRequest.PostSync(BaseUrl+"login", PostData);
			else
				Request.PostThread(BaseUrl+"login", PostData);
			IsLogin=true;
		}
		else
		{
			WritRequest("login<====>"+PostData);
		}
		// Resetting here makes synchronous mode last for exactly one call, which ChargeStart and
		// ChargeStatus rely on.
		PostSyn=false;
	}
	
	/**
	 * Always posted asynchronously and never sets or clears IsLogin, so a later charge call does
	 * not log in again.
	 */
	public void LoginOut()
	{
		Log.i("LoginOut", "------start---0--");
		String Data="";
		try{
			Data="AppID="+AppID+"&";
			Data+="AppKey="+AppKey+"&";
			Data+="ChannelID="+ChannelID+"&";
			Data+="MMChannelID="+MMChannelID+"&";
			Data+="PkgName="+PkgName+"&";
			Data+="PkgVersionCode="+PkgVersionCode+"&";
			Data+="EncryptKey="+EncryptKey+"&";
			Data+="UserID="+UserID+"&";
			Data+="LinkID="+LinkID+"&";
			Data+="LoginOutTime="+GetNowTime();
		}
		catch (Exception e) {
			Log.e("UserLogin", e.toString());
		}

		String PostData=DES.Encode(Data.getBytes());

		if (NetType!=null)
		{
			Log.i("LoginOut", BaseUrl+"loginout");
			Request.PostThread(BaseUrl+"loginout", PostData);
		}
		else
		{
			WritRequest("loginout<====>"+PostData);
		}
	}
	
	public String GetTradeID()
	{
			// Two calls in the same millisecond return the same ID.
			return String.valueOf(System.currentTimeMillis());
	}

	public void SetChargeType(String type)
	{
		ChargeType=type;
	}
	
	public void SetMMchannelID(String id)
	{
		MMChannelID=id;
	}
	
	/**
	 * NetType is refreshed first. If the instance is not yet logged in, PostSyn is set so Login
	 * posts synchronously. Login then clears PostSyn, so chargestart itself goes through
	 * Request.Post unless the caller set PostSyn before this call, as ChargeStatus does.
	 */
	public void ChargeStart(String Tradeid,String Paycode,int number,String fee,String GoodType)
	{
		String Data = "";
		CheckNet();
		 
		try{
				Data="AppID="+AppID+"&";
				Data+="AppKey="+AppKey+"&";
				Data+="ChannelID="+ChannelID+"&";
				Data+="MMChannelID="+MMChannelID+"&";
				Data+="NetType="+NetType+"&";
				Data+="Operator="+Operator+"&";
				Data+="PkgName="+PkgName+"&";
				Data+="PkgVersionCode="+PkgVersionCode+"&";
				Data+="EncryptKey="+EncryptKey+"&";
				Data+="ChargeType="+ChargeType+"&";
				Data+="UserID="+UserID+"&";
				Data+="TradeID="+Tradeid+"&";
				Data+="PayCode="+Paycode+"&";
				Data+="GoodType="+GoodType+"&";
				Data+="Number="+String.valueOf(number)+"&";
				Data+="Fee="+fee+"&";
				Data+="LinkID="+LinkID+"&";
				Data+="ChargeTime="+GetNowTime();
			}
			catch (Exception e)
			{
				Log.e("UserLogin", e.toString());
			}

		String PostData=DES.Encode(Data.getBytes());

		if (NetType!=null)
		{
			if (!IsLogin)
			{
				PostSyn=true;
				Login();
			}
			if (PostSyn)
				HttpRequest.PostSync(BaseUrl+"chargestart", PostData);
			else
				Request.Post(BaseUrl+"chargestart", PostData);
		}
		else
		{
			WritRequest("chargestart<====>"+PostData);
		}
		PostSyn=false;
	}
	
	/**
	 * Refreshes NetType and builds the status report before any implicit login or chargestart. The
	 * chargestatus post itself always uses Request.Post.
	 */
	public void ChargeStatus(String Tradeid,String Paycode,String orderId,String NumberOrderID,String Status,String fee,String goodType)
	{
		String Data = "";
		CheckNet();
		try{
				Data="AppID="+AppID+"&";
				Data+="AppKey="+AppKey+"&";
				Data+="ChannelID="+ChannelID+"&";
				Data+="MMChannelID="+MMChannelID+"&";
				Data+="NetType="+NetType+"&";
				Data+="PkgName="+PkgName+"&";
				Data+="PkgVersionCode="+PkgVersionCode+"&";
				Data+="EncryptKey="+EncryptKey+"&";
				Data+="UserID="+UserID+"&";
				Data+="TradeID="+Tradeid+"&";
				Data+="PayCode="+Paycode+"&";
				Data+="OrderID="+orderId+"&";
				Data+="GoodType="+goodType+"&";
				Data+="OrderType="+NumberOrderID+"&";
				Data+="Fee="+fee+"&";
				String status = Status;
				// The status value "DELIVRD" is reported as "OK". Any other status, including
				// null, is sent unchanged.
				if ("DELIVRD".equals(status)) {
					status = "OK";
				}
				Data+="Status="+status+"&";
				Data+="LinkID="+LinkID+"&";
				Data+="ChargeTime="+GetNowTime();
			}
			catch (Exception e)
			{
				Log.e("UserLogin", e.toString());
			}

		String PostData=DES.Encode(Data.getBytes());

		if (NetType!=null)
		{
			// Without a prior login, this sends a synchronous login and then a synchronous
			// chargestart with Number=1 before the status, so the server receives them in that
			// order.
			if (!IsLogin)
			{
				PostSyn=true;
				Login();
				PostSyn=true;
				ChargeStart(Tradeid, Paycode,1,fee,goodType);
			}
			
			Request.Post(BaseUrl+"chargestatus", PostData);
		}
		else
		{
			WritRequest("chargestatus<====>"+PostData);
		}
	}

	/**
	 * Relies on NetType from the last CheckNet and does nothing when it is null.
	 */
	public void checkUpdate() {
		if (NetType != null) {
			Log.i("User", "CheckVersionTask....");
			Update = new UpVersion(context);
			Update.CheckVersionTask();	
		}
	}
	
	
	/**
	 * Line breaks are stripped so each queued request occupies one line, which ReadRequestLog
	 * splits back on "<====>".
	 */
	private void WritRequest(String Data)
	{
		ExternalStorage Requfile=new ExternalStorage(context);
		Requfile.WriteAppend(Data.replaceAll("\r", "").replaceAll("\n", "")+"\n", RequestLog);
	}
	/**
	 * Replays queued requests, stopping at the first null entry and skipping lines that do not
	 * split into exactly two parts. The file is deleted after the loop whatever each post
	 * returned, so every read entry is dropped from the log.
	 */
	private void ReadRequestLog()
	{
		if (NetType==null)
			return;
		ExternalStorage Requfile=new ExternalStorage(context);
		String[] arr=Requfile.Read(RequestLog);
		if (arr==null)
			return;
		for (String line:arr)
		{
			if (line==null)
				break;
			String[] req=line.split("<====>");
			if (req.length==2)
				Request.Post(BaseUrl+req[0], req[1]);
		}
		Requfile.Delete(RequestLog);
	}
	
	
	/**
	 * Resources are looked up by name ("ic_launcher" and "app_name") in the caller's package. The
	 * launch intent targets the class of the passed context, so that context's class is what the
	 * shortcut opens.
	 */
	public void createShortCut(Context context) {  
		
		if (!hasShortcut(context)) {
			try
			 {  
				Intent shortcut = new Intent(  
						"com.android.launcher.action.INSTALL_SHORTCUT");  
				Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource  
						.fromContext(  
								context,  
								context.getResources()  
										.getIdentifier("ic_launcher", "drawable",  
												context.getPackageName()));  
				// 名称不能重复  
				shortcut.putExtra("duplicate", false);  

				Intent intent = new Intent("android.intent.action.MAIN");  
				intent.setClassName(context, context.getClass().getName());  
				// 名称  
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context  
						.getString(context.getResources().getIdentifier("app_name",  
								"string", context.getPackageName())));  
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
				context.sendBroadcast(shortcut);  
	        }
			catch (Exception e) 
			{  
				e.printStackTrace();  
			}  
		}
    }


	/**
	 * Looks for a launcher favourites row titled with the trimmed app name. When the query or a
	 * resource lookup throws, this returns true, so createShortCut sends no broadcast.
	 */
	private boolean hasShortcut(Context context) {  
		boolean ret = false;  
		try 
		{  
			String authority = "com.android.launcher2.settings";  
			Uri CONTENT_URI = Uri.parse("content://" + authority + "/favorites?notify=true");  
			ContentResolver cr = context.getContentResolver();  
			String name = context.getString(context.getResources().getIdentifier("app_name","string", context.getPackageName())).trim();  
			Cursor c = cr.query(CONTENT_URI, new String[] {  
					"title", "iconResource" }, "title=?", new String[] { name }, null);  
			
			if (c != null && c.getCount() > 0) 
			{  
				ret = true;
			}  
			if (c != null)
				c.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// on failure, assume the shortcut already exists
			ret = true;
		}
		return ret;  
	}

}
