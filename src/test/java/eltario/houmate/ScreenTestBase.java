package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import shopstub.ShopServer;

/**
 * Runs the app's screens under Robolectric against the stand-in shop server, which the app
 * reaches as the JVM's HTTP proxy. The server starts before the application is created, since
 * SoftApplication.onCreate already sends the install statistic.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	protected static ShopServer server;

	@BeforeClass
	public static void startServer() {
		server = ShopServer.start().useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The device's part: an SD card is mounted. */
	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected static SoftApplication application() {
		return (SoftApplication) RuntimeEnvironment.getApplication();
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the app's worker threads answer. */
	protected static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("condition not met in time");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, created and resumed as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the view with the given id and opens the activity that the click started. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	/** Starts the app from its launcher entry and follows it to the home screen's gallery. */
	protected static ActHome launch() {
		Intent launcher = application().getPackageManager()
				.getLaunchIntentForPackage(application().getPackageName());
		assertNotNull(launcher);
		ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class, launcher).setup().get();
		await(() -> application().getTreasureItemBeans() != null);
		idle(2020);
		final ActHome home = next(welcome, ActHome.class);
		await(() -> home.findViewById(R.id.goods_gallery) != null);
		return home;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static void type(View root, int id, String value) {
		((TextView) root.findViewById(id)).setText(value);
	}

	protected static void type(Activity activity, int id, String value) {
		type(activity.getWindow().getDecorView(), id, value);
	}
}
