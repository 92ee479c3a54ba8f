/*
 * Host glue, not part of the app: what a run under Robolectric needs around the app. It (re)starts the
 * stand-in server with its seed state, starts the app as a phone would (TorveviaApp, then the launcher
 * activity), lets AsyncTasks finish and their results reach the main looper, and reads the screen.
 */
package com.torvevia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvevia.android.carbcounter.TorveviaCarbCounterActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class Host {

	private Host() {
	}

	/** Starts the stand-in server afresh, from its seed files, on the port HostRunner chose. */
	public static synchronized void restartServer() {
		stopServer();
		try {
			Process p = new ProcessBuilder("python3", "stubs/server", "--port", System.getProperty("stub.port"))
					.redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = out.readLine();
			if (line == null || !line.startsWith("listening on")) {
				throw new IllegalStateException("stand-in server did not start: " + line);
			}
			System.setProperty("stub.pid", Long.toString(p.pid()));
			new Thread(() -> {
				try {
					for (String l; (l = out.readLine()) != null;) {
						System.out.println("[server] " + l);
					}
				} catch (IOException e) {
					// the server has gone
				}
			}).start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void stopServer() {
		String pid = System.getProperty("stub.pid");
		if (pid != null) {
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(h -> {
				h.destroy();
				h.onExit().join();
			});
			System.clearProperty("stub.pid");
		}
	}

	/**
	 * Starts the app as its launcher icon does. Unless firstRun, the prefs say the tutorial and the
	 * announcement were already seen, as on any later start.
	 */
	public static ActivityController<TorveviaCarbCounterActivity> launch(boolean firstRun) {
		restartServer();
		ShadowPausedAsyncTask.overrideExecutor(TASKS);
		if (!firstRun) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean("initialRun", true).putBoolean("showPopup", true).commit();
		}
		ActivityController<TorveviaCarbCounterActivity> main = Robolectric.buildActivity(TorveviaCarbCounterActivity.class).setup();
		settle();
		return main;
	}

	/**
	 * Runs every AsyncTask on one background thread, one after another, as AsyncTask.execute does on a
	 * phone, and counts those not yet finished, so that settle() knows when all have reported back.
	 */
	private static final class Tasks implements Executor {
		private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "AsyncTask");
			t.setDaemon(true);
			return t;
		});
		private final AtomicInteger unfinished = new AtomicInteger();

		public void execute(Runnable task) {
			unfinished.incrementAndGet();
			thread.execute(() -> {
				try {
					task.run();
				} finally {
					unfinished.decrementAndGet();
				}
			});
		}
	}

	private static final Tasks TASKS = new Tasks();

	/** Runs the main looper until every AsyncTask has finished and nothing is left to run. */
	public static void settle() {
		ShadowPausedAsyncTask.overrideExecutor(TASKS);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (TASKS.unfinished.get() == 0) {
				// a task posts its result before it counts as finished, so one more turn delivers it
				shadowOf(Looper.getMainLooper()).idle();
				if (TASKS.unfinished.get() == 0) {
					return;
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The texts that a user sees in a window, top to bottom. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
