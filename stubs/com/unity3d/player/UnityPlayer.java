package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player (not built here): a message the activity sends to a
 * game object is logged under the tag "Unity" instead of reaching a game script.
 */
public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String param) {
		Log.i("Unity", gameObject + "." + method + "(" + param + ")");
	}
}
