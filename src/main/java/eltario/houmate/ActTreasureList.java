/*
 * Shows a paged goods list for one sub-category and opens a goods detail screen for a tapped row.
 * The first page arrives in the "detail_json" extra. Later pages of 18 are requested when
 * scrolling stops at the bottom, and are appended to goodsItems on the UI thread through the
 * UPDATE_LIST message. A tap starts a chain of three requests for the same goods id: info, then
 * images, then comments. inflateByJson starts each next step, and the handler opens
 * ActTreasureDetail at the end. hasMore, page and shouldNotShow carry the paging state between
 * onScrollStateChanged, inflateByJson and the handler.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsListAdapter;
import eltario.houmate.bean.GoodsBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

public class ActTreasureList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
																												 JsonInflater, AbsListView.OnScrollListener, DialogInterface.OnDismissListener
{
	private SoftApplication application;
	/**
	 * Supplies the drawables that the REFRESH_NETWORK_IMG message puts into row image views.
	 */
	private URLImageManager urlImgMag;

	private LinearLayout layoutBody;
	private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart, btnMore;
	private Button btnTitlebarRight;


	private TextView txtTitleView;

	// sectionzero: 商品列表
	private Vector<GoodsBean> goodsItems;
	private GoodsListAdapter listAdapter;
	private ListView listGoods;

	// sectionfive: 传递信息
	private String detailJson, goodsIconUrlSelected, commentJson, galleryJson;
	/**
	 * Kept from the tap so that all three chained requests ask for the same goods.
	 */
	private String good_id;
	private String title;

	// sectionsix: 商品加载
	private String first_sort_id, second_sort_id;
	/**
	 * Created on the UI thread; inflateByJson runs on the URL thread and hands everything that
	 * touches views or goodsItems to this handler.
	 */
	private Handler handler;

	private URLDataThread currentURLThread;
	private ProgressDialog dlgLoading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication)getApplication();


		urlImgMag = application.getURLImageManager();


		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		first_sort_id = intent.getStringExtra("first_sort_id");
		second_sort_id = intent.getStringExtra("second_sort_id");
		// goodsItems is still null here, so addGoodsItems creates the vector from the page-1 reply
		// requested by ActTreasureItem.
		goodsItems = addGoodsItems(goodsItems, intent.getStringExtra("detail_json"));


		initViews$Handler();

		btnTreasure.setChecked(true);


		application.addActivity(this);
	}

	/**
	 * Appends one bean per "results" element to beans, creating the vector if null, and returns
	 * it. On a JSONException it returns the vector with the rows added before the failure.
	 */
	private Vector<GoodsBean> addGoodsItems(Vector<GoodsBean> beans, String dataStr)
	{
		try
		{
			JSONObject json = new JSONObject(dataStr);
			JSONArray arrData = json.getJSONArray("results");
			int size = arrData.length();

			// 18 is the page size sent with each request, so a shorter page is the last one. For
			// example, 10 rows sets hasMore false and re-arms the one-time "no more" toast.
			if(size < 18)
			{
				hasMore = false;
				shouldNotShow = false;
			}

			if(beans == null)
				beans = new Vector<GoodsBean>();

			for(int i = 0; i < size; i++)
			{
				JSONObject obj = (JSONObject)arrData.get(i);
				GoodsBean bean = new GoodsBean();

				bean.name = obj.getString("name");
				bean.goods_id = obj.getLong("goods_id");
				bean.imgPath = obj.getString("image");
				bean.price = obj.getDouble("price");
				bean.marketPrice = obj.getDouble("mart_price");


				beans.add(bean);
			}


			return beans;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}


		return beans;
	}

	private void initViews$Handler()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				ImageView imgView;
				Drawable drawable;
				String tagStr;

				switch(msg.what)
				{
				case Const.REFRESH_NETWORK_IMG:
					imgView = (ImageView)msg.obj;
					tagStr = String.valueOf(imgView.getTag());
					// String.valueOf turns a null tag into "null", which is 4 characters, so the
					// length test skips views without a real tag.
					if(tagStr != null && tagStr.length() > 4)
					{
						drawable = urlImgMag.isUrlLoaded(tagStr, true);
						imgView.setImageDrawable(drawable);
					}
					listAdapter.notifyDataSetChanged();
					break;
				case Const.DISMISS_LOADING_DIALOG:
					Tools.hideDialogLoading(dlgLoading);
					break;
				case Const.ACT$HOME_INFLATE_FAILD:
					Tools.showToast(ActTreasureList.this, msg.obj.toString());
					break;
				case Const.ACT$TREASURE_UPDATE_LIST_EMPTY:
					Tools.showToast(ActTreasureList.this, getString(R.string.noMoreList));
					break;
				case Const.UPDATE_LIST:
					// page advances and hasMore is reset before appending, so a short page turns
					// hasMore back off. For example, page 2 with 18 rows leaves page 3 and hasMore
					// true; page 3 with 5 rows leaves page 4 and hasMore false.
					++page;
					hasMore = true;
					goodsItems = addGoodsItems(goodsItems, msg.obj.toString());
					listAdapter.notifyDataSetChanged();
					break;
				case Const.CHANGE_LINEARBODY:
					final Intent intent = new Intent(ActTreasureList.this,
																					 ActTreasureDetail.class);

					// galleryJson and commentJson may be null here when those requests returned
					// another code.
					intent.putExtra("detail_json", detailJson);
					intent.putExtra("gallery_json", galleryJson);
					intent.putExtra("comment_json", commentJson);
					intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
					intent.putExtra("body_type", Const.BODY_TREASURE);

					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);

					overridePendingTransition(0, 0);
					break;
				case Const.NETWORK_NOUSEFUL:
					Tools.showToast(ActTreasureList.this, getString(R.string.noUserfulNetworkHint));
					break;
				case Const.NETWORK_SERVERERROR:
					Tools.showToast(ActTreasureList.this, getString(R.string.serverConnectionError));
					break;
				}
			}
		};

		layoutBody = (LinearLayout)findViewById(R.id.layoutBody);

		// urlMap must be set before any tap or scroll; its field initializer leaves it null.
		urlMap = application.getUrlMap();

		initTitlebar();
		initBottomBar();


		listAdapter = new GoodsListAdapter(ActTreasureList.this, handler, goodsItems, GoodsListAdapter.TYPE_TREASURE);


		listGoods = new ListView(ActTreasureList.this);
		listGoods.setCacheColorHint(Color.TRANSPARENT);
		listGoods.setAdapter(listAdapter);
		listGoods.setOnScrollListener(this);
		listGoods.setOnItemClickListener(this);
		listGoods.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		listGoods.setDividerHeight(0);
		android.widget.LinearLayout.LayoutParams layParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listGoods.setLayoutParams(layParams);
		layoutBody.addView(listGoods);
	}

	private void initTitlebar()
	{
		// Set title:
		txtTitleView = (TextView)findViewById(R.id.titlebarTitle);
		txtTitleView.setText(title);
	}

	private void initBottomBar()
	{
		// Initialize view
		btnHome = (RadioButton)findViewById(R.id.btnA);
		btnHome.setOnClickListener(this);
		btnSearch = (RadioButton)findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);
		btnTreasure = (RadioButton)findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);
		btnShoppingcart = (RadioButton)findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);
		btnMore = (RadioButton)findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
	}

	// sectionone:逻辑相关
	public void onClick(View v)
	{
		if(v == btnHome)
		{
			Intent intent = new Intent(ActTreasureList.this, ActHome.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnSearch)
		{
			Intent intent = new Intent(ActTreasureList.this, ActSearch.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTreasure)
		{
			Intent intent = new Intent(ActTreasureList.this, ActTreasure.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnShoppingcart)
		{
			Intent intent = new Intent(ActTreasureList.this, ActShoppingcart.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnMore)
		{
			Intent intent = new Intent(ActTreasureList.this, ActMore.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTitlebarRight)
		{
			Intent intent = new Intent(ActTreasureList.this, ActSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			overridePendingTransition(0, 0);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The tapped position indexes goodsItems directly, and its image path is passed on to the
		// detail screen.
		goodsIconUrlSelected = goodsItems.elementAt(position).imgPath;
		good_id = String.valueOf(id);


		urlMap.put("bid", getString(R.string.bid));
		urlMap.put("goodsid", good_id);
		// The first step of the chain; the loading dialog stays up through the image and comment
		// steps that inflateByJson starts next.
		final String url = Tools.getUrl(Tools.getAppend("goodsinfo.json"), urlMap);


		startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL);
	}

	// type 2: data received, 0: no network, 1: server unreachable
	public void inflateByJson(int type, String jsonStr, int what)
	{
		if(type == TYPE_OK)
		{
			try
			{
				JSONObject json = new JSONObject(jsonStr);
				String result = json.getString("code");

				if(what == Const.ACT$TREASURE_GOODS_DETAIL)
				{
					if("1".equals(result))
					{
						detailJson = jsonStr;
						// a new goods: no gallery or comments of the one before
						galleryJson = null;
						commentJson = null;


						urlMap.put("bid", getString(R.string.bid));
						urlMap.put("goodsid", good_id);
						final String url = Tools.getUrl(Tools.getAppend("goodsimage.json"), urlMap);


						startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_GALLERY);
					}
					else
					{
						// A failed info step ends the chain here, with the dialog dismissed and
						// the server message shown.
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

						Message msg = new Message();
						msg.what = Const.ACT$HOME_INFLATE_FAILD;
						msg.obj = json.getJSONObject("results").getString("message");
						handler.sendMessage(msg);
					}
				}
				else if(what == Const.ACT$TREASURE_GOODS_DETAIL_GALLERY)
				{
					// A gallery reply with another code leaves galleryJson null, and the
					// chain still goes on to comments.
					if("1".equals(result))
						galleryJson = jsonStr;


					urlMap.put("bid", getString(R.string.bid));
					urlMap.put("goodsid", good_id);
					final String url = Tools.getUrl(Tools.getAppend("goodscomment.json"), urlMap);


					startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_COMMENT);
				}
				else if(what == Const.ACT$TREASURE_GOODS_DETAIL_COMMENT)
				{
					// The last step: the dialog is dismissed and the detail screen opens whether
					// or not the comments came back with code "1".
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					if("1".equals(result))
						commentJson = jsonStr;
					handler.sendEmptyMessage(Const.CHANGE_LINEARBODY);
				}
				else if(what == Const.UPDATE_LIST)
				{
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					if("1".equals(result))
					{
						// The rows are appended on the UI thread, where the list reads them.
						handler.sendMessage(handler.obtainMessage(what, jsonStr));
					}
					else
					{
						// Any other code ends paging. The empty-list toast is posted now, and
						// shouldNotShow false lets the bottom-of-list toast appear once more
						// later.
						hasMore = false;
						shouldNotShow = false;
						handler.sendEmptyMessage(Const.ACT$TREASURE_UPDATE_LIST_EMPTY);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// An unparsable reply dismisses the dialog and shows the server-error toast.
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}
		}
		else if(type == TYPE_NETWORK_ERROR)
		{
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
		}
		else if(type == TYPE_SERVER_ERROR)
		{
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}

	/**
	 * Index just past the last visible row. For example, firstVisibleItem 10 with 8 visible rows
	 * gives 18.
	 */
	private int lastItem;

	// sectionsix：商品列表相关
	private boolean hasMore = true;
	/**
	 * Next page to request; it starts at 2 because page 1 came in through the intent.
	 */
	private int page = 2;
	private String urlAppend = Tools.getAppend("goodslist.json");
	/**
	 * True while a page is loading or after the "no more" toast has been shown, so that toast
	 * appears at most once per end of list.
	 */
	private boolean shouldNotShow = false;
	private HashMap<String, String> urlMap;

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		lastItem = firstVisibleItem + visibleItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// Leaving fling mode and refreshing lets the adapter redraw the rows shown during the
			// fling.
			listAdapter.setIsFling(false);
			listAdapter.notifyDataSetChanged();

			// True when scrolling stops with the last row visible.
			if(view.getLastVisiblePosition() == (view.getCount() - 1))
			{
				if(hasMore)
				{
					// hasMore is cleared before the request, so further idle events at the bottom
					// start no second load; the UPDATE_LIST handler turns it back on.
					hasMore = false;
					shouldNotShow = true;
					urlMap.put("bid", getString(R.string.bid));
					urlMap.put("sortid", first_sort_id);
					urlMap.put("secondid", second_sort_id);
					urlMap.put("page", String.valueOf(page));
					urlMap.put("size", "18");

					final String url = Tools.getUrl(urlAppend, urlMap);


					startURLDataThread(url, Const.UPDATE_LIST);
					// Keeps the list on the row just past the visible window. With lastItem 18
					// this selects row 17.
					listGoods.setSelection((lastItem - 1));
				}
				else if(!shouldNotShow)
				{
					Tools.showToast(this, getString(R.string.noMoreList));
					shouldNotShow = true;
				}
			}
		}
		else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			listAdapter.setIsFling(false);
		}
		else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			// The adapter is told the list is flinging; touch scrolling and idle both clear the
			// flag.
			listAdapter.setIsFling(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(0, 0);


			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	 // sectionthree：多线程相关
	private void startURLDataThread(String url, int what)
	{
		// Same request start as in the item screen: the dialog is shown, an older loading thread
		// is flagged TYPE_BREAK, and only the new one is kept.
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);

		if(currentURLThread != null)
			if(currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);

		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}

	public void onDismiss(DialogInterface dialog)
	{
		// Dismissing the loading dialog flags the current thread TYPE_BREAK if it is still
		// loading.
		if(dialog == dlgLoading)
			if(dlgLoading != null)
				if(currentURLThread != null)
					if(currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
						currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
	}

}
