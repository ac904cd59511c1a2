/*
 * Drives the account screens in ActHome through ScreenTestBase helpers and checks the results in
 * three places: the test server's user map, the application's stored AccountBean, and the home
 * greeting line. Login and registration finish on a background thread, so each test submits a form
 * and then polls with await. Refused input is checked on the spot, inside refused. The server
 * already holds one account with password "123456", which the login tests, the taken-name case and
 * store() all rely on.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eltario.houmate.db.AccountBean;
import eltario.houmate.ui.DialogFastRegisterMessage;

public class AccountTest extends ScreenTestBase {

	// Greeting → login form; show-password box; success stores the account and greets by name
	@Test
	public void loginStoresAccountAndGreetsByName() {
		ActHome home = loginForm(launch());
		EditText password = (EditText) home.findViewById(R.id.actAccountExtPassword);
		home.findViewById(R.id.actAccountCbxShowPassword1).performClick();
		// Ticking the show-password box switches the field from a masked input type to a
		// visible-password text type.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		submitLogin(home, "小明", "123456");
		// The greeting changes only after the server answers, so it is polled instead of read at
		// once.
		await(() -> greeting(home).equals(home.getString(R.string.homeTextLogin, "小明")));
		AccountBean stored = storedAccount();
		assertEquals("小明", stored.name);
		assertEquals("123456", stored.password);
		// The same user ID that store() puts into its stored account.
		assertEquals(10001, stored.userID);
		// A fresh login stores the account with auto-login set to 1, which is the value
		// storedAccountLogsInAutomaticallyAtStart later relies on.
		assertEquals(1, stored.autoLogin);
	}

	// Empty or >16-char name or password refused with toast and shake; wrong password: server's message
	@Test
	public void loginRefusesBadInputAndShowsServerMessage() {
		ActHome home = loginForm(launch());
		// 17 characters, one more than the 16-character limit.
		String tooLong = "12345678901234567";
		refused(home, () -> submitLogin(home, "", "123456"), R.id.actAccountExtUsername, R.string.wrongUserName);
		refused(home, () -> submitLogin(home, tooLong, "123456"), R.id.actAccountExtUsername, R.string.wrongUserName);
		refused(home, () -> submitLogin(home, "小明", ""), R.id.actAccountExtPassword, R.string.wrongPassword);
		refused(home, () -> submitLogin(home, "小明", tooLong), R.id.actAccountExtPassword, R.string.wrongPassword);
		submitLogin(home, "小明", "654321");
		// The wrong password is rejected by the server and not by the form, so its toast arrives
		// later and must be awaited.
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The title bar still shows the login title, so the form was not left after the failed
		// login.
		assertEquals(home.getString(R.string.actionAizhiguAccount, home.getString(R.string.login)),
				text(home, R.id.titlebarTitle));
	}

	// Register form → register.json, then automatic login
	@Test
	public void registerLogsInAutomatically() {
		ActHome home = registerForm(launch());
		submitRegistration(home, "g1新用户", "abc123", "abc123");
		await(() -> greeting(home).equals(home.getString(R.string.homeTextLogin, "g1新用户")));
		// The server's user map now holds the new name with the chosen password, which shows that
		// registration reached it.
		assertEquals("abc123", server.users().get("g1新用户"));
		assertEquals("g1新用户", storedAccount().name);
	}

	// The form's checks (name, password, confirm, match) and a taken name's server message
	@Test
	public void registerRefusesBadInputAndTakenName() {
		ActHome home = registerForm(launch());
		String tooLong = "12345678901234567";
		// Each case makes exactly one input wrong. The order mirrors the form's checks: name
		// first, then password, then confirmation, then whether the two passwords match.
		refused(home, () -> submitRegistration(home, "", "abc", "abc"), R.id.actAccountExtUsername, R.string.wrongUserName);
		refused(home, () -> submitRegistration(home, tooLong, "abc", "abc"), R.id.actAccountExtUsername, R.string.wrongUserName);
		refused(home, () -> submitRegistration(home, "g1甲", "", "abc"), R.id.actAccountExtPassword, R.string.wrongPassword);
		refused(home, () -> submitRegistration(home, "g1甲", tooLong, "abc"), R.id.actAccountExtPassword, R.string.wrongPassword);
		refused(home, () -> submitRegistration(home, "g1甲", "abc", ""), R.id.actAccountExtPasswordConfirm, R.string.wrongConfirmPassword);
		refused(home, () -> submitRegistration(home, "g1甲", "abc", tooLong), R.id.actAccountExtPasswordConfirm, R.string.wrongConfirmPassword);
		refused(home, () -> submitRegistration(home, "g1甲", "abc", "abd"), R.id.actAccountExtPasswordConfirm, R.string.wrongConfirm);
		// None of the refused submits reached the server, so the name was never registered.
		assertFalse(server.users().containsKey("g1甲"));
		submitRegistration(home, "小明", "abc", "abc");
		await(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		// The taken name keeps its original password, so the second registration changed nothing.
		assertEquals("123456", server.users().get("小明"));
	}

	// Quick register by phone: checked number, a random password (not the number's tail), dialog,
	// OK opens password change with the password shown (as text)
	@Test
	public void quickRegisterByPhoneOpensPasswordChange() {
		ActHome home = registerForm(launch());
		// The expected message is the phone hint with "!" appended.
		refused(home, () -> quickRegister(home, "12345678901"), R.id.actAccountExtPhoneNum,
				home.getString(R.string.phoneNumHint) + "!");
		quickRegister(home, "13912345678");
		await(() -> ShadowDialog.getLatestDialog() instanceof DialogFastRegisterMessage);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View shown = dialog.getWindow().getDecorView();
		assertEquals(home.getString(R.string.txtUserId, "13912345678"), text(shown, R.id.txtUserId));
		String password = server.users().get("13912345678");
		// The server-side password is six digits and differs from the phone number's last six
		// digits.
		assertTrue(password.matches("\\d{6}") && !password.equals("345678"));
		assertEquals(home.getString(R.string.txtUserPassword, password), text(shown, R.id.txtUserPw));
		dialog.findViewById(R.id.btnOk).performClick();
		// Runs pending main-looper work so that the activity started by OK is recorded.
		idle(0);
		ActMorePasswordModify modify = next(home, ActMorePasswordModify.class);
		assertEquals(password, text(modify, R.id.accountPasswordOld));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				((EditText) modify.findViewById(R.id.accountPasswordOld)).getInputType());
	}

	// A stored account with auto-login is logged in at start and statistic flag 5 is sent
	@Test
	public void storedAccountLogsInAutomaticallyAtStart() {
		// Counting beforehand means the check looks for exactly one more "5", whatever flags
		// earlier tests left on the server.
		int before = Collections.frequency(server.flags(), "5");
		// Stored before launch, so start-up finds the account with auto-login on.
		store("小明", 1);
		ActHome home = launch();
		// Checked without waiting: the login state and the greeting are ready as soon as launch
		// returns, while the statistic flag is sent later.
		assertTrue(application().isLogin());
		assertEquals(home.getString(R.string.homeTextLogin, "小明"), greeting(home));
		await(() -> Collections.frequency(server.flags(), "5") == before + 1);
	}

	// Logging in as another user than the stored one greets the new user, not the stored one
	@Test
	public void greetingShowsUserLoggedInOverStoredAccount() {
		// With auto-login 0, start-up does not log in and shows the default greeting.
		store("g1旧账号", 0);
		ActHome home = launch();
		assertEquals(home.getString(R.string.homeTextDef), greeting(home));
		submitLogin(loginForm(home), "小明", "123456");
		// Waits for both the login state and the greeting view, so that greeting() reads the
		// refreshed line.
		await(() -> application().isLogin() && home.findViewById(R.id.txtHome) != null);
		assertEquals(home.getString(R.string.homeTextLogin, "小明"), greeting(home));
	}

	private static ActHome registerForm(ActHome home) {
		loginForm(home).findViewById(R.id.actAccountBtnRegister).performClick();
		// The confirm-password field exists only on the register form, so its presence shows that
		// the form switched.
		assertNotNull(home.findViewById(R.id.actAccountExtPasswordConfirm));
		return home;
	}

	private static void quickRegister(ActHome home, String phone) {
		type(home, R.id.actAccountExtPhoneNum, phone);
		home.findViewById(R.id.actAccountBtnOkFast).performClick();
	}

	private static void refused(ActHome home, Runnable click, int field, int message) {
		refused(home, click, field, home.getString(message));
	}

	/** The click is refused on the spot: the toast, and the field shakes. */
	private static void refused(ActHome home, Runnable click, int field, String message) {
		View view = home.findViewById(field);
		// Clears any shake left by an earlier refusal, so the animation check below can only pass
		// because of this click.
		view.clearAnimation();
		// Drops the earlier toast, so a stale message cannot satisfy the assertion.
		ShadowToast.reset();
		click.run();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNotNull(view.getAnimation());
	}

	private static String greeting(ActHome home) {
		View line = home.findViewById(R.id.txtHome);
		// Returns "" while the greeting line is absent, so await conditions can poll this without
		// a null check.
		return line == null ? "" : text(home, R.id.txtHome);
	}

	private static void store(String name, int autoLogin) {
		// Uses the same password and user ID as the server's existing account.
		application().setAccountBean(accountBean(name, "123456", 10001, autoLogin));
	}
}
