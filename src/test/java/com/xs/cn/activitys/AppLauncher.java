/*
 * Settling is twenty rounds, each advancing the looper clock 250 ms and sleeping 100 ms of real
 * time: 5 s of looper time and about 2 s of wall time. This lets both delayed messages and
 * background threads make progress before anything is printed. dump walks the finished hierarchy
 * depth first. The servers are stopped in a finally block, so a failed launch still shuts them
 * down. Native graphics mode is what lets draw produce real pixels in the saved picture.
 */
package com.xs.cn.activitys;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.time.Duration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

/**
 * Not a test: starts the app under Robolectric, with the replacement servers running. Resolves
 * the launcher activity from the manifest, creates, starts and resumes it, prints its view tree
 * and saves a picture of the screen to target/screen.png. Surefire's default includes don't
 * match it, so it runs only when asked for: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StubServers.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (intent == null) {
				throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
			}
			// The class name comes from the resolved component; asSubclass throws
			// ClassCastException if that class isn't an Activity.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup drives the activity through create, start, postCreate, resume and visible in
			// one call.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// lets background work answer and the start-up screen's timers run out
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Thread.sleep(100);
			}
			System.out.println("Application: " + app.getClass().getName());
			System.out.println("Launched: " + cls.getName() + " \"" + activity.getTitle() + "\"");
			View root = activity.getWindow().getDecorView();
			dump(root, "");
			// The bitmap takes the decor view's laid-out size; a width or height of zero makes
			// createBitmap throw.
			Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screen));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			try {
				// The quality argument is ignored for PNG, which is lossless.
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("Screen saved to target/screen.png");
		} finally {
			StubServers.stop();
		}
	}

	/**
	 * Prints one line per view, indented two spaces per level of depth, with the simple class
	 * name, the id, the text of a TextView, the size and any non-visible state; it then recurses
	 * into the children. For example, a hidden 100x40 TextView one level down prints two spaces,
	 * "TextView", its id and text, "100x40" and then "INVISIBLE".
	 */
	private static void dump(View v, String indent) {
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				// getResourceName throws for an id that has no resource entry, such as a generated
				// one; the raw id is then printed in hex.
				line.append(" id=").append(v.getResources().getResourceName(v.getId()));
			} catch (RuntimeException e) {
				line.append(" id=0x").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView) {
			line.append(" text=\"").append(((TextView) v).getText()).append('"');
		}
		line.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
		if (v.getVisibility() != View.VISIBLE) {
			// Only non-visible states are marked, so any state here that isn't GONE is INVISIBLE.
			line.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
