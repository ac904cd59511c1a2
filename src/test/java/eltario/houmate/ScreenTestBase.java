/*
 * Shared base for the app's Robolectric screen tests. It starts one ShopServer per test class,
 * mounts the SD card before each test, and offers helpers that drive screens and read stored
 * state. Navigation runs launch, then open, next and awaitNext, where next reads the Intent the
 * previous activity started and builds that activity with setup(), so every screen a test sees is
 * one the app asked for. await and idle run the main looper by hand, and await also sleeps so
 * worker threads and the server can answer between rounds. The database helpers open a fresh
 * DBHelper for each call, and answering repoints http.proxyPort for a while to fake chosen
 * replies.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import eltario.houmate.db.AccountBean;
import eltario.houmate.db.CollectionBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.util.URLImageManager;
import shopstub.ShopServer;

/**
 * Runs the app's screens under Robolectric against the stand-in shop server, which the app
 * reaches as the JVM's HTTP proxy. The server starts before the application is created, since
 * SoftApplication.onCreate already sends the install statistic.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	/**
	 * Shared by all tests of a class. Proxies restore the app's route to it through useAsProxy,
	 * and forward requests to its port.
	 */
	protected static ShopServer server;

	@BeforeClass
	public static void startServer() {
		// The server has to be running before any test builds the application, because the
		// application's onCreate already sends a request.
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
		// idleFor moves the paused main looper's clock forward by the time given and runs whatever
		// becomes due, such as delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the app's worker threads answer. */
	protected static void await(Callable<Boolean> condition) {
		// Deadline of 15 s. fail throws an AssertionError, which is an Error, so it passes the
		// catch unwrapped; only exceptions from the condition or the sleep are wrapped.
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
		// One more idle runs whatever the last round queued after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, created and resumed as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so asking again for the same start finds
		// nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the very intent the app sent, so its extras reach onCreate,
		// and setup then takes it through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until the given activity has started another, as a worker thread does, then opens it as next does. */
	protected static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
		// peekNextStartedActivity leaves the intent in place, so next still finds it.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	/** Clicks the view with the given id and opens the activity that the click started. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	/** Clicks the item at the position of the adapter view, with the item's id. */
	protected static void clickItem(AdapterView<?> view, int position) {
		// A null view is passed. A listener that reads the clicked view gets null, so tests
		// needing the row call performItemClick themselves.
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
	}

	/** The welcome screen, started from the app's launcher entry. */
	protected static ActWelcome welcome() {
		Intent launcher = application().getPackageManager()
				.getLaunchIntentForPackage(application().getPackageName());
		assertNotNull(launcher);
		return Robolectric.buildActivity(ActWelcome.class, launcher).setup().get();
	}

	/** Starts the app from its launcher entry and follows it to the home screen's gallery. */
	protected static ActHome launch() {
		ActWelcome welcome = welcome();
		// The welcome screen loads the treasure items. The 2020 ms step then lets its delayed
		// start of home fall due, and the last wait is for home's gallery to be built.
		await(() -> application().getTreasureItemBeans() != null);
		idle(2020);
		final ActHome home = next(welcome, ActHome.class);
		await(() -> home.findViewById(R.id.goods_gallery) != null);
		return home;
	}

	/** The account block's row at the position on the More screen, the dividers between rows not counted. */
	protected static View accountRow(ActMore more, int position) {
		// Rows sit at the even children of layAccount, with dividers at the odd ones, so position
		// 3 is child 6.
		return ((LinearLayout) more.findViewById(R.id.layAccount)).getChildAt(2 * position);
	}

	/** Taps the special at the position in the home gallery and opens its goods list. */
	protected static ActTreasureList openSpecial(ActHome home, int position) {
		clickItem((Gallery) home.findViewById(R.id.goods_gallery), position);
		return awaitNext(home, ActTreasureList.class);
	}

	/** Taps the home greeting, which opens the login form. */
	protected static ActHome loginForm(ActHome home) {
		home.findViewById(R.id.txtHome).performClick();
		assertNotNull(home.findViewById(R.id.actAccountBtnLogin));
		return home;
	}

	/** Taps the row at the position in the screen's list and opens the activity that the tap started. */
	protected static <T extends Activity> T tap(Activity from, int position, Class<T> type) {
		clickItem(list(from), position);
		return awaitNext(from, type);
	}

	/** Types the name and password into the login form on home and presses Login. */
	protected static void submitLogin(ActHome home, String name, String password) {
		type(home, R.id.actAccountExtUsername, name);
		type(home, R.id.actAccountExtPassword, password);
		home.findViewById(R.id.actAccountBtnLogin).performClick();
	}

	/** Types the name, password and confirmation into the register form on home and presses Register. */
	protected static void submitRegistration(ActHome home, String name, String password, String confirm) {
		type(home, R.id.actAccountExtUsername, name);
		type(home, R.id.actAccountExtPassword, password);
		type(home, R.id.actAccountExtPasswordConfirm, confirm);
		home.findViewById(R.id.actAccountBtnRegister).performClick();
	}

	/** Selects the position in the address form's spinner, once the form has filled it. */
	protected static void choose(Dialog dialog, int spinner, int position) {
		// idle(0) first runs posted work so the form has filled the spinner. idle(10) afterwards
		// lets the selection listener refill the spinners that depend on it.
		idle(0);
		((Spinner) dialog.findViewById(spinner)).setSelection(position);
		idle(10);
	}

	/** Types the street, name and phone into the address form and presses Save. */
	protected static void saveAddress(Dialog dialog, String street, String name, String tel) {
		View root = dialog.findViewById(android.R.id.content);
		type(root, R.id.edtStreat, street);
		type(root, R.id.accountAddressName, name);
		type(root, R.id.accountAddressTel, tel);
		root.findViewById(R.id.accountAddressSave).performClick();
		idle(10);
	}

	/** The list in the screen's layoutBody, or null while there is none. */
	protected static ListView list(Activity activity) {
		// find searches layoutBody depth-first, so the first ListView in child order is returned.
		return find(activity.findViewById(R.id.layoutBody), ListView.class);
	}

	/** The text of the view that the screen's layoutBody shows in place of an empty list. */
	protected static String emptyViewText(Activity screen) {
		// Child 1 of layoutBody is taken to be a TextView; any other view type makes the cast
		// throw.
		return ((TextView) ((ViewGroup) screen.findViewById(R.id.layoutBody)).getChildAt(1)).getText().toString();
	}

	/** The first view of the type in the tree under root, root included, or null. */
	protected static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The loop condition checks for ViewGroup on every round, so a leaf view that is not of
		// the type returns null at once.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row view that the list's adapter makes for the position. */
	protected static View rowView(ListView list, int position) {
		// With a null convertView, the adapter makes a new view on every call, not the one shown
		// on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the view with the id in the list's row at the position. */
	protected static String rowText(ListView list, int position, int id) {
		return text(rowView(list, position), id);
	}

	/** Selects the list's last row and tells the screen that scrolling stopped, which asks for the next page. */
	protected static void scrollToEnd(Activity activity, ListView list) {
		// idle(100) lets the selection settle first. The activity must itself be the list's
		// OnScrollListener, or the cast fails.
		list.setSelection(list.getCount() - 1);
		idle(100);
		((AbsListView.OnScrollListener) activity).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The last request the stand-in got for the path, with its query, or "" if none. */
	protected static String lastRequest(String path) {
		// The "?" keeps "a.json" from matching "a.jsonx", and reduce keeps the last match. For
		// example, of "goods.json?id=1" and "goods.json?id=2", the second is returned.
		return server.requests().stream().filter(r -> r.startsWith(path + "?")).reduce((a, b) -> b).orElse("");
	}

	/**
	 * Stands between the app and the stand-in, as a shop server in trouble would: each request whose
	 * request line the pattern finds is answered with the body, all others go on to the stand-in.
	 * Closing it points the app back at the stand-in.
	 */
	protected static AutoCloseable answering(String pattern, String body) throws IOException {
		Pattern requests = Pattern.compile(pattern);
		// Port 0 lets the system choose a port, on loopback only, with a backlog of 50.
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket app = proxy.accept();
					// Each connection gets its own thread, so a connection passed on to the server
					// does not hold up the accept loop.
					new Thread(() -> answer(app, requests, body)).start();
				}
			} catch (IOException closed) {
				// the test is done with it
			}
		});
		accept.setDaemon(true);
		accept.start();
		// Closing the socket makes accept throw, which ends the accept thread. useAsProxy then
		// sends the app to the server again.
		return () -> {
			proxy.close();
			server.useAsProxy();
		};
	}

	/** Answers the app's GET requests on one connection in turn; a passed-on one closes after its reply. */
	private static void answer(Socket app, Pattern pattern, String body) {
		try (Socket c = app) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			// Requests on one connection are handled in turn until the stream ends, with a flush
			// after each reply. Request bodies are never read.
			for (String head; !(head = readHead(in)).isEmpty(); out.flush()) {
				// Only the request line, up to the first CRLF, is matched, for example "GET
				// …/api/myorder.json?userid=1 HTTP/1.1".
				if (pattern.matcher(head.substring(0, head.indexOf("\r\n"))).find()) {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					// Content-Length lets the client keep the connection open for its next
					// request.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					out.write(bytes);
				} else {
					Socket shop = new Socket("127.0.0.1", server.port());
					// Any Connection header is removed and "Connection: close" is put in before
					// the blank line. The server then closes after its reply, the pipe ends, and
					// this method returns.
					head = head.replaceAll("(?im)^Connection:.*\r\n", "").replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n");
					shop.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
					ShopServer.pipe(shop, c);
					return;
				}
			}
		} catch (IOException e) {
			// the connection ends
		}
	}

	/** A request's head up to and with its blank line, or "" at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time, so the bytes after the blank line stay in the stream. A stream
		// that ends partway through a head returns "" and discards the part already read.
		while (!new String(head.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				return "";
			}
			head.write(b);
		}
		return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Taps the row while the shop fails the goods' gallery and comments, and checks that the detail
	 * shows only the goods' own picture and no comments, none of the goods opened before.
	 */
	protected static void detailWithoutGallery(Activity from, AdapterView<?> list, int position, String picture)
			throws Exception {
		// Both the gallery and the comment requests get a reply with code "0". The detail must
		// then show one gallery item, the goods' own picture, and an empty goodsTextBody.
		try (AutoCloseable shop = answering("goods(image|comment)\\.json", "{\"code\":\"0\",\"results\":{\"message\":\"-\"}}")) {
			clickItem(list, position);
			ActTreasureDetail detail = awaitNext(from, ActTreasureDetail.class);
			Gallery gallery = detail.findViewById(R.id.goodsGallery);
			assertEquals(1, gallery.getCount());
			assertEquals(picture, gallery.getItemAtPosition(0));
			assertEquals(0, ((ViewGroup) detail.findViewById(R.id.goodsTextBody)).getChildCount());
		}
	}

	/** Forgets the URLImageManager singleton, so the next use makes a fresh one as a new start would. */
	protected static void resetImages() {
		// Sets the private static field "manager" by reflection.
		ReflectionHelpers.setStaticField(URLImageManager.class, "manager", null);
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

	/** Opens the app's database on the table for reading, runs the work on it and closes it again. */
	protected static <T> T readDatabase(String table, Function<DBHelper, T> work) {
		// The DBHelper is made for the table, opened before the work runs and closed after it, so
		// every call sees what earlier writes committed.
		DBHelper db = new DBHelper(application(), table);
		db.openReadableDatabase();
		T result = work.apply(db);
		db.close();
		return result;
	}

	/** Opens the app's database on the table for writing, runs the work on it and closes it again. */
	protected static void writeDatabase(String table, Consumer<DBHelper> work) {
		DBHelper db = new DBHelper(application(), table);
		db.openWritableDatabase();
		work.accept(db);
		db.close();
	}

	/** The account the app has stored, or null. */
	protected static AccountBean storedAccount() {
		// Reads the account table's single row through queryOnlyAccountBean.
		return readDatabase("account", DBHelper::queryOnlyAccountBean);
	}

	/** The favourites the app has stored. */
	protected static Vector<CollectionBean> storedFavourites() {
		return readDatabase("collection", DBHelper::getAllCollectionBeans);
	}

	/** The cart rows the app has stored. */
	protected static Vector<ShoppingcartBean> storedCartRows() {
		return readDatabase("shoppingcart", DBHelper::getAllShoppingcartBeans);
	}

	/** An account with the name, password, user id and auto-login flag. */
	protected static AccountBean accountBean(String name, String password, long userId, int autoLogin) {
		AccountBean account = new AccountBean();
		account.name = name;
		account.password = password;
		account.userID = userId;
		account.autoLogin = autoLogin;
		return account;
	}

	/** Stores an account with auto-login, so the next launch starts logged in. */
	protected static void storeLoggedInAccount(String name, String password, long userId) {
		// An autoLogin of 1 makes launch() start logged in as this user.
		AccountBean account = accountBean(name, password, userId, 1);
		writeDatabase("account", db -> db.addUserAccount(account));
	}

	/** Stores a cart row for the goods, as adding it to the cart at the log time would. */
	protected static void storeCartRow(long goodsId, String name, double price, String iconUrl, int amount, long logTime) {
		// The fourth argument of createShoppingcartBean is always null here. logTime is set
		// afterwards, so the caller decides the cart order.
		ShoppingcartBean row = ShoppingcartBean.createShoppingcartBean(goodsId, name, price, null, iconUrl, amount);
		row.logTime = logTime;
		writeDatabase("shoppingcart", db -> db.addShoppingcart(row));
	}

	/** Stores the favourite, as collecting its goods would. */
	protected static void storeFavourite(CollectionBean favourite) {
		writeDatabase("collection", db -> db.addCollection(favourite));
	}
}
