package com.dalmeria.stubs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.index.IndexActivity;
import com.dalmeria.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start program: runs the app under Robolectric against the stand-in server, from the launcher
 * activity through the splash and first sync to the dashboard, then prints the screen's texts and
 * saves a screenshot to target/start-screen.png. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Bound on the whole start, in real time. */
	private static final long TIMEOUT_MS = 60000;

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(8089);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(IndexActivity.class, launch).setup();
			long deadline = System.currentTimeMillis() + TIMEOUT_MS;
			while (!isDashboard(controller.get())) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("dashboard not reached in " + TIMEOUT_MS + " ms; at " + describe(controller.get()));
				}
				step();
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					System.out.println("start: " + next.getComponent().getClassName() + " " + next.getStringExtra("_action"));
					controller.pause().stop();
					if (controller.get().isFinishing()) {
						controller.destroy();
					}
					controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				}
			}
			// let the covers' images arrive from the server
			for (int i = 0; i < 60; i++) {
				step();
			}
			Activity activity = controller.get();
			TextView header = (TextView) activity.findViewById(R.id.header_text);
			assertNotNull("header_text", header);
			System.out.println("Header: " + header.getText());
			View decor = activity.getWindow().getDecorView();
			System.out.println("Visible texts:");
			printTexts(decor);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog texts:");
				printTexts(dialog.getWindow().getDecorView());
			}
			File png = new File("target/start-screen.png");
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			OutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	/** Runs due main-thread work, then gives the background threads (AsyncTasks) real time; the clock follows. */
	private static void step() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	private static boolean isDashboard(Activity activity) {
		return activity instanceof IndexActivity && !activity.isFinishing()
				&& "ShowTabCategory".equals(activity.getIntent().getStringExtra("_action"));
	}

	private static String describe(Activity activity) {
		return activity.getClass().getName() + " " + activity.getIntent().getStringExtra("_action") + (activity.isFinishing() ? " (finishing)" : "");
	}

	/** Prints the text of every shown, non-empty TextView under the view. */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
