/*
 * Checks start-up and the home screen. The welcome screen loads categories and sends the install
 * statistic; without an SD card or network it shows a hint and closes the app. Home shows the
 * specials gallery with cached images, asks once to add a shortcut, and offers an upgrade. The
 * menu's cache and exit items are exercised on every tab. Answers are kept in the "log"
 * SharedPreferences: once the shortcut question has been answered, the upgrade dialog becomes the
 * latest one, and upgradeDialogOpensDownloadUrl relies on this.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.bean.GoodsBean;
import eltario.houmate.bean.TreasureItemBean;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class HomeTest extends ScreenTestBase {

	// Categories loaded, install statistic sent, home opens and the welcome screen finishes
	@Test
	public void launchLoadsCategoriesAndOpensHome() {
		ActWelcome welcome = welcome();
		// Waits for both the category list and statistic flag "3" to arrive.
		await(() -> application().getTreasureItemBeans() != null && server.flags().contains("3"));
		List<String> names = new ArrayList<String>();
		for (TreasureItemBean bean : application().getTreasureItemBeans()) {
			names.add(bean.itemName);
		}
		assertEquals(Arrays.asList("厨房用品", "家居日用", "家纺床品"), names);
		// Advances the clock 2020 ms, after which the welcome screen has started home and is
		// finishing.
		idle(2020);
		next(welcome, ActHome.class);
		assertTrue(welcome.isFinishing());
	}

	// Without SD card or network a hint dialog; OK closes the app
	@Test
	public void launchWithoutSdCardOrNetworkShowsHintAndCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		hintClosesWelcome(R.string.noSDcardHint);
		// Remounts the SD card before dropping the network, so only the network check fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		hintClosesWelcome(R.string.noUserfulNetworkHint);
	}

	// The specials of home.json in the gallery with their images; greeting says logged out
	@Test
	public void homeGalleryShowsSpecialsWithImages() {
		File cached = new File(URLImageManager.FILENAME_IMGCACHE + "client.api.shop.example~!#~img~!#~s1.png.img");
		// Deletes the cached image and resets the images, so the picture must be downloaded again
		// and written to the cache.
		cached.delete();
		resetImages();
		ActHome home = launch();
		Gallery gallery = (Gallery) home.findViewById(R.id.goods_gallery);
		Adapter adapter = gallery.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("厨房节", ((GoodsBean) adapter.getItem(0)).name);
		// The adapter's item ID for position 1 is 2.
		assertEquals(2, adapter.getItemId(1));
		String url = "http://client.api.shop.example/img/s1.png";
		URLImageManager images = application().getURLImageManager();
		ImageView preview = (ImageView) gallery.getChildAt(0);
		// The preview shows the very Drawable object that the image manager holds for that URL.
		await(() -> images.isUrlLoaded(url, true) != null && preview.getDrawable() == images.isUrlLoaded(url, true));
		assertTrue(cached.exists());
		assertEquals(home.getString(R.string.homeTextDef), text(home, R.id.txtHome));
	}

	// The same with images sent chunked, with no content length
	@Test
	public void homeGalleryShowsImagesSentWithoutLength() {
		server.chunkedImages(true);
		try {
			homeGalleryShowsSpecialsWithImages();
		} finally {
			// Turned off again even when the test fails, so other tests get normal responses.
			server.chunkedImages(false);
		}
	}

	// A gallery item opens ActTreasureList with the special's goods
	@Test
	public void galleryItemOpensSpecialList() {
		ActTreasureList special = openSpecial(launch(), 1);
		AdapterView<?> goods = list(special);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < goods.getCount(); i++) {
			ids.add(((GoodsBean) goods.getItemAtPosition(i)).goods_id);
		}
		// The special's goods, in the order the list shows them.
		assertEquals(Arrays.asList(3001L, 3002L, 3101L, 3102L, 2001L), ids);
	}

	// The first home asks; Add sends INSTALL_SHORTCUT, the answer is kept, the next home does not ask
	@Test
	public void shortcutQuestionAddsShortcutOnceAndIsRemembered() {
		launch();
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals(application().getString(R.string.askAddShortcut), dialogText(question));
		question.findViewById(R.id.dialogBtnOK).performClick();
		List<Intent> sent = shadowOf(application()).getBroadcastIntents();
		// The most recent broadcast is the shortcut request.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
		// The Add answer is stored in the "log" preferences and read by later launches.
		assertEquals(ActHome.SHORTCUT_AGREE, application().getSharedPreferences("log", Context.MODE_PRIVATE)
				.getString(ActHome.SHORTCUT, null));
		launch();
		// Counts every dialog shown across both launches; exactly one of them asked.
		int asked = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			asked += application().getString(R.string.askAddShortcut).equals(dialogText(d)) ? 1 : 0;
		}
		assertEquals(1, asked);
	}

	// Once the shortcut question was answered, a newer version on the server offers the download
	@Test
	public void upgradeDialogOpensDownloadUrl() {
		// With the question already answered, the shortcut dialog is skipped and the upgrade
		// dialog becomes the latest.
		application().getSharedPreferences("log", Context.MODE_PRIVATE).edit()
				.putString(ActHome.SHORTCUT, ActHome.SHORTCUT_REFUSE).commit();
		ActHome home = launch();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.upgradeHint), dialogText(upgrade));
		upgrade.findViewById(R.id.dialogBtnOK).performClick();
		// OK starts a view intent with the download address and then closes the dialog.
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://client.api.shop.example/download/houmate-2.apk", view.getDataString());
		assertFalse(upgrade.isShowing());
	}

	// The image cache dialog on home and the four tabs counts the cached files and Clear deletes them
	@Test
	public void imageCacheDialogCountsAndClears() throws Exception {
		ActHome home = launch();
		cacheDialogClears(home);
		ActTreasure treasure = open(home, R.id.btnC, ActTreasure.class);
		cacheDialogClears(treasure);
		ActSearch search = open(treasure, R.id.btnB, ActSearch.class);
		cacheDialogClears(search);
		ActShoppingcart cart = open(search, R.id.btnD, ActShoppingcart.class);
		cacheDialogClears(cart);
		cacheDialogClears(open(cart, R.id.btnE, ActMore.class));
	}

	// Menu Exit, or Back twice on a tab, finishes all screens
	@Test
	public void exitFinishesAllScreens() {
		List<Activity> screens = stack();
		// Exit is picked from the search screen, and every screen in the stack must finish.
		shadowOf(screens.get(1)).clickMenuItem(R.id.menuExit);
		for (Activity a : screens) {
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
		}
		screens = stack();
		Activity search = screens.get(1);
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only warns and keeps the screen open.
		assertEquals(search.getString(R.string.exitPressAgain), ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		// A second Back finishes every screen in the stack.
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (Activity a : screens) {
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
		}
	}

	/** Home, and the search tab opened from the special list opened from home. */
	private static List<Activity> stack() {
		ActHome home = launch();
		return Arrays.<Activity>asList(home, open(openSpecial(home, 0), R.id.btnB, ActSearch.class));
	}

	private static void cacheDialogClears(Activity screen) throws Exception {
		File dir = new File(URLImageManager.FILENAME_IMGCACHE);
		dir.mkdirs();
		File planted = new File(dir, "g1-test.img");
		// Plants a 2048-byte file so the count and size are never zero.
		try (FileOutputStream out = new FileOutputStream(planted)) {
			out.write(new byte[2048]);
		}
		shadowOf(screen).clickMenuItem(R.id.menuCache);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// OK is enabled only once counting has finished.
		await(() -> dialog.findViewById(R.id.dialogBtnOK).isEnabled());
		File[] files = dir.listFiles();
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		// The expected text is built from the files actually present, so anything else in the
		// cache folder is counted too.
		assertEquals(screen.getClass().getSimpleName(), Tools.getImageCacheSummary(files.length, size), dialogText(dialog));
		dialog.findViewById(R.id.dialogBtnOK).performClick();
		// the clear thread deletes the files one by one, in no set order
		await(() -> Arrays.stream(files).noneMatch(File::exists));
	}

	private static void hintClosesWelcome(int message) {
		ActWelcome welcome = welcome();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(message), shadowOf(hint).getMessage().toString());
		// The positive button ends the app: the welcome screen finishes and no activity is
		// started.
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2020);
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	private static String dialogText(Dialog dialog) {
		TextView body = (TextView) dialog.findViewById(R.id.dialogBodyText);
		// Returns null for dialogs without a dialogBodyText view, so the shortcut loop can compare
		// any shown dialog.
		return body == null ? null : body.getText().toString();
	}
}
