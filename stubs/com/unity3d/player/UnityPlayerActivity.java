package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Unity engine's activity (not built here): a plain Activity with no player
 * view; it logs its creation under its own name.
 */
public class UnityPlayerActivity extends Activity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("UnityPlayerActivity", "onCreate");
	}
}
