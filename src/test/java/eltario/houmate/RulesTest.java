package eltario.houmate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import eltario.houmate.util.NetworkTool;
import eltario.houmate.util.ObfuseTableBase64;
import eltario.houmate.util.Tools;

public class RulesTest extends ScreenTestBase {

	// cert: Base64 over the class's own table, padded, and safe to put raw into a URL query
	@Test
	public void certIsBase64OverOwnTable() {
		String std = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		String own = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm0123456789-_";
		for (String imei : new String[] {"unknown-AndroidClient", "35", "3", "\u00ff\u00fe\u00fd"}) {
			String expected = Base64.getEncoder().encodeToString(imei.getBytes());
			StringBuilder mapped = new StringBuilder();
			for (char c : expected.toCharArray()) {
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
		assertEquals("http://h/a.json?bid=1&page=2&userid=7", Tools.getUrl("http://h/a.json", map));
		assertEquals(new HashSet<String>(Arrays.asList("userid", "keyword")), map.keySet());
		assertEquals("http://h/a.json?x=1&userid=7", Tools.getUrl("http://h/a.json?x=1", map));
	}

	// NetworkTool: no active network gives no connection; a failed or missing connection gives -1
	@Test
	public void networkFailuresAreReportedNotThrown() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertNotNull(NetworkTool.openUrl(context, "http://127.0.0.1:1/none"));
		assertEquals(-1, NetworkTool.connect(NetworkTool.openUrl(context, "http://127.0.0.1:1/none")));
		assertEquals(-1, NetworkTool.connect(null));
		NetworkTool.disconnect(null);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(NetworkTool.openUrl(context, "http://127.0.0.1:1/none"));
	}
}
