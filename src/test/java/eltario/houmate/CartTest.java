/*
 * Covers the shopping cart and favourites. Goods are added from a detail screen, rows are edited
 * and deleted in ActShoppingcart, and opening a cart row fetches the goods' detail. Each result is
 * checked against the rows read back from the local database. Cart totals are recomputed after
 * every change, and the expected counts and prices below follow from the stored amounts and unit
 * prices.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.CollectionBean;
import eltario.houmate.db.ShoppingcartBean;

public class CartTest extends ScreenTestBase {

	/**
	 * Picture given to seeded cart rows; the favourite test expects it to be carried over.
	 */
	private static final String ICON = "http://client.api.shop.example/img/g1002_1.png";

	// Empty amount adds 1, a second add sums up, 0 and a number past an int are refused; the dialog leads to the cart
	@Test
	public void addToCart() {
		ActTreasureDetail detail = detail(0);
		// With the amount field empty, one piece is added and a hint dialog appears.
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		// Go2Look only dismisses the hint and stays on the detail.
		hint.findViewById(R.id.btnGo2Look).performClick();
		assertFalse(hint.isShowing());
		// Adds 2 more to the same goods, giving the amount of 3 checked below.
		type(detail, R.id.goodsAmounts, "2");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		type(detail, R.id.goodsAmounts, "0");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		assertEquals("输入的数量不能为0", ShadowToast.getTextOfLatestToast());
		// Resets the toast so the next check cannot pass on the toast from the "0" case.
		ShadowToast.reset();
		// Eleven digits do not fit in an int, and the app answers with the same zero-amount toast.
		type(detail, R.id.goodsAmounts, "99999999999");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		assertEquals("输入的数量不能为0", ShadowToast.getTextOfLatestToast());
		Vector<ShoppingcartBean> rows = storedCartRows();
		// The two successful adds merged into one row instead of creating two.
		assertEquals(1, rows.size());
		assertEquals(1001, rows.get(0).product_id);
		assertEquals(3, rows.get(0).amount);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnGo2Settle).performClick();
		ActShoppingcart cart = next(detail, ActShoppingcart.class);
		assertEquals("共3件商品", text(cart, R.id.statisticAllAmount));
	}

	// Logged out, collecting asks for login and leads to the login form; logged in, the goods is stored
	@Test
	public void addToFavourites() {
		ActTreasureDetail detail = detail(0);
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("收藏商品需要先登录，是否现在登录？", text(hint.getWindow().getDecorView(), R.id.txtContent));
		hint.findViewById(R.id.btnOk).performClick();
		ActHome home = next(detail, ActHome.class);
		submitLogin(home, "小明", "123456");
		// After a successful login the form finishes and control returns to the detail.
		await(home::isFinishing);
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		CollectionBean row = storedFavourites().get(0);
		assertEquals(1001, row.goods_id);
		assertEquals("http://client.api.shop.example/img/g1001_1.png", row.imgPath);
	}

	// Rows, count and total; a non-number amount is refused, a number is saved; delete to the empty view
	@Test
	public void editAndEmptyTheCart() {
		// Row 1: unit price 59 and 2 pieces; with 1 piece at 129 in the other row, the cart holds
		// 3 pieces and 59×2+129 = 247.
		storeCartRow(1001, "不粘炒锅", 59, ICON, 2, 1);
		storeCartRow(1002, "不锈钢汤锅", 129, ICON, 1, 2);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		assertEquals("共3件商品", text(cart, R.id.statisticAllAmount));
		assertEquals("￥247.00", text(cart, R.id.statisticAllFees));
		// The 1002 row is listed first, at position 0.
		assertEquals("不锈钢汤锅", text(row(cart, 0), R.id.shoppingcartName));
		assertEquals("2件", text(row(cart, 1), R.id.shoppingcartPiece));
		Dialog edit = edit(cart, 1);
		// A non-number is refused and the dialog stays open.
		type(edit.getWindow().getDecorView(), R.id.dialogShoppingcartPiece, "x");
		edit.findViewById(R.id.dialogShoppingcartSave).performClick();
		assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		type(edit.getWindow().getDecorView(), R.id.dialogShoppingcartPiece, "4");
		edit.findViewById(R.id.dialogShoppingcartSave).performClick();
		// Runs the pending UI update so the totals are redrawn before they are read.
		idle(0);
		assertEquals("共5件商品", text(cart, R.id.statisticAllAmount));
		// 4 pieces at 59 plus 1 at 129 give 5 pieces and 365.
		assertEquals("￥365.00", text(cart, R.id.statisticAllFees));
		assertEquals(4, storedCartRows().get(1).amount);
		edit(cart, 0).findViewById(R.id.dialogShoppingcartDelete).performClick();
		idle(0);
		// Deleting the 1-piece row leaves the 4 pieces of the 1001 row.
		assertEquals("共4件商品", text(cart, R.id.statisticAllAmount));
		assertEquals(1, storedCartRows().size());
		edit(cart, 0).findViewById(R.id.dialogShoppingcartDelete).performClick();
		idle(0);
		assertTrue(storedCartRows().isEmpty());
		// With no rows left, the list is removed and the empty view takes its place.
		assertEquals(null, cart.findViewById(R.id.lvDetail));
		assertEquals("去看看", emptyViewText(cart));
	}

	// Opening a cart item: the detail opened from the cart gets the row's picture, so a favourite keeps it
	@Test
	public void cartItemOpensDetailWithItsPicture() {
		// Logged in, so the favourite is stored at once without the login prompt.
		storeLoggedInAccount("小明", "123456", 10001);
		storeCartRow(1002, "不锈钢汤锅", 129, ICON, 1, 1);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		clickItem((ListView) cart.findViewById(R.id.lvDetail), 0);
		// The detail opens only after its data is fetched, so the test waits for the started
		// activity.
		ActTreasureDetail detail = awaitNext(cart, ActTreasureDetail.class);
		assertEquals("不锈钢汤锅", text(detail, R.id.goodsName));
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals(ICON, storedFavourites().get(0).imgPath);
	}

	// Opening a cart item without network, or with the server unreachable, says so
	@Test
	public void cartItemWithoutNetworkOrServer() throws Exception {
		storeCartRow(1002, "不锈钢汤锅", 129, ICON, 1, 1);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		ListView list = (ListView) cart.findViewById(R.id.lvDetail);
		ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the tap only shows a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		clickItem(list, 0);
		await(() -> "没有可用的网络，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(network);
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
		// so a proxy on that port refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			clickItem(list, 0);
			await(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the proxy port so later tests reach the test server again.
			System.setProperty("http.proxyPort", port);
		}
		// Neither failure started an activity.
		assertEquals(null, shadowOf(cart).getNextStartedActivity());
	}

	private static View row(ActShoppingcart cart, int position) {
		return rowView((ListView) cart.findViewById(R.id.lvDetail), position);
	}

	/**
	 * The row's edit link opens its dialog, which is the latest one shown.
	 */
	private static Dialog edit(ActShoppingcart cart, int position) {
		row(cart, position).findViewById(R.id.txtEdit).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Home gallery → the first special's list → the goods in the given row's detail. */
	private static ActTreasureDetail detail(int row) {
		return tap(openSpecial(launch(), 0), row, ActTreasureDetail.class);
	}
}
