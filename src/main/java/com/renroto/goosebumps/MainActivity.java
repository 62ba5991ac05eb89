package com.renroto.goosebumps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradaza.tools.IABInterface;
import com.bradaza.tools.Misc;
import com.bradaza.tools.NativeCrashManager;
import com.bradaza.tools.NotificationInterface;
import com.brasatec.BrasaTecBridge;
import com.peltabex.PeltabexBridge;

import net.hockeyapp.android.Constants;

/**
 * The game's activity: sets the statics the bridges read, runs the engine's GL thread and passes
 * the lifecycle on to the bridges.
 */
public class MainActivity extends Activity {
	/** True while the activity is resumed. */
	public static boolean sRunning = false;

	/** The folder in the files dir where the engine's crash handler leaves its minidumps. */
	public static final String CRASH_DUMP_FOLDER = "minidumps";
	private static final String HOCKEY_APP_ID = "YOUR-HOCKEYAPP-APP-ID";

	private HandlerThread mGLThread;
	private Handler mGLHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the bridges read these statics.
		Misc.ACTIVITY_CONTEXT = this;
		Misc.bundleId = getPackageName();

		mGLThread = new HandlerThread("GLThread");
		mGLThread.start();
		// The handler is bound to the new thread's looper, so posts run on GLThread rather than
		// the UI thread.
		mGLHandler = new Handler(mGLThread.getLooper());

		NotificationInterface.init(getApplicationContext());

		// Set before handleDumpFiles below is called.
		NativeCrashManager.FILES_PATH = getFilesDir().getAbsolutePath() + "/" + CRASH_DUMP_FOLDER;
		Constants.loadFromContext(this);
		NativeCrashManager.handleDumpFiles(this, HOCKEY_APP_ID);

		BrasaTecBridge.onCreate();
	}

	/** Runs r on the engine's GL thread, where the bridges' native callbacks are made. */
	public void runOnGLThread(Runnable r) {
		// Runnables run in posting order, one at a time, on GLThread.
		mGLHandler.post(r);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// a purchase flow's result is the billing helper's alone
		if (IABInterface.mHelper != null && IABInterface.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// Only results the billing helper did not claim reach here and the bridge.
		super.onActivityResult(requestCode, resultCode, data);
		BrasaTecBridge.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sRunning = true;
		BrasaTecBridge.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sRunning = false;
		PeltabexBridge.onPause();
		BrasaTecBridge.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BrasaTecBridge.onDestroy();
		// quitSafely lets runnables already due finish; later runOnGLThread posts are dropped.
		mGLThread.quitSafely();
	}
}
