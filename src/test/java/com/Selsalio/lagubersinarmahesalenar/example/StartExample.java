/*
 * Launches Activity000 under Robolectric and prints its title and every visible, non-empty text in
 * the view tree, walked depth-first. It then lays the decor view out at 480×800, draws it into a
 * bitmap and saves that as a PNG. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.Selsalio.lagubersinarmahesalenar.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.Selsalio.lagubersinarmahesalenar.Activity000;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (the host): launches the launcher activity, prints what the screen shows
 * and writes a screenshot to target/start.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity000.class);
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Views must be measured and laid out before drawing; without this they keep zero size and
		// the image stays blank.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; if target does not exist, FileOutputStream throws
		// FileNotFoundException.
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false when this view or any ancestor is not visible, so hidden text is
		// skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
