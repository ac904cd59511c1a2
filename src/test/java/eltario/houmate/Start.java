/*
 * Launches the app as a user would, prints the activity's name, its title and every visible text,
 * and saves the screen as target/screen.png. The decor view is laid out by hand at 480×800 so that
 * the text walk and the drawing match the bitmap, and NATIVE graphics mode makes the drawing
 * produce real pixels.
 */
package eltario.houmate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a user would, from its launcher entry to the home screen, against
 * the stand-in shop server, then prints what the screen shows and writes target/screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ScreenTestBase {

	@Test
	public void run() throws Exception {
		Activity home = launch();
		// The real-time pause lets the image downloads finish; idle(100) then runs the work they
		// posted.
		Thread.sleep(1000); // lets the gallery's images arrive
		idle(100);
		System.out.println("Activity: " + home.getClass().getSimpleName());
		System.out.println("Title: " + text(home, R.id.titlebarTitle));
		View screen = home.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must already exist or the
		// stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	/**
	 * Walks depth-first; a view that is not VISIBLE is skipped together with all its children, and
	 * an empty TextView prints nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
