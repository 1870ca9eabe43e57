/*
 * Shared base for the Robolectric tests. Before each test it checks that /system and /cache are
 * tmpfs mounts, wipes them back to a bare state, and resets the static fields of AppState and
 * Backend by reflection. It also resets the shell client and points the app's native library
 * directory at stubs/device/lib. Tests then call phone to lay down a build.prop and RIL library,
 * and start or startController to bring up MainActivity and wait for its checks. They drive the
 * screen with click, answer, installOption and settle. Every wait goes through waitFor, which
 * pumps the main looper while background tasks run on their own threads, so results they post to
 * the main thread get delivered.
 */
package com.dordadex.rsapinstall;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Base of the tests: they run only on the device stand-in (stubs/device/run), each on a fresh
 * phone layout and a fresh AppState.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestCase {
	/**
	 * Library paths that rild.libpath can name; tests pass them to phone and read them back after
	 * installs.
	 */
	static final String SAMSUNG = "/system/lib/libsec-ril.so";
	static final String QUALCOMM64 = "/system/lib64/libril-qc-qmi-1.so";
	static final String MTK = "/system/lib/mtk-ril.so";

	/**
	 * Runs before each test so no file or static state carries from one test to the next;
	 * MainScreenTest also calls it in the middle of a test to start over.
	 */
	@Before
	public void resetDevice() throws Exception {
		// The regex runs against the whole mounts text with (?s) so that . crosses lines; a line
		// such as "system /system tmpfs ro" contains " /system tmpfs ", which satisfies it.
		// Failing here keeps the wipe below from running on any other /system.
		String mounts = new String(Files.readAllBytes(Paths.get("/proc/mounts")), StandardCharsets.UTF_8);
		if (!mounts.matches("(?s).* /system tmpfs .*") || !mounts.matches("(?s).* /cache tmpfs .*")) {
			fail("/system and /cache are not the device stand-in's tmpfs mounts: "
					+ "run the tests through stubs/device/run");
		}
		// Remounts /system writable, deletes everything under it except bin, and in bin keeps only
		// getprop, su and sh. It then copies su back from stubs/device/bin, because a test may
		// overwrite it (SimCheckTest does). /cache is emptied, /dev/diag removed and
		// /cache/recovery recreated for the recovery command.
		sh("mount -o remount,rw /system; find /system -mindepth 1 -maxdepth 1 ! -name bin -exec rm -rf {} +;"
				+ " find /system/bin -mindepth 1 -maxdepth 1 ! -name getprop ! -name su ! -name sh -exec rm -rf {} +;"
				+ " cp stubs/device/bin/su /system/bin/su; rm -rf /cache/* /dev/diag; mkdir -p /cache/recovery");
		set(AppState.class, "initialized", false);
		set(AppState.class, "currentActivity", null);
		set(AppState.class, "listeners", new PropertyChangeSupport(0));
		set(Backend.class, "instance", null);
		// The app keeps its state in static fields, so like the fields reset just above, the shell
		// client's state would otherwise reach the next test.
		com.shell.client.ShellClient.reset();
		// The app looks in nativeLibraryDir for its check helper; SimCheckTest moves it to
		// /system/helper to run its own script instead.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
				new File("stubs/device/lib").getAbsolutePath();
	}

	/**
	 * Writes a static field, bypassing private access; the null target means only static fields
	 * can be set this way.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs script with the host sh, sharing the test's stdout and stderr, and fails the test with
	 * the script as its message on any nonzero exit code.
	 */
	static void sh(String script) throws Exception {
		Process process = new ProcessBuilder("sh", "-c", script).inheritIO().start();
		assertTrue(script, process.waitFor() == 0);
	}

	/** A phone whose rild loads rilPath, with build.prop lines and the original library. */
	static void phone(String rilPath, String... props) throws Exception {
		// For example, phone(SAMSUNG, "x=y") writes rild.libpath=/system/lib/libsec-ril.so,
		// ro.board.platform=board and x=y, one per line. The fixed platform value board later
		// names the file bluetooth.board.so.
		StringBuilder buildProp = new StringBuilder("rild.libpath=" + rilPath + "\nro.board.platform=board\n");
		for (String prop : props) {
			buildProp.append(prop).append('\n');
		}
		write("/system/build.prop", buildProp.toString());
		// A /vendor library is written under /system/vendor, the tree the reset wipes; for
		// example, /vendor/lib64/a.so becomes /system/vendor/lib64/a.so.
		write(rilPath.startsWith("/vendor/") ? "/system" + rilPath : rilPath, "original " + rilPath);
	}

	static void write(String path, String content) throws Exception {
		// Missing parent directories are created first, so a test can write to any new path.
		Files.createDirectories(Paths.get(path).getParent());
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	static boolean exists(String path) {
		return new File(path).exists();
	}

	/** Runs the main looper until the condition holds, while the tasks' threads work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 seconds. Each round first idles the main looper, so
		// callbacks posted by worker threads run, and then checks the condition. A condition that
		// never holds fails the test with "timed out".
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** The main screen, once its root check and its SIM check (if any) have ended. */
	static MainActivity start() throws Exception {
		return startController().get();
	}

	/**
	 * setup() creates, starts and resumes the activity. The wait then needs the root check task
	 * FINISHED, and it also waits for the SIM check to finish when system files count as
	 * installed.
	 */
	static ActivityController<MainActivity> startController() throws Exception {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				InstallState state = AppState.getInstallState();
				return AppState.getRootStatus().rootCheckTask.getStatus() == android.os.AsyncTask.Status.FINISHED
						&& (!state.isSystemFilesInstalled() || state.isSimCheckFinished());
			}
		});
		return controller;
	}

	/** Waits until the activity's task, and the SIM check that it starts, have ended. */
	static void settle(final MainActivity activity) throws Exception {
		// task is a private field, read on every poll because the activity may replace it; null
		// counts as done, since no task was started.
		final Field field = MainActivity.class.getDeclaredField("task");
		field.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) field.get(activity);
				InstallState state = AppState.getInstallState();
				return (task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED)
						&& (!state.isSystemFilesInstalled() || state.isSimCheckFinished());
			}
		});
	}

	/**
	 * Idling after the click lets dialogs and posted work from the click handler appear before the
	 * test looks for them.
	 */
	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		// The cast assumes the latest dialog is an AlertDialog; a dialog of another class would
		// throw ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a button of the latest dialog. */
	static void answer(int which) {
		latestDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs the option at index from the option dialog that Install opens. */
	static void installOption(MainActivity activity, int index) throws Exception {
		// Install, then tick the list item at index, then OK; settle then waits for the install
		// task and the SIM check it starts.
		click(activity, R.id.ButtonInstallSystem);
		shadowOf(latestDialog()).clickOnItem(index);
		answer(AlertDialog.BUTTON_POSITIVE);
		settle(activity);
	}

	static String wrapper(String name) {
		// File content expected after the app installs variant name; for example,
		// wrapper("libsec_ril") is "rSAP RIL wrapper libsec_ril\n". Tests also write it directly
		// to make a wrapper look installed.
		return "rSAP RIL wrapper " + name + "\n";
	}
}
