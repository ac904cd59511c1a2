/*
 * Checks small rules of the app's utilities, outside any screen: the cert encoding of
 * ObfuseTableBase64, the parameter order of Tools.getUrl, DBHelper's upgrade, Tools.cutError and
 * Tools.checkPhone. Only the upgrade test touches the database, through storeLoggedInAccount and
 * storedAccount from ScreenTestBase.
 */
package eltario.houmate;

import static org.junit.Assert.*;


import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

import eltario.houmate.db.DBHelper;
import eltario.houmate.util.ObfuseTableBase64;
import eltario.houmate.util.Tools;

public class RulesTest extends ScreenTestBase {

	// cert: Base64 over the class's own table, padded, and safe to put raw into a URL query
	@Test
	public void certIsBase64OverOwnTable() {
		String std = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String own = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm0123456789-_";
		// The inputs cover every padding case: "3" is 1 byte and gives "==", "35" is 2 bytes and
		// gives "=", and the 21-byte first input needs none.
		for (String imei : new String[] {"unknown-AndroidClient", "35", "3", "\u00ff\u00fe\u00fd"}) {
			String expected = Base64.getEncoder().encodeToString(imei.getBytes());
			StringBuilder mapped = new StringBuilder();
			for (char c : expected.toCharArray()) {
				// Each standard Base64 character is replaced by the character at the same index in
				// own, and '=' is kept. Indices 62 and 63 turn '+' and '/' into '-' and '_', which
				// is why the regex below admits only URL-safe characters.
				mapped.append(c == '=' ? '=' : own.charAt(std.indexOf(c)));
			}
			String cert = new String(ObfuseTableBase64.encode(imei.getBytes()));
			assertEquals(mapped.toString(), cert);
			assertTrue(cert.matches("[A-Za-z0-9_=-]*"));
		}
	}

	// getUrl: known keys in their fixed order and taken out of the map, others kept, nulls skipped
	@Test
	public void urlParametersFollowTheFixedOrder() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", "2");
		map.put("bid", "1");
		map.put("userid", "7");
		map.put("keyword", null);
		// bid and page come out first, in that order, and are removed from the map. userid follows
		// and stays in the map. The null keyword is skipped but stays too.
		assertEquals("http://h/a.json?bid=1&page=2&userid=7", Tools.getUrl("http://h/a.json", map));
		assertEquals(new HashSet<String>(Arrays.asList("userid", "keyword")), map.keySet());
		// Only userid is left to add, and since the URL already has a query, it is joined with
		// '&'.
		assertEquals("http://h/a.json?x=1&userid=7", Tools.getUrl("http://h/a.json?x=1", map));
	}

	// A raised version upgrades an existing install on the handle it is given: tables dropped and made anew
	@Test
	public void upgradeRemakesTablesOnGivenDatabase() {
		storeLoggedInAccount("小明", "123456", 1);
		DBHelper helper = new DBHelper(application(), "account");
		// Calling onUpgrade from version 1 to 2 on the helper's own handle has to drop the account
		// stored just before, so none is read afterwards.
		helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		helper.close();
		assertNull(storedAccount());
	}

	// cutError takes out a paired key tag only, not up to a later unrelated self-closing marker
	@Test
	public void cutErrorKeepsLaterSelfClosingMarker() {
		// The closing tag is written "<\/err>", as JSON escapes it. Only the text from "<err>" to
		// that tag is removed, and the later "<br/>" stays.
		assertEquals("{\"a\":\"\",\"b\":\"<br/>\"}",
				Tools.cutError("{\"a\":\"<err>bad<\\/err>\",\"b\":\"<br/>\"}", "err"));
	}

	// checkPhone takes a mobile number and refuses an empty one
	@Test
	public void checkPhoneRefusesEmptyNumber() {
		assertTrue(Tools.checkPhone("13912345678"));
		assertFalse(Tools.checkPhone(""));
	}
}
