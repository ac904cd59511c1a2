/*
 * Drives the cart's settle screen, ordering and My orders under Robolectric against the
 * ShopServer, whose recorded orders the tests read back. Cart rows, accounts and addresses are
 * written to the database first, and the screens are then reached through launch and the open,
 * next and awaitNext helpers. Some tests register users and place orders directly over HTTP
 * through ask, which goes through the same JVM proxy setting the app uses. slowProxy and answering
 * repoint http.proxyPort for a while, to delay or fake the server's replies. Each of them puts the
 * property back on the way out.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.AddressBean;
import eltario.houmate.util.URLImageManager;
import shopstub.ShopServer;

public class OrderTest extends ScreenTestBase {

	// Logged out, settle asks for login first; no address: hint; an added address, delivery time and remark go into the order
	@Test
	public void settleAndOrder() {
		// The two rows cost 2 × 59 + 1 × 129 = 247, which is the total the settle screen is
		// expected to show.
		storeCartRow(1001, "g1001", 59, null, 2, 1001);
		storeCartRow(1002, "g1002", 129, null, 1, 1002);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		// While logged out, myButton opens home's login form. Logging in there goes on to the
		// settle screen.
		ActHome home = open(cart, R.id.myButton, ActHome.class);
		submitLogin(home, "小明", "123456");
		ActShoppingcartSettle settle = awaitNext(home, ActShoppingcartSettle.class);
		assertEquals("应付总额：￥247.00", text(settle, R.id.shoppingcartSettleAllFee));
		// Settling with no address shows a toast and opens the address screen.
		ActMoreAddress addresses = open(settle, R.id.shoppingcartSettleDo, ActMoreAddress.class);
		assertEquals("请先选择收货地址", ShadowToast.getTextOfLatestToast());
		((ViewGroup) addresses.findViewById(R.id.layoutBody)).getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// choose idles before and after each selection, so each spinner is filled and the one
		// below it is refilled before it is used.
		choose(dialog, R.id.spinnerProvince, 2);
		choose(dialog, R.id.spinnerCity, 1);
		choose(dialog, R.id.spinnerRegion, 2);
		saveAddress(dialog, "科技园1号", "李雷", "13800000000");
		// In settle mode, tapping the saved address returns to settle with that address.
		clickItem((ListView) addresses.findViewById(R.id.lvDetail), 0);
		settle = next(addresses, ActShoppingcartSettle.class);
		assertEquals("地址：广东省深圳市南山区科技园1号", text(settle, R.id.accountAddressAddress));
		// rbtnEveryTime picks the delivery time that the order's remark carries, after the typed
		// note.
		settle.findViewById(R.id.rbtnEveryTime).performClick();
		type(settle, R.id.edtRemark, "放门口");
		settle.findViewById(R.id.shoppingcartSettleDo).performClick();
		ActShoppingcart done = awaitNext(settle, ActShoppingcart.class);
		ShopServer.Order order = lastOrder();
		assertEquals("下单成功，订单号：" + order.id, text(done, R.id.txtOrderId));
		assertEquals("货到付款，应付金额：￥247.00", text(done, R.id.txtPay));
		assertEquals(10001, order.userId);
		assertEquals("李雷 13800000000 广东省深圳市南山区科技园1号", order.name + " " + order.phone + " " + order.address);
		assertEquals("备注信息_放门口_最佳配送时间_任何时间均可送货", order.remark);
		assertEquals(2, order.lines.size());
		// A placed order empties the stored cart.
		assertTrue(storedCartRows().isEmpty());
	}

	// The address chosen in settle mode replaces the first stored one on the settle screen and in the order
	@Test
	public void settleTakesTheChosenAddress() {
		storeLoggedInAccount("小明", "pw", 10001);
		storeCartRow(1001, "g1001", 59, null, 1, 1001);
		// Per the asserts below, settle first shows the address with log time 2, and the list's
		// position 1 holds the one with time 1.
		address("韩梅梅", 1);
		address("李雷", 2);
		ActShoppingcart cart = open(launch(), R.id.btnD, ActShoppingcart.class);
		ActShoppingcartSettle settle = open(cart, R.id.myButton, ActShoppingcartSettle.class);
		assertEquals("收货人：李雷", text(settle, R.id.accountAddressName));
		ActMoreAddress addresses = open(settle, R.id.shoppingcartSettleAddress, ActMoreAddress.class);
		// Choosing position 1 must replace the address shown on settle and also the one sent with
		// the order.
		clickItem((ListView) addresses.findViewById(R.id.lvDetail), 1);
		settle = next(addresses, ActShoppingcartSettle.class);
		assertEquals("收货人：韩梅梅", text(settle, R.id.accountAddressName));
		settle.findViewById(R.id.shoppingcartSettleDo).performClick();
		awaitNext(settle, ActShoppingcart.class);
		assertEquals("韩梅梅", lastOrder().name);
	}

	// My orders lists the order; its detail shows the goods, with a picture that arrives after the row is shown
	@Test
	@Config(qualifiers = "h800dp")
	public void myOrders() throws Exception {
		// The amounts "2,1" give 3 pieces and 2 × 59 + 1 × 129 = 247, as the detail asserts.
		orderAndLogIn("g3buyer", "2,1");
		String picture = "http://client.api.shop.example/img/g1001_1.png";
		// With the picture forgotten both in memory and on disk, it has to be fetched over HTTP,
		// and so through the slow proxy.
		uncache(picture);
		ActMoreOrder orders = orders();
		ListView list = list(orders);
		assertEquals(1, list.getCount());
		CountDownLatch slow = new CountDownLatch(1);
		// slowProxy overwrites this property, so the old value is kept and put back in the finally
		// block.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket proxy = slowProxy(slow)) {
			clickItem(list, 0);
			ActMoreOrderDetail detail = next(orders, ActMoreOrderDetail.class);
			assertEquals("商品数量：3件", text(detail, R.id.accountOrderAmount));
			assertEquals("￥247.00", text(detail, R.id.accountOrderPriece));
			assertEquals("收货人：Li", text(detail, R.id.accountOrderReceiver));
			ListView goods = (ListView) detail.findViewById(R.id.accountOrderList);
			assertEquals(2, goods.getCount());
			// The rows are laid out while the proxy still holds the picture request, so the row is
			// shown before its image arrives.
			await(() -> goods.getChildCount() == 2);
			assertEquals("不粘炒锅", text(goods.getChildAt(0), R.id.accountOrderGoodsName));
			// Opening the latch lets the held connection through to the server.
			slow.countDown();
			ImageView image = (ImageView) goods.getChildAt(0).findViewById(R.id.accountOrderGoodsPreview);
			URLImageManager images = application().getURLImageManager();
			// The row's ImageView must end up holding exactly what isUrlLoaded(picture, true)
			// returns for the URL.
			await(() -> image.getDrawable() == images.isUrlLoaded(picture, true));
		} finally {
			// Restoring the port even when an assert fails keeps later tests talking to the
			// server.
			System.setProperty("http.proxyPort", port);
		}
	}

	// An order's second goods whose gallery and comments fail shows none of the first's
	@Test
	@Config(qualifiers = "h800dp")
	public void orderGoodsShowsNoGalleryOfTheGoodsBefore() throws Exception {
		// The order holds one each of goods 1001 and 1002. The first goods opens normally, and the
		// second is then opened while gallery and comment requests fail.
		orderAndLogIn("g3two", "1,1");
		ActMoreOrder orders = orders();
		clickItem(list(orders), 0);
		ActMoreOrderDetail detail = next(orders, ActMoreOrderDetail.class);
		ListView goods = (ListView) detail.findViewById(R.id.accountOrderList);
		clickItem(goods, 0);
		// The first goods' gallery, loaded normally, holds 3 pictures.
		assertEquals(3, ((Gallery) awaitNext(detail, ActTreasureDetail.class).findViewById(R.id.goodsGallery)).getCount());
		detailWithoutGallery(detail, goods, 1, "http://client.api.shop.example/img/g1002_1.png");
	}

	// A my-orders reply that isn't JSON closes the loading dialog and tells of the server's failure
	@Test
	public void ordersReplyNotJsonShowsServerError() throws Exception {
		storeLoggedInAccount("g3bad", "pw", register("g3bad"));
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		// Only myorder.json gets the HTML reply. Every other request still passes through to the
		// server.
		try (AutoCloseable shop = answering("myorder\\.json", "<html>busy</html>")) {
			accountRow(more, 0).performClick();
			await(() -> more.getString(R.string.serverConnectionError).equals(ShadowToast.getTextOfLatestToast()));
		}
		// The latest dialog is the loading dialog, which must be closed once the failure is
		// reported.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(more).getNextStartedActivity());
	}

	// The settle screen made again without settle data (the process restarted) closes
	@Test
	public void settleWithoutSettleDataCloses() {
		// A null settle bean makes building the settle screen finish it at once.
		application().setSettleBean(null);
		assertTrue(Robolectric.buildActivity(ActShoppingcartSettle.class).setup().get().isFinishing());
	}

	// Logged out, my orders asks for login; logging in there opens the user's orders
	@Test
	public void ordersNeedLogin() throws Exception {
		register("g3prompt");
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		accountRow(more, 0).performClick();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("查看订单需要先登录，是否现在登录？", text(hint.getWindow().getDecorView(), R.id.txtContent));
		hint.findViewById(R.id.btnOk).performClick();
		ActHome home = next(more, ActHome.class);
		submitLogin(home, "g3prompt", "pw");
		// the login reply's hide (1) and 801 are both queued before the looper runs either
		for (int i = 0; i < 750 && storedAccount() == null; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		ActMoreOrder orders = awaitNext(home, ActMoreOrder.class);
		// This user has no orders, so the orders screen shows its empty view.
		assertEquals("去看看", emptyViewText(orders));
	}

	// A logged-in user without orders gets the empty view
	@Test
	public void noOrders() throws Exception {
		storeLoggedInAccount("g3none", "pw", register("g3none"));
		assertEquals("去看看", emptyViewText(orders()));
	}

	/** More → my orders, logged in. */
	private static ActMoreOrder orders() {
		// Row 0 of the account block is My orders. When logged in, it fetches the orders and opens
		// ActMoreOrder.
		ActMore more = open(launch(), R.id.btnE, ActMore.class);
		accountRow(more, 0).performClick();
		return awaitNext(more, ActMoreOrder.class);
	}

	/**
	 * Every address gets the same phone, city and region. The street ends with the time to keep
	 * the rows distinct, and logTime gives their order.
	 */
	private static void address(String name, long time) {
		AddressBean a = new AddressBean();
		a.name = name;
		a.tel = "139";
		a.province = a.city = "北京";
		a.region = "东城区";
		a.address = "北京市东城区" + time;
		a.logTime = time;
		writeDatabase("address", db -> db.addAddressBean(a));
	}

	/**
	 * The last order the server recorded. With none recorded, get(-1) throws.
	 */
	private static ShopServer.Order lastOrder() {
		List<ShopServer.Order> orders = server.orders();
		return orders.get(orders.size() - 1);
	}

	/** Registers the user, who orders goods 1001 and 1002 in the amounts, and stores the user as logged in. */
	private static void orderAndLogIn(String name, String amounts) throws Exception {
		// The returned user id goes into the order request and into the stored account, so the app
		// and the server agree on the user.
		long user = register(name);
		ask("addorder.json?userid=" + user + "&propertyid=1001,1002&num=" + amounts + "&name=Li&phone=139&address=Road+1");
		storeLoggedInAccount(name, "pw", user);
	}

	/** Registers the user (password "pw") at the stand-in and returns the user id. */
	private static long register(String name) throws Exception {
		// The user id is read from results.userid in the JSON reply.
		return new JSONObject(ask("register.json?username=" + name + "&pwd=pw&qrpwd=pw"))
				.getJSONObject("results").getLong("userid");
	}

	private static String ask(String path) throws Exception {
		try (InputStream in = new URL("http://client.api.shop.example/api/" + path).openStream()) {
			// The "\\A" delimiter makes the Scanner return the whole stream as one token. An empty
			// reply throws instead.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Forgets a picture the process may have loaded already, as a fresh start would. */
	private static void uncache(String url) {
		resetImages();
		new File(URLImageManager.FILENAME_IMGCACHE + url.substring(7).replace("/", URLImageManager.SEPARATOR)
				.replace(":", URLImageManager.COLON) + URLImageManager.DOT_IMG).delete();
	}

	/** Becomes the app's proxy: holds its connections until the latch opens, then hands them to the stand-in. */
	private static ServerSocket slowProxy(CountDownLatch open) throws IOException {
		// Port 0 lets the system pick a free port. The property then sends the app's HTTP to this
		// socket instead of the server.
		ServerSocket proxy = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		daemon(() -> {
			// Each accepted connection waits on the latch, is then joined to the server by one
			// pipe per direction, and the next one is accepted. The loop ends when accept throws
			// after try-with-resources closes the proxy, and daemon's catch absorbs that.
			for (Socket app; (app = proxy.accept()) != null;) {
				open.await();
				Socket shop = new Socket("127.0.0.1", server.port());
				pipe(app, shop);
				pipe(shop, app);
			}
			return null;
		});
		return proxy;
	}

	private static void pipe(Socket from, Socket to) {
		daemon(() -> {
			ShopServer.pipe(from, to);
			return null;
		});
	}

	private static void daemon(Callable<Void> work) {
		// The work's exceptions are swallowed, which is how closed sockets end the proxy loop and
		// the pipes. Daemon threads do not keep the JVM alive after the tests.
		Thread thread = new Thread(() -> {
			try {
				work.call();
			} catch (Exception closed) {
				// the proxy or the connection is closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
