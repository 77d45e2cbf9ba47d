/*
 * Wraps the platform calls the controller needs to find, stop and start another app's process,
 * looked up by package name. A process counts as the package's when its process name equals the
 * package name. A pid of 0 stands for "not running" and drives isAppActive.
 */
package org.evrazo.signagecontroller;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.List;

public class Helper {
	private static Helper sInstance;

	/**
	 * Lazily creates one shared instance; synchronized so that two first callers on different
	 * threads cannot create two.
	 */
	public static synchronized Helper getInstance() {
		if (sInstance == null) {
			sInstance = new Helper();
		}
		return sInstance;
	}

	public boolean isAppActive(Context context, String packageName) {
		return getAppPid(context, packageName) != 0;
	}

	/**
	 * @return the pid of the package's running process, or 0 when it does not run
	 */
	public int getAppPid(Context context, String packageName) {
		// The list can be null, which is treated like an empty one and gives 0.
		List<RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo info : processes) {
				if (packageName.equals(info.processName)) {
					return info.pid;
				}
			}
		}
		return 0;
	}

	public void killAppProcess(Context context, int pid, String packageName) {
		// Kills the given pid first, then asks the activity manager to kill any background
		// processes left for the package.
		Process.killProcess(pid);
		getActivityManager(context).killBackgroundProcesses(packageName);
	}

	// A package that is not installed has no launch intent and is skipped.
	public void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private ActivityManager getActivityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
