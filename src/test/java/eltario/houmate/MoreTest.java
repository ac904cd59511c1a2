/*
 * Drives the More tab's screens end to end under Robolectric, through the helpers of
 * ScreenTestBase. It covers favourites written straight into the collection table, the password
 * change and log-out rows of the account block, the help pages and the bottom tab bar. Each test
 * starts from launch(), then reaches further screens with open, next or awaitNext, which read the
 * activity that the previous screen started and build it. Database writes such as favour happen
 * before the screen that reads them is opened, so that screen finds them when it is created.
 * Login, registration and password changes go to the ShopServer, whose users map one test reads
 * back.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.CollectionBean;

public class MoreTest extends ScreenTestBase {

	// Stored favourites listed; open one -> detail; delete both -> empty view
	@Test
	public void favourites() {
		ActHome home = launch();
		// The log times 1 and 2 fix the list order: the favourite stored with the later time is
		// expected at position 0, and the earlier one at position 1.
		favour(1001, "不粘炒锅", 1);
		favour(1002, "不锈钢汤锅", 2);
		ActMoreCollection screen = favourites(home);
		ListView list = list(screen);
		assertEquals("不锈钢汤锅", text(list.getChildAt(0), R.id.goodsName));
		assertEquals("不粘炒锅", text(list.getChildAt(1), R.id.goodsName));

		// The row view, position 1 and the adapter's id for that position are passed as a real tap
		// would pass them. The detail opens only after a server reply, which is why awaitNext is
		// used instead of next.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		ActTreasureDetail detail = awaitNext(screen, ActTreasureDetail.class);
		assertEquals("不粘炒锅", text(detail, R.id.goodsName));

		list.getChildAt(0).findViewById(R.id.accountCollectionDelete).performClick();
		// idle(10) runs the work that the delete posted on the main looper before the stored rows
		// are counted and row 0 is read again.
		idle(10);
		assertEquals(1, storedFavourites().size());
		assertEquals("不粘炒锅", text(list.getChildAt(0), R.id.goodsName));
		list.getChildAt(0).findViewById(R.id.accountCollectionDelete).performClick();
		assertEquals(0, storedFavourites().size());
		// With no rows left, layoutBody shows its empty view, whose text emptyViewText reads from
		// child 1.
		assertEquals(screen.getString(R.string.go2look), emptyViewText(screen));
	}

	// A favourite whose goods the shop no longer has shows the server's message
	@Test
	public void favouriteGoneShowsServerMessage() {
		ActHome home = launch();
		favour(9999, "下架商品", 1);
		ActMoreCollection screen = favourites(home);
		ListView list = list(screen);
		// The item id 9999 is passed directly instead of being read from the adapter. The screen
		// has to ask the server, and on the refusal it only shows a toast, so no activity may be
		// started.
		list.performItemClick(list.getChildAt(0), 0, 9999);
		// The reply arrives on a worker thread, so await keeps running the main looper until the
		// toast with the server's text appears.
		await(() -> "该商品不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// Logged out, change password asks to log in (here by registering), then uppwd.json updates the password
	@Test
	public void changePassword() {
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		// accountRow counts only rows, so position 3 is child 6 of layAccount. While logged out,
		// this row opens the login prompt dialog.
		accountRow(more, 3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(more.getString(R.string.needLoginToModifyPassword), text(dialog.findViewById(android.R.id.content), R.id.txtContent));
		dialog.findViewById(R.id.btnOk).performClick();
		// Confirming the dialog leads to home's account form. Registering there counts as logging
		// in, and the app then goes on to the password screen that was asked for.
		ActHome home = next(more, ActHome.class);
		home.findViewById(R.id.actAccountBtnRegister).performClick();
		submitRegistration(home, "g4pwd", "abc123", "abc123");
		ActMorePasswordModify screen = awaitNext(home, ActMorePasswordModify.class);
		// The old password is the one just registered, so the server accepts the change.
		modify(screen, "abc123", "xyz789", "xyz789");
		await(() -> screen.getString(R.string.accountPasswordModifySuccess).equals(ShadowToast.getTextOfLatestToast()));
		// The new password has to reach both the local account table and the server's users map.
		assertEquals("xyz789", storedAccount().password);
		assertEquals("xyz789", server.users().get("g4pwd"));
		// After success the screen starts More again, and next asserts that.
		next(screen, ActMore.class);
	}

	// Old, new and confirm are checked in that order; a wrong old password shows the server's message
	@Test
	public void changePasswordChecks() {
		ActHome home = launch();
		login(home, "小明", "123456");
		ActMore more = open(home, R.id.txtHome, ActMore.class);
		accountRow(more, 3).performClick();
		ActMorePasswordModify screen = next(more, ActMorePasswordModify.class);
		// Each row holds old, new and confirm values, and each fails at a different check: empty
		// old, a 17-character new password, empty confirm, and a confirm that differs. Every row
		// passes the checks that come before its own, so the hint at the same index in hints is
		// the one expected.
		String[][] refused = {{"", "abc", "abc"}, {"123456", "12345678901234567", "12345678901234567"}, {"123456", "abc", ""}, {"123456", "abc", "abd"}};
		int[] hints = {R.string.wrongOldPassword, R.string.wrongNewPassword, R.string.wrongConfirmPassword, R.string.wrongConfirm};
		// No await is used here, because these refusals must show their toast as soon as the
		// button is pressed, without a server round trip.
		for (int i = 0; i < 4; i++) {
			modify(screen, refused[i][0], refused[i][1], refused[i][2]);
			assertEquals(screen.getString(hints[i]), ShadowToast.getTextOfLatestToast());
		}
		// "654321" passes every local check, so only the server can refuse it. The stored password
		// stays unchanged and no screen is started.
		modify(screen, "654321", "abc", "abc");
		await(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("123456", storedAccount().password);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// Exit account, confirmed: the stored account is cleared and the row removed
	@Test
	public void logOut() {
		ActHome home = launch();
		login(home, "小明", "123456");
		ActMore more = open(home, R.id.txtHome, ActMore.class);
		// While logged in, the account block has the exit row at position 4.
		assertEquals(more.getString(R.string.exitAccount), text(accountRow(more, 4), R.id.listItemTxt));
		accountRow(more, 4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertFalse(application().isLogin());
		assertNull(storedAccount());
		// Seven children are four rows with the three dividers between them, so after log-out the
		// rows end at position 3, the password row.
		assertEquals(7, ((LinearLayout) more.findViewById(R.id.layAccount)).getChildCount());
		assertEquals(more.getString(R.string.accountPasswordModify), text(accountRow(more, 3), R.id.listItemTxt));
	}

	// Guide, payment, delivery, service, help and support each show their title and text; Back returns to the list
	@Test
	public void helpPages() {
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		LinearLayout rows = more.findViewById(R.id.layMore);
		int[][] pages = {{R.string.moreFirst, R.string.moreFirstDetail}, {R.string.moreSecond, R.string.moreSecondDetail},
				{R.string.moreThird, R.string.moreThirdDetail}, {R.string.moreFourth, R.string.moreFourthDetail},
				{R.string.moreFiveth, R.string.moreFivethDetail}, {R.string.moreSupport, R.string.moreSupportDetail}};
		for (int i = 0; i < 6; i++) {
			// Help rows sit at the even children of layMore, with dividers at the odd ones.
			View row = rows.getChildAt(2 * i);
			assertEquals(more.getString(pages[i][0]), text(row, R.id.listItemTxt));
			row.performClick();
			// The detail replaces the list inside the same activity. Back, sent to onKeyDown, has
			// to bring back the very same layMore view, which assertSame checks.
			assertEquals(more.getString(pages[i][0]), text(more, R.id.moreDetailTitle));
			assertEquals(more.getString(pages[i][1]), text(more, R.id.moreDetailContent));
			more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertSame(rows, more.findViewById(R.id.layMore));
		}
	}

	// The tab bar walks Home -> Search -> Treasure -> Cart -> More -> Home, each tab checked
	@Test
	public void tabBar() {
		Activity screen = launch();
		int[] tabs = {R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnA};
		int[] titles = {R.string.search, R.string.allTreasure, R.string.shoppingcart, R.string.more, R.string.yuexiangHome};
		Class<?>[] screens = {ActSearch.class, ActTreasure.class, ActShoppingcart.class, ActMore.class, ActHome.class};
		// Each step clicks a tab on the current screen. The new screen must have finished the one
		// it came from, checked its own radio button and shown its title. The last step returns to
		// home through btnA.
		for (int i = 0; i < 5; i++) {
			Activity from = screen;
			// asSubclass turns the Class<?> from the array into a Class of Activity, which is the
			// type open expects.
			screen = open(from, tabs[i], screens[i].asSubclass(Activity.class));
			assertTrue(from.isFinishing());
			assertTrue(((RadioButton) screen.findViewById(tabs[i])).isChecked());
			assertEquals(screen.getString(titles[i]), text(screen, R.id.titlebarTitle));
		}
	}

	/**
	 * Taps the greeting to reach the login form and submits it. It then waits until txtHome exists
	 * again and shows the greeting formatted with the name.
	 */
	private static void login(ActHome home, String name, String password) {
		submitLogin(loginForm(home), name, password);
		await(() -> home.findViewById(R.id.txtHome) != null);
		assertEquals(home.getString(R.string.homeTextLogin, name), text(home, R.id.txtHome));
	}

	/**
	 * Fills all three fields before pressing the button, since the screen reads them only on the
	 * click.
	 */
	private static void modify(ActMorePasswordModify screen, String old, String password, String confirm) {
		type(screen, R.id.accountPasswordOld, old);
		type(screen, R.id.accountPasswordNew, password);
		type(screen, R.id.accountPasswordConfirm, confirm);
		screen.findViewById(R.id.accountPasswordModify).performClick();
	}

	/**
	 * Builds a favourite with price 59 and a picture URL made from the id. logTime is set after
	 * creation because it decides the list order.
	 */
	private static void favour(long id, String name, long time) {
		CollectionBean bean = CollectionBean.createCollectionBean(id, name, 59, "http://client.api.shop.example/img/g" + id + "_1.png");
		bean.logTime = time;
		storeFavourite(bean);
	}

	/**
	 * Row 1 of the account block opens favourites. idle(10) gives the screen time to fill its list
	 * from the database before the caller reads it.
	 */
	private static ActMoreCollection favourites(ActHome home) {
		ActMore more = open(home, R.id.btnE, ActMore.class);
		accountRow(more, 1).performClick();
		ActMoreCollection screen = next(more, ActMoreCollection.class);
		idle(10);
		return screen;
	}
}
