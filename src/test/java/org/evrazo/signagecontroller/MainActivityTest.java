/*
 * Robolectric tests that launch MainActivity and check its start-up, its restarts of the player
 * and its socket watcher on DevConfig.PORT_NUMBER. Player state comes from DeviceStart, and time
 * runs through idle for the main looper's delayed messages. The socket tests also sleep on the
 * real clock, since the watcher is a separate thread. Each test launches its own activity, and
 * destroy tears it down afterwards.
 */
package org.evrazo.signagecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@After
	public void destroy() {
		// Runs after every test so the next launch finds the port free and no watcher thread left
		// over.
		if (controller != null) {
			controller.destroy();
			controller = null;
		}
	}

	@Test
	public void launchShowsLayoutAndMenuAndListens() {
		MainActivity activity = launch();
		assertNotNull(activity.findViewById(R.id.overlay_view));
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		assertTrue(ShadowToast.showedToast("SignageController 1.0.44"));
		assertTrue(watcher().isAlive());
		// Binding the port again fails because the launched activity already holds it.
		assertThrows(IOException.class, () -> new ServerSocket(DevConfig.PORT_NUMBER));
	}

	@Test
	public void launchWithThePortTakenStaysUpAndRestartsThePlayer() throws IOException {
		DeviceStart.installPlayer();
		try (ServerSocket taken = new ServerSocket(DevConfig.PORT_NUMBER)) {
			MainActivity activity = launch();
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.socket_creation_failed)));
			// A failed bind must not finish the activity; the player restart still follows 8 s
			// later.
			assertFalse(activity.isFinishing());
			idle(8000);
			assertEquals(DevConfig.PLAYER_APP_NAME, nextStarted().getComponent().getPackageName());
		}
	}

	@Test
	public void restartKillsTheRunningPlayerAndLaunchesIt8sLater() {
		DeviceStart.installPlayer();
		DeviceStart.setPlayerRunning(true);
		launch();
		assertTrue(ShadowToast.showedToast("Kill SignagePlayer"));
		assertTrue(ShadowProcess.wasKilled(DeviceStart.PLAYER_PID));
		// After 7 s nothing has started yet; 1 s more, 8 s after launch, brings the start.
		idle(7000);
		assertNull(nextStarted());
		idle(1000);
		assertTrue(ShadowToast.showedToast("Start SignagePlayer"));
		Intent started = nextStarted();
		assertEquals(DevConfig.PLAYER_APP_NAME, started.getComponent().getPackageName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void restartOnlyLaunchesAPlayerThatIsNotRunningAndSkipsOneNotInstalled() {
		MainActivity activity = launch();
		idle(8000);
		assertTrue(ShadowToast.showedToast("Start SignagePlayer"));
		// The start toast shows, but nothing launches because the player is not installed yet.
		assertNull(nextStarted());
		DeviceStart.installPlayer();
		activity.mMessageHandler.sendEmptyMessage(MainActivity.MESSAGE_KILL_PLAYER);
		idle(8000);
		// No background kill was requested, since the player had no running process.
		assertNull(shadowOf(activity.getSystemService(ActivityManager.class)).getBackgroundPackage());
		assertEquals(DevConfig.PLAYER_APP_NAME, nextStarted().getComponent().getPackageName());
	}

	@Test
	public void acceptsThePlayerAfterATimeout() throws Exception {
		launch();
		// Waits up to 35 s of real time for the watcher to report an accept timeout before
		// connecting.
		assertTrue(awaitLatestToast("SocketTimeoutException", 35));
		try (Socket player = new Socket("127.0.0.1", DevConfig.PORT_NUMBER)) {
			assertTrue(awaitLatestToast("SignageController connected", 5));
		}
	}

	@Test
	public void aPingResetsTheCountAndSilenceRestartsThePlayer() throws Exception {
		DeviceStart.installPlayer();
		DeviceStart.setPlayerRunning(true);
		launch();
		idle(8000);
		// Discards the launch from the start-up restart, and the next line clears its kill, so the
		// checks below see only what silence causes.
		nextStarted();
		ShadowProcess.clearKilledProcesses();
		try (Socket player = new Socket("127.0.0.1", DevConfig.PORT_NUMBER)) {
			// Five checks without a byte, then pings: the count must start again from the last ping.
			Thread.sleep(20_000);
			for (int i = 0; i < 4; i++) {
				player.getOutputStream().write(1);
				Thread.sleep(2000);
			}
			long lastPing = System.currentTimeMillis();
			// The read blocks until the controller closes the connection and then yields -1, end
			// of stream.
			assertEquals(-1, player.getInputStream().read());
			long silence = System.currentTimeMillis() - lastPing;
			// The window is measured from the last ping, so it passes only if the pings reset the
			// silence count.
			assertTrue("closed after " + silence + " ms", silence > 116_000 && silence < 132_000);
		}
		// Lets the main looper run the kill posted after the connection closes.
		idle(100);
		assertTrue(ShadowProcess.wasKilled(DeviceStart.PLAYER_PID));
		idle(8000);
		assertEquals(DevConfig.PLAYER_APP_NAME, nextStarted().getComponent().getPackageName());
		try (Socket player = new Socket("127.0.0.1", DevConfig.PORT_NUMBER)) {
			assertTrue(awaitLatestToast("SignageController connected", 5));
		}
	}

	@Test
	public void destroyEndsTheWatcherAndFreesThePort() throws Exception {
		// Runs the same teardown once while the watcher is waiting for a connection and once while
		// it serves one.
		for (boolean connected : new boolean[] {false, true}) {
			launch();
			Socket player = connected ? new Socket("127.0.0.1", DevConfig.PORT_NUMBER) : null;
			assertTrue(!connected || awaitLatestToast("SignageController connected", 5));
			Thread watcher = watcher();
			destroy();
			watcher.join(6000);
			assertFalse("watcher still running, connected: " + connected, watcher.isAlive());
			// Binds only if destroy released the port; otherwise this throws and the test fails.
			new ServerSocket(DevConfig.PORT_NUMBER).close();
			// Drains delayed messages left by this activity before the next launch.
			idle(10_000);
			if (player != null) {
				player.close();
			}
		}
	}

	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private Thread watcher() {
		// Reads the private watcher thread by field name, so renaming that field breaks these
		// tests.
		return ReflectionHelpers.getField(controller.get(), "mConnectionThread");
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static boolean awaitLatestToast(String text, int seconds) throws InterruptedException {
		// Polls every 100 ms of real time and advances the looper 100 ms each pass, so toasts
		// posted from the watcher get shown; 5 seconds means at most 50 passes.
		for (int i = 0; i < seconds * 10 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			idle(100);
		}
		return text.equals(ShadowToast.getTextOfLatestToast());
	}
}
