/*
 * Device harness for running MainActivity by hand under Robolectric, built on a fake player whose
 * installed and running state lives in the shadow package and activity managers. The controller
 * sees the player through those shadows, and runLooper turns each kill and launch the controller
 * makes back into a change of that state, so the next check sees the player stopped or started
 * again. The tests call installPlayer, setPlayerRunning and PLAYER_PID to set up the same player.
 */
package org.evrazo.signagecontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for the README's start, not part of the app: it launches MainActivity under Robolectric
 * with the player installed and running, runs the main looper in step with the real clock for
 * -Dseconds (20 by default), printing each toast and each kill and launch of the player, then destroys
 * the activity and runs the looper 5 s more. The tests use its player too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
	static final int PLAYER_PID = 4242;
	private final long start = System.currentTimeMillis();
	/**
	 * Index of the next shown toast still to print; it persists across both runLooper calls, so
	 * each toast prints once.
	 */
	private int toasts;

	@Test
	public void run() throws InterruptedException {
		installPlayer();
		setPlayerRunning(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		print("device: MainActivity launched");
		runLooper(Long.getLong("seconds", 20));
		controller.destroy();
		print("device: MainActivity destroyed");
		runLooper(5);
	}

	static void installPlayer() {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName main = new ComponentName(DevConfig.PLAYER_APP_NAME, "Main");
		// The launcher filter lets getLaunchIntentForPackage find this activity, so launchApp
		// starts it.
		packageManager.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(main, filter);
	}

	static void setPlayerRunning(boolean running) {
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		if (running) {
			processes.add(new RunningAppProcessInfo(DevConfig.PLAYER_APP_NAME, PLAYER_PID, null));
		}
		// Replaces the whole process list, so false leaves no process and getAppPid returns 0.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(processes);
	}

	private void runLooper(long seconds) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + seconds * 1000;
		while (last < end) {
			Thread.sleep(50);
			long now = System.currentTimeMillis();
			// Advances the looper's fake clock by the real time slept, about 50 ms per pass, so
			// delayed messages fire on the wall-clock schedule.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				print("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
			}
			if (ShadowProcess.wasKilled(PLAYER_PID)) {
				// Clearing the record prints each kill once; without it every later pass would
				// report it again.
				ShadowProcess.clearKilledProcesses();
				setPlayerRunning(false);
				print("device: player killed, pid " + PLAYER_PID);
			}
			// Each call consumes one started intent, so every launch is reported once and marks
			// the player running again.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				setPlayerRunning(true);
				print("device: player launched, " + started.getComponent().flattenToShortString());
			}
		}
	}

	private void print(String line) {
		// Prints elapsed seconds since construction, for example 1234 ms as "   1.2 s".
		System.out.printf("%6.1f s %s%n", (System.currentTimeMillis() - start) / 1000.0, line);
	}
}
