/*
 * Drives the search screen through the helpers of ScreenTestBase: each test launches the app,
 * opens ActSearch from the btnB button, enters a keyword by typing or by a faked speech result,
 * then checks toasts, dialogs, the goods list and the requests the app sent. The shared
 * assertPages checks a keyword search from its first page through its second to the end of the
 * list.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ScreenTestBase {

	// A Chinese keyword (with a space) lists 18 goods; its next page sends it encoded alike.
	@Test
	public void searchChineseKeywordAndPage() {
		ActSearch search = open(launch(), R.id.btnB, ActSearch.class);
		type(search, R.id.searchEdit, "瓷 ");
		search.findViewById(R.id.searchButton).performClick();
		// The expected query keeps the trailing space as + after the encoded character, so the app
		// must send the keyword untrimmed; assertPages appends each page number.
		assertPages(search, "keyword=%E7%93%B7+&size=18&page=");
	}

	// Empty keyword refused, clear button, no result shows the server's message in a dialog.
	@Test
	public void searchInputAndNoResult() {
		ActSearch search = open(launch(), R.id.btnB, ActSearch.class);
		search.findViewById(R.id.searchButton).performClick();
		// An empty field is refused with a toast before any search starts.
		assertEquals("请输入有效的关键字", ShadowToast.getTextOfLatestToast());
		type(search, R.id.searchEdit, "瓷");
		View clear = search.findViewById(R.id.btnClearEdit);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", text(search, R.id.searchEdit));
		// The clear button is visible only while the field has text, and it becomes INVISIBLE
		// rather than GONE.
		assertEquals(View.INVISIBLE, clear.getVisibility());
		type(search, R.id.searchEdit, "不存在");
		search.findViewById(R.id.searchButton).performClick();
		// The search shows a ProgressDialog first; waiting until the latest dialog is something
		// else lets the result dialog replace it before its title and message are read.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("没有搜索结果", dialog.getTitle().toString());
		// The message quotes the keyword exactly as it was typed.
		assertEquals("没有找到与“不存在”相关的商品", dialog.getMessage().toString());
	}

	// The recogniser's chosen word is searched, and its next page asks for that word.
	@Test
	public void voiceSearch() {
		// A resolver registered for ACTION_RECOGNIZE_SPEECH in Robolectric's package manager is
		// what makes the app find a recogniser; the next test leaves it out.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "host.speech";
		recogniser.activityInfo.name = "host.speech.Recognise";
		shadowOf(application().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		ActSearch search = open(launch(), R.id.btnB, ActSearch.class);
		search.findViewById(R.id.searchBtnSpeech).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// This returns two candidate words as the recogniser's result for the exact intent the app
		// started.
		shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("青瓷", "瓷"))));
		AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
		// The candidates are offered in the order returned, so item 1 is the second word; picking
		// it fills the field and starts the search.
		assertEquals("瓷", words.getListView().getAdapter().getItem(1));
		shadowOf(words).clickOnItem(1);
		assertEquals("瓷", text(search, R.id.searchEdit));
		// With no trailing space, no + follows the encoded keyword here.
		assertPages(search, "keyword=%E7%93%B7&size=18&page=");
	}

	// Without a recogniser the speech button shows a hint dialog.
	@Test
	public void voiceSearchWithoutRecogniser() {
		ActSearch search = open(launch(), R.id.btnB, ActSearch.class);
		search.findViewById(R.id.searchBtnSpeech).performClick();
		ShadowAlertDialog hint = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("语音搜索", hint.getTitle().toString());
		assertEquals("没有找到语音识别程序", hint.getMessage().toString());
	}

	/**
	 * Expects 18 rows on page 1 and 22 after page 2, so page 2 adds 4 rows; a third scroll to the
	 * end only shows the "no more" toast.
	 */
	private static void assertPages(ActSearch search, String query) {
		await(() -> list(search) != null);
		ListView list = list(search);
		assertEquals(18, list.getCount());
		assertEquals("青花瓷饭碗", rowText(list, 0, R.id.txtGoodsName));
		// lastRequest gives the latest goodslist request, so the page number is checked right
		// after each load.
		assertThat(lastRequest("/api/goodslist.json"), containsString(query + "1"));
		scrollToEnd(search, list);
		await(() -> list.getCount() == 22);
		assertThat(lastRequest("/api/goodslist.json"), containsString(query + "2"));
		scrollToEnd(search, list);
		assertEquals("没有更多商品了", ShadowToast.getTextOfLatestToast());
	}
}
