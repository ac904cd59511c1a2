/*
 * Lists the goods saved in the local "collection" table, lets each row be deleted, and opens a
 * goods detail page when a row is tapped. Opening a detail runs three requests one after another:
 * goods info, then images, then comments. Each request runs on a URLDataThread that is given this
 * activity as its JsonInflater. Each reply arrives in inflateByJson, which stores the JSON and
 * starts the next request. UI effects are posted as messages to the handler, which hides the
 * loading dialog, shows toasts, sets row images and finally starts ActTreasureDetail. good_id,
 * goodsIconUrlSelected and the JSON fields carry state from the tap to the end of that chain.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.AccountCollectionAdapter;
import eltario.houmate.db.CollectionBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

public class ActMoreCollection extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, JsonInflater,
		DialogInterface.OnDismissListener {
	private LinearLayout layoutBody;
	private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart,
			btnMore;
	private TextView txtTitleView;
	private ListView listView;
	private AccountCollectionAdapter adapter;
	private DBHelper dbHelper;
	private Button btnGo2Look;
	private SoftApplication application;
	private URLImageManager urlImgMag;
	private Handler handler;
	private Vector<CollectionBean> vecCollectionBean;

	/**
	 * State carried across the detail request chain. good_id and goodsIconUrlSelected are set on
	 * the tap, and the JSON strings are filled as each reply arrives; all of them are read when
	 * the detail page opens.
	 */
	private String detailJson, galleryJson, commentJson, good_id,
			goodsIconUrlSelected;
	/**
	 * The newest request thread. startURLDataThread and onDismiss use it to flag an older request
	 * that is still loading.
	 */
	private URLDataThread currentURLThread;
	private ProgressDialog dlgLoading;
	/**
	 * Query parameters obtained from the application at the end of initViews$Handler. Each request
	 * puts its bid and goodsid into this map before building its URL.
	 */
	private HashMap<String, String> urlMap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication) this.getApplication();
		urlImgMag = application.getURLImageManager();
		dbHelper = new DBHelper(this, "collection");
		// The collection must be loaded before the views, because initViews$Handler chooses the
		// empty or list layout from it.
		initCollectionBeans();
		initViews$Handler();

		btnMore.setChecked(true);
		application.addActivity(this);
	}

	private void initCollectionBeans() {
		dbHelper.openReadableDatabase();
		vecCollectionBean = dbHelper.getAllCollectionBeans();
		dbHelper.close();
	}

	private void initViews$Handler() {
		// Codes: 0 image ready for a row, 1 hide loading, 1401 no network, 1402 server error, 207
		// the server's message, 903 open detail.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.REFRESH_NETWORK_IMG:
					// The image view's tag holds its URL. Tags of four characters or fewer are
					// skipped, including the text "null" that String.valueOf returns for a missing
					// tag.
					ImageView imgView = (ImageView) msg.obj;
					String tagStr = String.valueOf(imgView.getTag());
					if (tagStr != null && tagStr.length() > 4) {
						Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
						imgView.setImageDrawable(drawable);
					}
					break;
				case Const.DISMISS_LOADING_DIALOG:// hide the loading dialog
					Tools.hideDialogLoading(dlgLoading);
					break;
				case Const.NETWORK_NOUSEFUL:// no network
					Tools.showToast(ActMoreCollection.this,
							ActMoreCollection.this
									.getString(R.string.noUserfulNetworkHint));
					break;
				case Const.NETWORK_SERVERERROR:// server connection error
					Tools.showToast(ActMoreCollection.this,
							ActMoreCollection.this
									.getString(R.string.serverConnectionError));
					break;
				case Const.ACT$HOME_INFLATE_FAILD:// the server's message
					Tools.showToast(ActMoreCollection.this, msg.obj.toString());
					break;
				// This is the last step of the chain. galleryJson or commentJson may still be null
				// here when their replies did not carry code "1".
				case Const.ACT$ACCOUNT_COLLECTION_DETAIL:// open the goods detail page
					Intent intent = new Intent(ActMoreCollection.this,
							ActTreasureDetail.class);
					intent.putExtra("detail_json", detailJson);
					intent.putExtra("gallery_json", galleryJson);
					intent.putExtra("comment_json", commentJson);
					intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
					intent.putExtra("body_type", Const.BODY_MORE);

					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					overridePendingTransition(0, 0);
					break;
				}
			}
		};
		initTitlebar();
		initBottomBar();

		layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);

		// The list is built once here and never rebuilt. Deleting the last item switches the body
		// to the empty view instead.
		if (vecCollectionBean == null || vecCollectionBean.size() <= 0) {
			showCollectionEmpty();
		} else {
			listView = new ListView(this);
			adapter = new AccountCollectionAdapter(this, handler,
					vecCollectionBean);
			listView.setAdapter(adapter);
			listView.setDividerHeight(0);
			listView.setOnItemClickListener(this);
			listView.setCacheColorHint(Color.TRANSPARENT);
			layoutBody.addView(listView);
		}

		urlMap = application.getUrlMap();
	}

	/**
	 * Clears the body and shows the empty image above a browse button. btnGo2Look is reassigned to
	 * this button so that onClick recognises it.
	 */
	private void showCollectionEmpty() {
		layoutBody.removeAllViews();

		ImageView imgEmpty = new ImageView(this);
		imgEmpty.setScaleType(ImageView.ScaleType.CENTER);
		imgEmpty.setImageResource(R.drawable.account_collection_empty);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 15;

		btnGo2Look = new Button(this);
		btnGo2Look.setText(R.string.go2look);
		btnGo2Look.setOnClickListener(this);
		btnGo2Look.setTextColor(Color.WHITE);
		btnGo2Look.setTextSize(18f);
		btnGo2Look.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				Tools.getThreeWordsWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.gravity = Gravity.CENTER;
		layParams.topMargin = 15;

		layoutBody.addView(imgEmpty, params);
		layoutBody.addView(btnGo2Look, layParams);
	}

	private void initTitlebar() {
		txtTitleView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountMyFavorite);
	}

	private void initBottomBar() {
		btnHome = (RadioButton) this.findViewById(R.id.btnA);
		btnHome.setOnClickListener(this);
		btnSearch = (RadioButton) this.findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);
		btnTreasure = (RadioButton) this.findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);
		btnShoppingcart = (RadioButton) this.findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);
		btnMore = (RadioButton) this.findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
	}

	/**
	 * The order of the tests matters. The bottom RadioButtons and btnGo2Look are Buttons too, so
	 * they must be matched before the final instanceof Button branch, which handles a row's delete
	 * control.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnHome) {
			Intent intent = new Intent(this, ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			this.overridePendingTransition(0, 0);

		} else if (v == btnSearch) {
			Intent intent = new Intent(this, ActSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			this.overridePendingTransition(0, 0);

		} else if (v == btnTreasure) {
			Intent intent = new Intent(this, ActTreasure.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			this.overridePendingTransition(0, 0);

		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			this.overridePendingTransition(0, 0);

		} else if (v == btnMore) {
			return;
		} else if (v == btnGo2Look) {
			// Unlike the tab buttons, this opens the goods screen without clearing the stack or
			// finishing this screen.
			Intent intent = new Intent(this, ActTreasure.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.overridePendingTransition(0, 0);

		} else if (v instanceof Button) {
			// The tag is the row index. For example, a tag of "0" deletes the first item from the
			// database and then removes index 0 from vecCollectionBean, keeping adapter rows
			// aligned.
			int position = Integer.parseInt(v.getTag().toString());
			CollectionBean collectionBean = vecCollectionBean.get(position);
			dbHelper.openWritableDatabase();
			dbHelper.deleteCollectionBean(collectionBean);
			dbHelper.close();

			vecCollectionBean.remove(position);
			adapter.notifyDataSetChanged();

			if (vecCollectionBean.isEmpty()) {
				showCollectionEmpty();
			}
		}
	}

	/**
	 * Starts the first of the three requests. The loading dialog stays up until the comment reply,
	 * or any failure, posts DISMISS_LOADING_DIALOG.
	 */
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		CollectionBean collectionBean = vecCollectionBean.get(position);
		good_id = String.valueOf(collectionBean.goods_id);
		goodsIconUrlSelected = collectionBean.imgPath;

		dlgLoading = Tools.showDialogLoading(dlgLoading, this);
		urlMap.put("bid", this.getString(R.string.bid));
		urlMap.put("goodsid", good_id);
		String url = Tools.getUrl(Tools.getAppend("goodsinfo.json"), urlMap);
		startURLDataThread(url, Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL);
	}

	/**
	 * Receives each result together with the what code that was passed to startURLDataThread, and
	 * uses it to move the chain on. Network and server errors end the chain with a hidden dialog
	 * and a toast. TYPE_OK reads the reply's code field, where "1" is treated as success.
	 */
	public void inflateByJson(int type, String jsonStr, int what) {
		try {
			switch (type) {
			case TYPE_NETWORK_ERROR:// no network
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
				break;
			case TYPE_SERVER_ERROR:// server connection error
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
				break;
			case TYPE_OK:// data received
				JSONObject objData = new JSONObject(jsonStr);
				String state = objData.getString("code");

				// A goods-info reply with any code but "1" stops the chain, and results.message is
				// shown as a toast.
				if (what == Const.ACT$ACCOUNT_COLLECTION_LOAD_DETAIL) {// 对应浏览商品详细页
					if ("1".equals(state)) {
						detailJson = jsonStr;
						// a new goods: no gallery or comments of the one before
						galleryJson = null;
						commentJson = null;

						urlMap.put("bid", this.getString(R.string.bid));
						urlMap.put("goodsid", good_id);
						String url = Tools.getUrl(
								Tools.getAppend("goodsimage.json"), urlMap);
						startURLDataThread(url, Const.ACT$HOME_DETAIL_GALLERY);

					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$HOME_INFLATE_FAILD;
						msg.obj = objData.getJSONObject("results").getString(
								"message");
						handler.sendMessage(msg);
					}

				} else if (what == Const.ACT$HOME_DETAIL_GALLERY) {// 对应浏览商品详细页
					// A gallery failure does not stop the chain. The comment request still runs,
					// and the detail page opens without a gallery.
					if ("1".equals(state)) {
						galleryJson = jsonStr;
					}

					urlMap.put("bid", this.getString(R.string.bid));
					urlMap.put("goodsid", good_id);
					String url = Tools.getUrl(
							Tools.getAppend("goodscomment.json"), urlMap);
					startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_COMMENT);

				} else if (what == Const.ACT$TREASURE_GOODS_DETAIL_COMMENT) {
					// The comment reply is the final step, so the dialog is hidden whether or not
					// it succeeded, and then the detail page is requested.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

					if ("1".equals(state)) {
						commentJson = jsonStr;
					}

					handler.sendEmptyMessage(Const.ACT$ACCOUNT_COLLECTION_DETAIL);
				}

				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}

	/**
	 * Back finishes without the default transition animation; every other key gets the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			this.overridePendingTransition(0, 0);
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	/**
	 * 防止连续快速请求异常中断
	 */
	private void startURLDataThread(String url, int what) {
		// 1: running, 3: stop
		if (currentURLThread != null
				&& currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
			// A request that is still loading is flagged to break before the next one starts, so
			// two quick taps leave only the newer request current.
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
		// Each call starts a new thread with this activity as both context and JsonInflater. The
		// what code comes back in inflateByJson to tell which step replied.
		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the loading dialog, for example with back, flags a request that is still
		// loading to break.
		if (dialog == dlgLoading) {
			if (dlgLoading != null && currentURLThread != null
					&& currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
				// 当loading提示框打开后，点击遮罩返回键，关闭URL请求线程
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			}
		}
	}
}
