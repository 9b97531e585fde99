/*
 * Hosts the Unity player and shares each lifecycle step between it and Pati, but not evenly:
 * pause, resume and destroy go to both, while stop, saved state and activity results go only to
 * Pati, and window focus only to the player. Every callback after onCreate reads
 * Pati.getInstance(), so they rely on Pati.createInstance having run in onCreate.
 */
package com.IxbeRel.MinionsJump;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ixberel.api.Pati;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: shows the Unity player, creates Pati and hands both the activity's lifecycle.
 */
public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		// Focus goes to the player view so key input reaches the game.
		mUnityPlayer.requestFocus();

		Pati.createInstance(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
		Pati.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
		Pati.getInstance().onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Pati.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		// The player quits and Pati is told before super.onDestroy runs, the reverse of the order
		// used in onCreate.
		mUnityPlayer.quit();
		Pati.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Pati.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Pati.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
