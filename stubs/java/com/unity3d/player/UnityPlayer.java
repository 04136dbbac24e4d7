/*
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the game engine provides.
 * UnitySendMessage logs what Unity would be sent, under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
