package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.AccountBean;
import eltario.houmate.db.CollectionBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.db.ShoppingcartBean;

public class CartTest extends ScreenTestBase {

	private static final String ICON = "http://client.api.shop.example/img/g1002_1.png";

	// J18: empty amount adds 1, a second add sums up, 0 is refused; the dialog leads to the cart
	@Test
	public void addToCart() {
		ActTreasureDetail detail = detail(0);
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		hint.findViewById(R.id.btnGo2Look).performClick();
		assertFalse(hint.isShowing());
		type(detail, R.id.goodsAmounts, "2");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		type(detail, R.id.goodsAmounts, "0");
		detail.findViewById(R.id.goodsAdd2ShoppingCart).performClick();
		assertEquals("输入的数量不能为0", ShadowToast.getTextOfLatestToast());
		Vector<ShoppingcartBean> rows = cart();
		assertEquals(1, rows.size());
		assertEquals(1001, rows.get(0).product_id);
		assertEquals(3, rows.get(0).amount);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnGo2Settle).performClick();
		ActShoppingcart cart = next(detail, ActShoppingcart.class);
		assertEquals("共3件商品", text(cart, R.id.statisticAllAmount));
	}

	// J19: logged out, collecting asks for login and leads to the login form; logged in, the goods is stored
	@Test
	public void addToFavourites() {
		ActTreasureDetail detail = detail(0);
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("收藏商品需要先登录，是否现在登录？", text(hint.getWindow().getDecorView(), R.id.txtContent));
		hint.findViewById(R.id.btnOk).performClick();
		ActHome home = next(detail, ActHome.class);
		type(home, R.id.actAccountExtUsername, "小明");
		type(home, R.id.actAccountExtPassword, "123456");
		home.findViewById(R.id.actAccountBtnLogin).performClick();
		await(home::isFinishing);
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		CollectionBean row = favourites().get(0);
		assertEquals(1001, row.goods_id);
		assertEquals("http://client.api.shop.example/img/g1001_1.png", row.imgPath);
	}

	// J20: rows, count and total; a non-number amount is refused, a number is saved; delete to the empty view
	@Test
	public void editAndEmptyTheCart() {
		store(1001, "不粘炒锅", 59, 2, 1);
		store(1002, "不锈钢汤锅", 129, 1, 2);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		assertEquals("共3件商品", text(cart, R.id.statisticAllAmount));
		assertEquals("￥247.00", text(cart, R.id.statisticAllFees));
		assertEquals("不锈钢汤锅", text(row(cart, 0), R.id.shoppingcartName));
		assertEquals("2件", text(row(cart, 1), R.id.shoppingcartPiece));
		Dialog edit = edit(cart, 1);
		type(edit.getWindow().getDecorView(), R.id.dialogShoppingcartPiece, "x");
		edit.findViewById(R.id.dialogShoppingcartSave).performClick();
		assertEquals("请输入有效的数字", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isShowing());
		type(edit.getWindow().getDecorView(), R.id.dialogShoppingcartPiece, "4");
		edit.findViewById(R.id.dialogShoppingcartSave).performClick();
		idle(0);
		assertEquals("共5件商品", text(cart, R.id.statisticAllAmount));
		assertEquals("￥365.00", text(cart, R.id.statisticAllFees));
		assertEquals(4, cart().get(1).amount);
		edit(cart, 0).findViewById(R.id.dialogShoppingcartDelete).performClick();
		idle(0);
		assertEquals("共4件商品", text(cart, R.id.statisticAllAmount));
		assertEquals(1, cart().size());
		edit(cart, 0).findViewById(R.id.dialogShoppingcartDelete).performClick();
		idle(0);
		assertTrue(cart().isEmpty());
		assertEquals(null, cart.findViewById(R.id.lvDetail));
		View empty = ((ViewGroup) cart.findViewById(R.id.layoutBody)).getChildAt(1);
		assertEquals("去看看", ((TextView) empty).getText().toString());
	}

	// J20 open an item, slip 5: the detail opened from the cart gets the row's picture, so a favourite keeps it
	@Test
	public void cartItemOpensDetailWithItsPicture() {
		logIn();
		store(1002, "不锈钢汤锅", 129, 1, 1);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		click((ListView) cart.findViewById(R.id.lvDetail), 0);
		ActTreasureDetail detail = started(cart, ActTreasureDetail.class);
		assertEquals("不锈钢汤锅", text(detail, R.id.goodsName));
		detail.findViewById(R.id.goodsAdd2Collection).performClick();
		assertEquals(ICON, favourites().get(0).imgPath);
	}

	// slip 6: opening a cart item without network, or with the server unreachable, says so
	@Test
	public void cartItemWithoutNetworkOrServer() throws Exception {
		store(1002, "不锈钢汤锅", 129, 1, 1);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		ListView list = (ListView) cart.findViewById(R.id.lvDetail);
		ConnectivityManager cm = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(list, 0);
		await(() -> "没有可用的网络，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(network);
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			click(list, 0);
			await(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(null, shadowOf(cart).getNextStartedActivity());
	}

	private static void logIn() {
		AccountBean account = new AccountBean();
		account.name = "小明";
		account.password = "123456";
		account.userID = 10001;
		account.autoLogin = 1;
		DBHelper db = new DBHelper(application(), "account");
		db.openWritableDatabase();
		db.addUserAccount(account);
		db.close();
	}

	private static void store(long id, String name, double price, int amount, long time) {
		ShoppingcartBean row = ShoppingcartBean.createShoppingcartBean(id, name, price, null, ICON, amount);
		row.logTime = time;
		DBHelper db = new DBHelper(application(), "shoppingcart");
		db.openWritableDatabase();
		db.addShoppingcart(row);
		db.close();
	}

	private static Vector<CollectionBean> favourites() {
		DBHelper db = new DBHelper(application(), "collection");
		db.openReadableDatabase();
		Vector<CollectionBean> rows = db.getAllCollectionBeans();
		db.close();
		return rows;
	}

	private static Vector<ShoppingcartBean> cart() {
		DBHelper db = new DBHelper(application(), "shoppingcart");
		db.openReadableDatabase();
		Vector<ShoppingcartBean> rows = db.getAllShoppingcartBeans();
		db.close();
		return rows;
	}

	private static View row(ActShoppingcart cart, int position) {
		ListView list = (ListView) cart.findViewById(R.id.lvDetail);
		return list.getAdapter().getView(position, null, list);
	}

	private static Dialog edit(ActShoppingcart cart, int position) {
		row(cart, position).findViewById(R.id.txtEdit).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** Home gallery → the first special's list → the goods in the given row's detail. */
	private static ActTreasureDetail detail(int row) {
		ActHome home = launch();
		click((AdapterView<?>) home.findViewById(R.id.goods_gallery), 0);
		ActTreasureList list = started(home, ActTreasureList.class);
		click((ListView) ((ViewGroup) list.findViewById(R.id.layoutBody)).getChildAt(0), row);
		return started(list, ActTreasureDetail.class);
	}

	private static void click(AdapterView<?> view, int position) {
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}
}
