/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it shows
 * the engine's layout and, with no GL thread here, runs GL-thread tasks at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	protected FrameLayout mMainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = new FrameLayout(this);
		setContentView(mMainLayout);
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
