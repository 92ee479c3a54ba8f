/*
 * Host glue, not part of the app: the app's start here. It runs the app under Robolectric with the
 * stand-in server, as its launcher icon does on a phone, prints the texts on the screen and saves a
 * picture of it to target/start.png. Run it with: mvn -q test -Dtest=StartApp
 */
package com.torvevia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvevia.android.carbcounter.TorveviaCarbCounterActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		boolean firstRun = Boolean.getBoolean("firstRun");
		TorveviaCarbCounterActivity main = Host.launch(firstRun).get();
		System.out.println("== Screen of " + main.getClass().getSimpleName());
		for (String text : Host.texts(main.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		Intent next = shadowOf((android.app.Activity) main).peekNextStartedActivity();
		if (next != null) {
			System.out.println("== Then opens " + next.getComponent().getShortClassName());
		}
		File png = new File("target/start.png");
		Host.screenshot(main, png);
		System.out.println("== Picture: " + png.getAbsolutePath());
	}
}
