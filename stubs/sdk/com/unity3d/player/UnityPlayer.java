// Stand-in for Unity's UnityPlayer (the engine's view), not the real engine: a view of one solid colour.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
		setBackgroundColor(0xFF1A237E);	// dark blue
		setFocusable(true);
	}

	public void pause() {}
	public void resume() {}
	public void quit() {}
	public void windowFocusChanged(boolean hasFocus) {}
}
