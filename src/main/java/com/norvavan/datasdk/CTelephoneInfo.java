/*
 * Keeps one shared instance that reads the SIM's subscriber ID through the system
 * TelephonyManager; getIMSI returns null until setCTelephoneInfo has run, and every getInstance
 * call replaces the stored Context.
 */
package com.norvavan.datasdk;

import android.content.Context;
import android.telephony.TelephonyManager;

/***
 * SIM卡信息
 * 
 */
public class CTelephoneInfo {
	private static CTelephoneInfo Self = null;
	private Context context;
	private String IMSI;

	public static CTelephoneInfo getInstance(Context context) {
		if (Self == null) {
			Self = new CTelephoneInfo();
		}
		Self.context = context;
		return Self;
	}

	public void setCTelephoneInfo() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		IMSI = tm.getSubscriberId();
	}

	public String getIMSI() {
		return IMSI;
	}
}
