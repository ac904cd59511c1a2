/*
 * Searches goods by a keyword that is typed or spoken, shows the results in a paged list and opens
 * a goods detail screen; it also runs a bottom tab bar, a double-Back exit and an image-cache
 * dialog. Every network request goes through startURLDataThread, which keeps a single current
 * URLDataThread and passes this activity to it, since the activity implements JsonInflater.
 * inflateByJson then branches on the request code and hands UI work to the handler as messages. A
 * new search fetches page 1, and scrolling the list to its end fetches the next page. Tapping a
 * row chains three requests (info, images, comments) before the detail activity starts.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsListAdapter;
import eltario.houmate.bean.GoodsBean;
import eltario.houmate.util.ClearImageThread;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ScanImageCacheThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

/**
 * Implements several listener interfaces so one object handles view clicks, list clicks and
 * scrolling, dialog dismissal and dialog item picks; the two onClick overloads are told apart by
 * their parameter types.
 */
public class ActSearch extends Activity implements View.OnClickListener,
		JsonInflater, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
	/**
	 * Time of the previous Back press in milliseconds; onKeyDown compares each new press against
	 * it plus 1000.
	 */
	private long lastBackTime;
	private SoftApplication application;

	private TextView txtView;
	private Button btnGoSearch;
	protected long goods_idSelected;
	/**
	 * When true, suppresses the "no more" toast at the list end; set while a page load is in
	 * flight and after the toast has shown once.
	 */
	private boolean shouldNotShow = false;

	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;

	private GoodsListAdapter listAdapter;

	/**
	 * One past the index of the last visible row, kept by onScroll and used to hold the scroll
	 * position when a page load starts.
	 */
	private int lastItem;
	/**
	 * Next page number to request: set to 1 by a new search and raised by one after each page that
	 * loads.
	 */
	private int page;
	/**
	 * Goods id of the tapped row, reused by all three detail requests of the chain.
	 */
	private String good_id;
	private String goodsIconUrlSelected;
	/**
	 * Keyword of the last search, reused by page loads so that later pages match the first one.
	 */
	private String keyword = "";

	private ListView listGoods;
	private Vector<GoodsBean> goodsBeans;
	private LayoutInflater inflater;
	private URLImageManager urlImgMag;
	private LinearLayout linearBody;
	/**
	 * Query parameters shared with the application; each request overwrites only the keys it puts,
	 * so keys from earlier requests stay in the map.
	 */
	private HashMap<String, String> urlMap;
	private Handler handler;
	/**
	 * True while another page may exist; cleared when a page returns fewer than 18 rows or a
	 * failure code, and while a page load is pending.
	 */
	private boolean hasMore;

	private EditText edtSearch;

	private String detailJson;
	private String galleryJson;
	private String commentJson;

	/**
	 * The only request thread tracked; a new request marks a still-loading predecessor to break.
	 */
	private URLDataThread currentURLThread;

	// 加载对话框,在onDismiss方法中将当前线程置换为退出模式
	private ProgressDialog dlgLoading;

	/**
	 * Free space on the external card in bytes; -1 from Tools means no usable card.
	 */
	private long sdcardUsefulSize;
	private ScanImageCacheThread thread;

	// 图片缓存的状态参数
	private Dialog dlgImgCache;
	private TextView txtImgCacheDetail, txtImgCacheHint;
	private Button btnClear, btnClearCancel;

	/**
	 * Cache file count and total size from the latest scan message; both reset to 0 when the
	 * dialog opens or is cancelled.
	 */
	private int allFileAmount;
	private long allFileSize;

	/**
	 * Endpoint part for the goods list, shared by new searches and page loads.
	 */
	private String  appendString=Tools.getAppend("goodslist.json");
	
	private ClearImageThread clearImageThread;
	private View btnClearEdit;//清除输入框文字按钮
	private Button btnSpeech;
	/**
	 * Matched in onActivityResult to pick out the speech recognizer's reply.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;//语音识别代码  
	/**
	 * Candidate phrases from the last recognition, indexed by the list dialog's which argument.
	 */
	private String []arrSpeechKeyword;
