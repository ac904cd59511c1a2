/*
 * Walks the Treasure tab from category to sub-category to goods list to goods detail, and on to
 * the full-screen gallery. It checks both what each screen shows and the query strings the app
 * sent to the test server. Goods lists are fetched 18 items per page, and later pages are appended
 * as the list is scrolled.
 */
package eltario.houmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends ScreenTestBase {

	// Treasure tab → category → sub-category list → its first goods page.
	@Test
	public void browseCategories() {
		ActTreasure treasure = open(launch(), R.id.btnC, ActTreasure.class);
		assertEquals("厨房用品", rowText(list(treasure), 0, R.id.listItemTxt));
		// Tapping a category row opens ActTreasureItem with that category's sub-categories.
		ActTreasureItem item = tap(treasure, 0, ActTreasureItem.class);
		assertEquals("厨房用品", text(item, R.id.titlebarTitle));
		assertEquals(3, list(item).getCount());
		assertEquals("餐具", rowText(list(item), 1, R.id.listItemTxt));
		ActTreasureList goods = tap(item, 1, ActTreasureList.class);
		assertEquals("餐具", text(goods, R.id.titlebarTitle));
		// One full page: the request below asks for size=18.
		assertEquals(18, list(goods).getCount());
		assertEquals("青花瓷饭碗", rowText(list(goods), 0, R.id.txtGoodsName));
		// lastRequest gives the query of the latest request to that path; sortid=1 belongs to the
		// first category.
		assertThat(lastRequest("/api/secondsort.json"), containsString("sortid=1"));
		assertThat(lastRequest("/api/goodslist.json"), containsString("sortid=1&secondid=102&size=18&page=1"));
	}

	// Scrolling to the end of a goods list appends the next page, then says there is no more.
	@Test
	public void nextPageOfGoodsList() {
		ActTreasureList goods = goodsList(0, 1);
		ListView list = list(goods);
		scrollToEnd(goods, list);
		// 18 rows from page 1 plus 3 from page 2 make 21.
		await(() -> list.getCount() == 21);
		assertEquals("彩瓷早餐杯", rowText(list, 20, R.id.txtGoodsName));
		assertThat(lastRequest("/api/goodslist.json"), containsString("sortid=1&secondid=102&size=18&page=2"));
		// No toast yet, because page 2 was fetched while more pages might still follow.
		assertNull(ShadowToast.getTextOfLatestToast());
		scrollToEnd(goods, list);
		// After the short second page, scrolling to the end again only reports that there are no
		// more goods.
		assertEquals("没有更多商品了", ShadowToast.getTextOfLatestToast());
	}

	// A goods tapped in a category list opens its detail with name, prices, gallery, text, comments.
	@Test
	public void goodsDetail() {
		// Third row of the first sub-category of the first category.
		ActTreasureDetail detail = detail(0, 0, 1);
		assertEquals("不锈钢汤锅", text(detail, R.id.goodsName));
		assertEquals("￥129.00", text(detail, R.id.goodsPrice));
		assertEquals("￥199.00", text(detail, R.id.makPrice));
		Gallery gallery = detail.findViewById(R.id.goodsGallery);
		assertEquals(2, gallery.getCount());
		assertEquals("http://client.api.shop.example/img/g1002_2.png", gallery.getItemAtPosition(1));
		assertEquals("三层复合底，电磁炉燃气灶通用。", text(detail, R.id.goodsDescBody).trim());
		// The count in the title matches the single comment view checked below.
		assertEquals("商品评论（1）", text(detail, R.id.goodsCommentTitle));
		ViewGroup comments = detail.findViewById(R.id.goodsTextBody);
		assertEquals("老王", text(comments.getChildAt(0), R.id.commentAuthor));
		assertEquals("炖汤很香。", text(comments.getChildAt(0), R.id.commentBody));
	}

	// A second goods whose gallery and comments fail shows none of the first goods'
	@Test
	public void secondGoodsShowsNoGalleryOfTheFirst() throws Exception {
		ActTreasureList goods = openSpecial(launch(), 0);
		// In the first special's list, the goods in row 0 has three gallery images.
		assertEquals(3, ((Gallery) tap(goods, 0, ActTreasureDetail.class).findViewById(R.id.goodsGallery)).getCount());
		// The URL passed is the first image of the row-1 goods.
		detailWithoutGallery(goods, list(goods), 1, "http://client.api.shop.example/img/g1002_1.png");
	}

	// Tapping a gallery image on the detail opens the full-screen gallery at that image.
	@Test
	public void fullScreenGallery() {
		ActTreasureDetail detail = detail(0, 0, 0);
		Gallery gallery = detail.findViewById(R.id.goodsGallery);
		// The detail gallery starts with position 1 selected, not 0.
		assertEquals(1, gallery.getSelectedItemPosition());
		// Simulates a tap on position 2, id 2; no item view is needed.
		gallery.performItemClick(null, 2, 2);
		ActTreasureFullscreenGallery full = next(detail, ActTreasureFullscreenGallery.class);
		Gallery fullGallery = find(full.getWindow().getDecorView(), Gallery.class);
		assertEquals(3, fullGallery.getCount());
		// The full-screen gallery opens at the tapped position and holds the same three images.
		assertEquals(2, fullGallery.getSelectedItemPosition());
		assertEquals("http://client.api.shop.example/img/g1001_3.png", fullGallery.getSelectedItem());
	}

	// The detail shows the market price 99.9 of goods 1001 as the special's list does.
	@Test
	public void detailKeepsMarketPriceFraction() {
		ActTreasureList goods = openSpecial(launch(), 0);
		// Both screens format the price with two decimals, so 99.9 shows as 99.90.
		assertEquals("市场价：￥99.90", rowText(list(goods), 0, R.id.txtMarketPrice));
		ActTreasureDetail detail = tap(goods, 0, ActTreasureDetail.class);
		assertEquals("￥99.90", text(detail, R.id.makPrice));
	}

	private ActTreasureList goodsList(int category, int sub) {
		ActTreasure treasure = open(launch(), R.id.btnC, ActTreasure.class);
		return tap(tap(treasure, category, ActTreasureItem.class), sub, ActTreasureList.class);
	}

	private ActTreasureDetail detail(int category, int sub, int position) {
		return tap(goodsList(category, sub), position, ActTreasureDetail.class);
	}
}