@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_act_body);

		application = (SoftApplication) this.getApplication();
		urlImgMag = application.getURLImageManager();
		
		// Must run before setChecked, because initBottomBar, called from inside it, assigns
		// btnSearch.
		initViews$Handler();

		btnSearch.setChecked(true);
		
		application.addActivity(this);
	}

	private void initViews$Handler() {
		// Created on the main thread during onCreate, so the handler is bound to the main looper;
		// request callbacks send messages here to touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.REFRESH_NETWORK_IMG:

					ImageView imgView = (ImageView) msg.obj;
					// String.valueOf turns a missing tag into "null", which has four characters,
					// so the length check skips untagged views; the tag is the image URL looked up
					// in urlImgMag.
					String tagStr = String.valueOf(imgView.getTag());

					if (tagStr != null && tagStr.length() > 4) {
						Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
						imgView.setImageDrawable(drawable);
					}

					break;
				case Const.ACT$TREASURESEARCH_EMPTY:
					String failedHint = msg.obj.toString();

					Tools.showDialog(ActSearch.this,
							getString(R.string.searchResultEmpty), failedHint,
							R.drawable.infoicon);
					break;
				case Const.ACT$TREASURESEARCH_INFLATE:
					inflateGridView();
					break;
				case Const.UPDATE_LIST:
					// hasMore is set to true before addGoodsBeans runs, because addGoodsBeans sets
					// it back to false for a short page: 18 rows keep it true, 7 rows end the
					// paging.
					page++;

					hasMore = true;

					// 解析JSON
					goodsBeans = addGoodsBeans(goodsBeans, msg.obj.toString());

					// The adapter holds the same goodsBeans vector, so a notify is enough to show
					// the appended rows.
					listAdapter.notifyDataSetChanged();

					break;
				case Const.ACT$TREASURE_UPDATE_LIST_EMPTY:
					Tools.showToast(ActSearch.this,
							getString(R.string.noMoreList));

					break;
				case Const.TREASURESEARCH_TREASURE_DETAIL:

					// galleryJson and commentJson may be null here when their requests returned a
					// failure code.
					Intent intent = new Intent(ActSearch.this,
							ActTreasureDetail.class);

					intent.putExtra("detail_json", detailJson);

					intent.putExtra("gallery_json", galleryJson);

					intent.putExtra("comment_json", commentJson);

					intent.putExtra("goodsIconUrl", goodsIconUrlSelected);

					intent.putExtra("body_type", Const.BODY_SEARCH);

					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

					startActivity(intent);

					// Together with FLAG_ACTIVITY_NO_ANIMATION, replaces the transition with none.
					overridePendingTransition(0, 0);

					break;
				case Const.ACT$HOME_INFLATE_FAILD:
					Tools.showToast(ActSearch.this, msg.obj.toString());
					break;
				case Const.DISMISS_LOADING_DIALOG:
					Tools.hideDialogLoading(dlgLoading);

					break;
				case Const.NETWORK_NOUSEFUL:
					Tools.showToast(ActSearch.this,
							getString(R.string.noUserfulNetworkHint));
					break;
				case Const.NETWORK_SERVERERROR:
					Tools.showToast(ActSearch.this,
							getString(R.string.serverConnectionError));
					break;
				case Const.ACT$HELPABOUT_REFERSH_DETAIL:
					// Progress messages carry the file count in arg1 and the total byte size in
					// obj, read back as text through Long.valueOf.
					allFileAmount = msg.arg1;
					allFileSize = Long.valueOf(String.valueOf(msg.obj));

					txtImgCacheDetail.setText(Tools.getImageCacheSummary(
							allFileAmount, allFileSize));

					break;
				case Const.ACT$HELPABOUT_REFERSH_END:
					allFileAmount = msg.arg1;
					allFileSize = Long.valueOf(String.valueOf(msg.obj));

					// The clear button stays disabled unless the finished scan found at least one
					// file with a non-zero size.
					if (allFileAmount > 0 && allFileSize > 0) {
						btnClear.setEnabled(true);
					}

					txtImgCacheDetail.setText(Tools.getImageCacheSummary(
							allFileAmount, allFileSize));

					// The hint stays GONE until the scan ends. The second string argument is the
					// first escape string when free space exceeds 52428800 bytes (50 × 1024 ×
					// 1024) and the second one otherwise, so 30 MB free picks the second.
					txtImgCacheHint.setVisibility(View.VISIBLE);

					// 剩余空间大于50MB时建议保留,否则建议清除
					String tmp = getString(R.string.imageCacheHint, Tools
							.formatPhysicalSpace2Text(sdcardUsefulSize),
							sdcardUsefulSize > 52428800L ? "\u4fdd\u7559"
									: "\u6e05\u9664");

					txtImgCacheHint.setTextColor(0xFF373737);

					txtImgCacheHint.setText(tmp);

					break;
				default:

					break;
				}
			}
		};

		// Taken from the application, so the same map instance is shared with other screens.
		urlMap = application.getUrlMap();

		linearBody = (LinearLayout) findViewById(R.id.layoutBody);

		// 实例化底部菜单控件
		initBottomBar();

		inflater = getLayoutInflater();

		// 标题栏:
		initTitlebar();
		

		// 搜索
		RelativeLayout laySearchInput = (RelativeLayout) inflater.inflate(
				R.layout.search_input, null);

		// Opens the speech recognizer; its picked phrase later runs a search through
		// onClick(DialogInterface, int).
		btnSpeech=(Button)laySearchInput.findViewById(R.id.searchBtnSpeech);
		btnSpeech.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.speech_search_normal,
				R.drawable.speech_search_pressed, R.drawable.speech_search_normal));
		btnSpeech.setOnClickListener(this);
		
		btnGoSearch = (Button) laySearchInput
				.findViewById(R.id.searchButton);

		btnGoSearch.setOnClickListener(this);

		btnGoSearch.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_normal));

		// Empties the input; it is only visible while the text is non-empty, as afterTextChanged
		// keeps it.
		btnClearEdit=laySearchInput.findViewById(R.id.btnClearEdit);
		btnClearEdit.setOnClickListener(this);

		edtSearch = (EditText) laySearchInput.findViewById(R.id.searchEdit);

		edtSearch.setOnClickListener(this);

		edtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

				if (s == null || s.length() == 0) {
					btnClearEdit.setVisibility(View.INVISIBLE);// 隐藏清空按钮
				} else {
					btnClearEdit.setVisibility(View.VISIBLE);
				}
			}
		});

		// The search bar is added first, so any result list that inflateGridView adds later sits
		// below it.
		linearBody.addView(laySearchInput);
	}

	// 实例化底部菜单控件
	private void initBottomBar() {
		// Maps the five generic bar ids btnA to btnE to Home, Search, Treasure, Shopping cart and
		// More, all routed through onClick.
		btnHome = (RadioButton) findViewById(R.id.btnA);
		btnHome.setOnClickListener(this);

		btnSearch = (RadioButton) findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);

		btnTreasure = (RadioButton) findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);

		btnShoppingcart = (RadioButton) findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);

		btnMore = (RadioButton) findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
	}

	private void inflateGridView() {
		// Builds a fresh list and adapter over the shared goodsBeans vector each time a new search
		// succeeds; go2Search removes the previous list before that.
		listAdapter = new GoodsListAdapter(this, handler, goodsBeans, GoodsListAdapter.TYPE_TREASURE);

		listGoods = new ListView(this);

		listGoods.setAdapter(listAdapter);

		listGoods.setOnItemClickListener(this);

		listGoods.setOnScrollListener(this);

		listGoods.setVisibility(View.VISIBLE);

		// 解决ListView在滚动时屏幕一半是黑色
		listGoods.setCacheColorHint(Color.TRANSPARENT);

		// 去掉横线:
		listGoods.setDividerHeight(0);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		listGoods.setLayoutParams(layParams);

		linearBody.addView(listGoods);
	}

	// 标题栏:
	private void initTitlebar() {
		txtView = (TextView) findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.search);
	}

	public void onClick(View view) {
		if (view == btnHome) {

			// Each other tab starts its activity with CLEAR_TOP and finishes this one, so the
			// search screen is not kept behind it.
			Intent intent = new Intent(this, ActHome.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);

			finish();

			overridePendingTransition(0, 0);
		} else if (view == btnSearch) {
			// 无动作:
		} else if (view == btnTreasure) {
			Intent intent = new Intent(this, ActTreasure.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);

			finish();

			overridePendingTransition(0, 0);
		}

		else if (view == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);

			finish();

			overridePendingTransition(0, 0);
		} else if (view == btnMore) {
			Intent intent = new Intent(this, ActMore.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(intent);

			finish();

			overridePendingTransition(0, 0);

		} else if (view == btnGoSearch) {
			// A new search restarts paging: page 1 is requested and paging is allowed again until
			// the reply says otherwise.
			page = 1;
			hasMore = true;
			keyword = edtSearch.getText().toString();
			go2Search(keyword, page, Const.ACT$TREASURESEARCH_SEARCH);
		}else if(view==btnSpeech){
			startVoiceRecognitionActivity();//语音识别,获取结果后弹出提示列表
		}else if(view ==btnClearEdit){
			edtSearch.setText("");//文字清空
		}
		
		else if (view == btnClear) {
			clearImageThread = new ClearImageThread();
			clearImageThread.start();
			// Clearing runs on its own thread; the dialog closes at once without waiting for it.
			dlgImgCache.dismiss();
		} else if (view == btnClearCancel) {
			if (thread != null) {
				thread.stopRunning();
			}
			// Stops a running scan so it sends no further updates to the closed dialog's views.
			allFileAmount = 0;
			allFileSize = 0;
			dlgImgCache.dismiss();
		}
	}

	/**
	 * Runs a list request for the given page; with ACT$TREASURESEARCH_SEARCH it first drops the
	 * old results. An empty keyword only shows a hint toast.
	 */
	private void go2Search(String keyword, int page, int what) {
		Tools.hideKeyboard(this);

		if (keyword != null && keyword.length() > 0) {
			// Only a new search clears the results. The vector is emptied in place rather than
			// replaced, so addGoodsBeans fills the same object.
			if (linearBody.indexOfChild(listGoods) >= 0 && what == Const.ACT$TREASURESEARCH_SEARCH) {
				goodsBeans.removeAllElements();
				linearBody.removeView(listGoods);
			}

			dlgLoading = Tools.showDialogLoading(dlgLoading, ActSearch.this);

			// 开启线程POST:
			urlMap.put("bid", getString(R.string.bid));
			
			// The one-argument URLEncoder.encode uses the platform default charset.
			urlMap.put("keyword", URLEncoder.encode(keyword));
			
			urlMap.put("page", String.valueOf(page));
			
			// Page size 18 must match the threshold in addGoodsBeans that decides whether more
			// pages exist.
			urlMap.put("size", "18");
			
			String url = Tools.getUrl(appendString, urlMap);

			startURLDataThread(url, what);
		} else {
			Tools.showToast(this, getString(R.string.pleaseInputVaildKeyword));
		}
	}

	/**
	 * Starts the detail chain: goodsinfo, then goodsimage, then goodscomment, each fired from
	 * inflateByJson when the previous request answers.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// 先缓存下坐标图属性
		goodsIconUrlSelected = goodsBeans.elementAt(position).imgPath;

		// id comes from the adapter's item id, while the icon above is read by position from
		// goodsBeans.
		good_id = String.valueOf(id);

		// This one loading dialog stays open across all three chained requests and is dismissed
		// only when the chain ends or fails.
		dlgLoading = Tools.showDialogLoading(dlgLoading, ActSearch.this);

		// 开启线程GET:

		urlMap.put("bid", getString(R.string.bid));
		
		urlMap.put("goodsid", good_id);
		
		String url = Tools.getUrl(Tools.getAppend("goodsinfo.json"), urlMap);
		
		startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL);
	}

	//全局解析接口
	public void inflateByJson(int type, String jsonStr, int what) {
		// Callback for every request; type separates a reply from a network or server error, and
		// what is the request code given to startURLDataThread, which selects the branch. Every
		// path that ends a request sends DISMISS_LOADING_DIALOG.
		try {
			if (type == TYPE_OK) {
				
				JSONObject obj = new JSONObject(jsonStr);

				// A code of "1" marks success in every branch; any other value takes the failure
				// path.
				String result = obj.getString("code");

				if (what == Const.ACT$TREASURESEARCH_SEARCH) {

					//发送消息，dialog消失
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					
					if ("1".equals(result)) {

						// Page 1 has loaded, so the next scroll-end load asks for page 2.
						page++;

						goodsBeans = addGoodsBeans(goodsBeans, jsonStr);

						handler.sendEmptyMessage(Const.ACT$TREASURESEARCH_INFLATE);

					} else {
						Message msg = new Message();

						msg.what = Const.ACT$TREASURESEARCH_EMPTY;

						// On failure the server's results.message is shown as the dialog text.
						msg.obj = obj.getJSONObject("results").getString(
								"message").toString();

						handler.sendMessage(msg);
					}

				}
				else if (what == Const.ACT$TREASURE_GOODS_DETAIL) {

					if ("1".equals(result)) {
						// 缓存商品详情
						detailJson = jsonStr;
						// a new goods: no gallery or comments of the one before
						galleryJson = null;
						commentJson = null;

						// 开启从服务器取产品图片:

						urlMap.put("bid", getString(R.string.bid));

						urlMap.put("goodsid", good_id);

						String url = Tools.getUrl(Tools
								.getAppend("goodsimage.json"), urlMap);

						// The next step runs only after the goods info succeeded; a failure ends
						// the chain below.
						startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_GALLERY);
					} else {

						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

						Message msg = new Message();

						msg.what = Const.ACT$HOME_INFLATE_FAILD;
						msg.obj = obj.getJSONObject("results").getString(
								"message");
						handler.sendMessage(msg);
					}

				} else if (what == Const.ACT$TREASURE_GOODS_DETAIL_GALLERY) {
					// A failed image reply leaves galleryJson null, but the chain still goes on to
					// the comments.
					if ("1".equals(result)) {
						galleryJson = jsonStr;
					}

					urlMap.put("bid", getString(R.string.bid));

					urlMap.put("goodsid", good_id);

					String url = Tools.getUrl(Tools
							.getAppend("goodscomment.json"), urlMap);

					startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_COMMENT);
				} else if (what == Const.ACT$TREASURE_GOODS_DETAIL_COMMENT) {
					// Last step of the chain: the detail screen opens whether or not the comments
					// loaded.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					// TODO:是否要关心这个状态
					if ("1".equals(result)) {
						commentJson = jsonStr;

					}
					
					handler.sendEmptyMessage(Const.TREASURESEARCH_TREASURE_DETAIL);
				} else if (what == Const.UPDATE_LIST) {
					// Paging replies go to the UI thread; page and hasMore are updated there in
					// the UPDATE_LIST case.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					// 列表状态:
					if ("1".equals(result)) {
						// The rows are appended on the UI thread, where the list reads them.
						handler.sendMessage(handler.obtainMessage(what, jsonStr));

					} else {
						// Failure code: paging stops and the next scroll-end may show the "no
						// more" toast once.
						hasMore = false;

						shouldNotShow = false;

						// 提示没有更多的列表:
						handler.sendEmptyMessage(Const.ACT$TREASURE_UPDATE_LIST_EMPTY);
					}
				}
			} else if (type == TYPE_NETWORK_ERROR) {

				// Both error types close the loading dialog first, so it does not stay up after a
				// failed request.
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			} else if (type == TYPE_SERVER_ERROR) {

				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}
			
		} catch (Exception e) {
			// Any parse error, such as a missing "code" or "results", is reported as a server
			// error.
			e.printStackTrace();
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}

	/**
	 * Appends one GoodsBean per element of the "results" array to beans, creating the vector when
	 * beans is null, and returns it.
	 */
	private Vector<GoodsBean> addGoodsBeans(Vector<GoodsBean> beans,
			String dataStr) {
		try {
			JSONObject js = new JSONObject(dataStr);
			JSONArray arrData = js.getJSONArray("results");

			int size = arrData.length();

			// 列表状态:
			if (size < 18) {
				// A page shorter than the requested 18 rows is taken as the last page, so later
				// scroll-ends show the toast instead of loading.
				hasMore = false;
				shouldNotShow = false;
			}

			if (beans == null) {
				beans = new Vector<GoodsBean>();
			}

			for (int i = 0; i < size; i++) {
				JSONObject obj = (JSONObject) arrData.get(i);

				GoodsBean bean = new GoodsBean();
				bean.name = obj.getString("name");
				bean.goods_id = obj.getLong("goods_id");
				bean.imgPath = obj.getString("image");
				bean.price = obj.getDouble("price");
				bean.marketPrice = obj.getDouble("mart_price");

				beans.add(bean);
			}

			// On a parse error the method still returns beans, holding the rows added before the
			// failing element.
			return beans;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return beans;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// With rows 10 to 17 on screen, the first visible row is 10 and 8 rows show, so lastItem
		// is 18.
		lastItem = firstVisibleItem + visibleItemCount;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// At rest the adapter leaves fling mode and the list is redrawn.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			listAdapter.setIsFling(false);
			listAdapter.notifyDataSetChanged();
			// A page load starts only when the last row of the list is visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (hasMore) {
					// hasMore is cleared at once so further idle events do not start a second
					// load; shouldNotShow hides the toast until the reply.
					hasMore = false;
					shouldNotShow = true;

					dlgLoading = Tools.showDialogLoading(dlgLoading,
							ActSearch.this);

					// 开启线程POST:

					urlMap.put("bid", getString(R.string.bid));
					
					urlMap.put("page", String.valueOf(page));

					urlMap.put("size", "18");

					urlMap.put("keyword", URLEncoder.encode(keyword));

					String url = Tools.getUrl(appendString, urlMap);
					
					startURLDataThread(url, Const.UPDATE_LIST);

					// Keeps the last visible row selected; with lastItem 18 this selects row 17.
					listGoods.setSelection(lastItem - 1);

				} else {
					// The "no more" toast shows once per cleared shouldNotShow, then it is
					// suppressed.
					if (!shouldNotShow) {
						Tools.showToast(ActSearch.this,
								getString(R.string.noMoreList));
						shouldNotShow = true;
					}
				}
			}

		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

			listAdapter.setIsFling(false);

		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			// The fling state is passed to the adapter and cleared again on touch scroll or idle.
			listAdapter.setIsFling(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long now = System.currentTimeMillis();
			// A second Back within one second exits: presses at 5000 ms and 5600 ms exit, since
			// 5600 < 6000.
			if (now < lastBackTime + 1000) {

				finish();

				application.doAppExit();
				application.exitApp();
				application.setExit(true);
			} else {
				Toast.makeText(this, R.string.exitPressAgain, Toast.LENGTH_SHORT)
						.show();
			}

			// Stored on every press, so a third press is timed from the second one.
			lastBackTime = now;
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Any previous thread still loading is marked TYPE_BREAK rather than stopped, so its reply can
	 * be told apart from the new request's.
	 */
	private void startURLDataThread(String url, int what) {

		// 如果线程处于正常状态则修改其状态而不结束
		if (currentURLThread != null
				&& currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}

		currentURLThread = new URLDataThread(this, this, url, what);

		currentURLThread.start();
	}

	/**
	 * Reacts only to the loading dialog; any other dialog passed in is ignored.
	 */
	public void onDismiss(DialogInterface dialog) {

		// 由于线程的优先级较高，这里被调用可能已经是线程A运行完毕后，
		// 启动线程B后才又回到这里将正在处理的线程B关闭;
		// 故配置线程B的运行状态,使此线程自己结束:
		if (dialog == dlgLoading) {
			if (dlgLoading != null && currentURLThread != null
					&& currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			}
		} 
	}



	/**
	 * Sends the free-form recognition intent only if some installed activity can handle it;
	 * otherwise an alert explains the problem.
	 */
	private void startVoiceRecognitionActivity() {  
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);  
        //设置语言模式  
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,  
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);  
        //提示语  
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");  
      //开始执行我们的Intent、语音识别
        PackageManager pm = getPackageManager();  
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);  
        if (activities == null || activities.size() == 0)  {  
            AlertDialog.Builder builder = new AlertDialog.Builder(this);//Dialog
            builder.setTitle(R.string.speechRecognition);  
            builder.setMessage(R.string.speechErrorHint);  
            builder.setPositiveButton(R.string.ensure, null);  
            builder.create().show();  
        }  
        else {  
            //回调获取识别结果
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);  
        }  
	} 
	//回调获得语音识别返回的数据
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)  
    {  
		// 此处的RESULT_OK 是系统自定义的一个常量
        if(requestCode ==VOICE_RECOGNITION_REQUEST_CODE&&resultCode == RESULT_OK )  
        {  
            //取得语音的字符  
            ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
            // Copies the recognizer's phrases into an array for the list dialog, whose picks come
            // back to onClick(DialogInterface, int) with this activity as listener.
            int resultListSize=results.size();
            arrSpeechKeyword=new String [resultListSize];
            
            for(int i=0;i<resultListSize;i++){
            	arrSpeechKeyword[i]=results.get(i);
            } 
            results.clear();
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.searchSpeechHint);  
            builder.setItems(arrSpeechKeyword, this);
            
            builder.create().show();
        }  
        // Called for every result, including those this method does not handle.
        super.onActivityResult(requestCode, resultCode, intent);  
    } 
	@Override
	public void onClick(DialogInterface dialog, int which) {
	// which must index arrSpeechKeyword; the picked phrase then runs a new search from page 1, as
	// the search button does.
	if(arrSpeechKeyword!=null&&arrSpeechKeyword.length>which){
		edtSearch.setText(arrSpeechKeyword[which]);
		page = 1;
		hasMore = true;
		keyword = arrSpeechKeyword[which];
		go2Search(keyword, page, Const.ACT$TREASURESEARCH_SEARCH);
	}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuCache:

			// The card size is read here and later picks the hint shown when the cache scan ends.
			sdcardUsefulSize = Tools.getSdcardUsefulSize();

			if (sdcardUsefulSize != -1) {
				checkImageCache();
			} else {
				Tools.showToast(ActSearch.this, getString(R.string.imageCacheSDCardHint));
			}

			break;
		case R.id.menuExit:
			application.exitApp();

			break;

		default:
			break;
		}
		// Each case breaks out to here, so the super call runs for every item.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Builds the cache dialog with the clear button disabled, then starts a scan thread that
	 * reports to the handler; the counts and the button state are updated from its messages.
	 */
	private void checkImageCache() {
		allFileAmount = 0;
		allFileSize = 0;

		dlgImgCache = new Dialog(this, R.style.AizhiguDialogStyle);
		dlgImgCache.setContentView(R.layout.dialog_body_custom);
		dlgImgCache.setTitle(R.string.imageCacheDetail);

		// 主体文本:
		txtImgCacheDetail = (TextView) dlgImgCache
				.findViewById(R.id.dialogBodyText);

		txtImgCacheDetail
				.setTextSize(20f);

		ViewGroup viewGroup = (ViewGroup) txtImgCacheDetail.getParent();

		// 空间大小状况提示信息:
		txtImgCacheHint = new TextView(this);

		txtImgCacheHint.setVisibility(View.GONE);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// The hint is inserted at index 1 of the body text's parent and stays GONE until the scan
		// ends.
		viewGroup.addView(txtImgCacheHint, 1, layParams);


		btnClear = (Button) dlgImgCache.findViewById(R.id.dialogBtnOK);

		btnClear.setOnClickListener(this);

		// The clear button starts disabled; only the scan-end message can enable it, and only when
		// the scan found files.
		btnClear.setText(R.string.imageCacheClear);

		// 刚进来时先设置为不可用状态
		btnClear.setEnabled(false);

		btnClear.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));

		btnClearCancel = (Button) dlgImgCache
				.findViewById(R.id.dialogBtnCancel);
		btnClearCancel.setText(R.string.cancel);
		btnClearCancel.setOnClickListener(this);
		btnClearCancel.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));

		dlgImgCache.show();

		// The scan thread is kept in thread so the cancel button can stop it.
		thread = new ScanImageCacheThread(handler);

		thread.start();
	}

}
