/*
 * Lists the sub-categories carried in the "detail_json" extra and, when one is tapped, requests
 * the first page of its goods and opens ActTreasureList with the reply. onCreate parses the extras
 * into tSecondaryItems before the views are built, because the list adapter is built from that
 * array. Taps start a URLDataThread, which reports back through inflateByJson. That method only
 * posts messages to the Handler, whose handleMessage does the toasts, dialog changes and screen
 * changes. The bottom radio buttons switch to the other top-level screens and close this one.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsItemAdapter;
import eltario.houmate.bean.TreasureItemBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

public class ActTreasureItem extends Activity implements View.OnClickListener, JsonInflater, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener
{
	private SoftApplication application;
	private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart, btnMore;
	private Button btnTitlebarRight;

	private LinearLayout linearBody;
	private TextView txtView;

	private String title;
	/**
	 * Parsed once in onCreate and shared by the list adapter and the handler; stays null if the
	 * intent JSON cannot be parsed at the root.
	 */
	private TreasureItemBean[] tSecondaryItems;
	private GoodsItemAdapter listAdapter;
	private ListView listTreasure;

	/**
	 * Set by onItemClick before a request starts and read by the handler when the reply arrives,
	 * so they always describe the latest tapped row.
	 */
	private int selectedIdx;
	private String first_sort_id, second_sort_id;

	/**
	 * Only the newest request is referenced here; startURLDataThread flags an older one that is
	 * still loading as TYPE_BREAK before replacing it.
	 */
	private URLDataThread currentURLThread;
	private ProgressDialog dlgLoading;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication)getApplication();


		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		// Must run before initViews$Handler, which hands tSecondaryItems to the adapter.
		tSecondaryItems = initSecondary(intent.getStringExtra("detail_json"));


		initViews$Handler();

		// Needs the button that initBottomBar assigns inside initViews$Handler, so it comes after
		// that call.
		btnTreasure.setChecked(true);


		application.addActivity(this);
	}

	/**
	 * Builds one bean per element of the "results" array. On a JSONException it returns null if
	 * the failure came before the array was created, or else a partly filled array. For example,
	 * with three rows where the third lacks "sort_id", it returns length 3 with slot 2 null.
	 */
	private TreasureItemBean[] initSecondary(String dataStr)
	{
		TreasureItemBean[] arr = null;


		try
		{
			JSONObject json = new JSONObject(dataStr);
			JSONArray arrData = json.getJSONArray("results");
			int size = arrData.length();
			arr = new TreasureItemBean[size];

			for(int i = 0; i < size; i++)
			{
				JSONObject obj = (JSONObject)arrData.get(i);
				TreasureItemBean bean = new TreasureItemBean();
				bean.itemName = obj.getString("sort_name");
				bean.cat_id = obj.getLong("sort_id");
				// Every row overwrites first_sort_id, so the value kept is the last row's
				// "sortid"; onItemClick and the next screen use that single value for every row.
				first_sort_id = obj.getString("sortid");

				arr[i] = bean;
			}


			return arr;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}


		return arr;
	}

	private void initViews$Handler()
	{
		// Created on the UI thread in onCreate, so handleMessage runs there; inflateByJson only
		// posts messages, and all view work and activity starts happen here.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case Const.DISMISS_LOADING_DIALOG:
						Tools.hideDialogLoading(dlgLoading);
						break;
					case Const.LOAD_DATA_FAIL:
						Tools.showToast(ActTreasureItem.this, msg.obj.toString());
						break;
					case Const.CHANGE_LINEARBODY:
						// The goods reply is passed whole as "detail_json"; the list screen reads
						// its "results" as the first page and uses both sort ids to ask for later
						// pages.
						final Intent intent = new Intent(ActTreasureItem.this, ActTreasureList.class);

						intent.putExtra("title", tSecondaryItems[selectedIdx].itemName);
						intent.putExtra("detail_json", msg.obj.toString());
						intent.putExtra("first_sort_id", first_sort_id);
						intent.putExtra("second_sort_id", second_sort_id);

						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);

						overridePendingTransition(0, 0);
						break;
					case Const.NETWORK_NOUSEFUL:
						Tools.showToast(ActTreasureItem.this, getString(R.string.noUserfulNetworkHint));
						break;
					case Const.NETWORK_SERVERERROR:
						Tools.showToast(ActTreasureItem.this, getString(R.string.serverConnectionError));
						break;
				}
			}
		};

		linearBody = (LinearLayout)findViewById(R.id.layoutBody);

		initTitlebar();
		initBottomBar();


		listAdapter = new GoodsItemAdapter(ActTreasureItem.this, tSecondaryItems);


		listTreasure = new ListView(ActTreasureItem.this);
		listTreasure.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		listTreasure.setCacheColorHint(Color.TRANSPARENT);
		listTreasure.setDividerHeight(0);
		listTreasure.setAdapter(listAdapter);
		listTreasure.setOnItemClickListener(this);
		android.widget.LinearLayout.LayoutParams layParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listTreasure.setLayoutParams(layParams);
		linearBody.addView(listTreasure);
	}

	private void initTitlebar()
	{
		// Set title:
		txtView = (TextView)findViewById(R.id.titlebarTitle);
		txtView.setText(title);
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

	public void onClick(View v)
	{
		if(v == btnHome)
		{
			Intent intent = new Intent(ActTreasureItem.this, ActHome.class);

			// CLEAR_TOP brings an existing instance of the target to the top and drops the
			// activities above it; this screen also finishes, and overridePendingTransition(0, 0)
			// after finish suppresses the closing animation.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnSearch)
		{
			Intent intent = new Intent(ActTreasureItem.this, ActSearch.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTreasure)
		{
			Intent intent = new Intent(ActTreasureItem.this, ActTreasure.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnShoppingcart)
		{
			Intent intent = new Intent(ActTreasureItem.this, ActShoppingcart.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnMore)
		{
			Intent intent = new Intent(ActTreasureItem.this, ActMore.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTitlebarRight)
		{
			// Unlike the tab buttons, this opens search without finishing, so back returns here.
			Intent intent = new Intent(ActTreasureItem.this, ActSearch.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			overridePendingTransition(0, 0);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		selectedIdx = position;
		// The id is whatever the adapter reports for the tapped row; it becomes the "secondid"
		// request parameter.
		second_sort_id = String.valueOf(id);


		// The map is shared through the application, so these puts replace values left under the
		// same keys by earlier requests.
		HashMap<String, String> urlMap = application.getUrlMap();
		urlMap.put("bid", getString(R.string.bid));
		urlMap.put("sortid", first_sort_id);
		urlMap.put("secondid", second_sort_id);
		// Page 1 of size 18 matches the list screen, which starts its own paging at page 2 and
		// treats fewer than 18 rows as the last page.
		urlMap.put("page", "1");
		urlMap.put("size", "18");
		final String url = Tools.getUrl(Tools.getAppend("goodslist.json"), urlMap);


		startURLDataThread(url, Const.ACT$TREASUREITEM_THIRD_DATA);
	}

	// type 2: data received, 0: no network, 1: server unreachable
	public void inflateByJson(int type, String jsonStr, int what)
	{
		// The loading dialog is dismissed first, whatever the outcome.
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

		if(type == TYPE_OK)
		{
			try
			{
				JSONObject json = new JSONObject(jsonStr);
				String result = json.getString("code");

				// Only replies tagged ACT$TREASUREITEM_THIRD_DATA are acted on; others only
				// dismiss the dialog.
				if(what == Const.ACT$TREASUREITEM_THIRD_DATA)
				{
					// Code "1" opens the list screen. Any other code shows results.message; if
					// that field is missing, the JSONException path shows the server-error toast
					// instead.
					if("1".equals(result))
					{
						Message msg = new Message();
						msg.what = Const.CHANGE_LINEARBODY;
						msg.obj = jsonStr;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						msg.what = Const.LOAD_DATA_FAIL;
						msg.obj = json.getJSONObject("results").getString("message");
						handler.sendMessage(msg);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes this screen without animation and consumes the key.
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
		// The loading dialog is shown before the thread starts, so it is visible for the whole
		// request.
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);

		// A previous thread still in TYPE_LOADING is flagged TYPE_BREAK; the reference is then
		// replaced by the new thread.
		if(currentURLThread != null)
			if(currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);

		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}

	public void onDismiss(DialogInterface dialog)
	{
		// When the loading dialog is dismissed while the current thread is still loading, that
		// thread is flagged TYPE_BREAK.
		if(dialog == dlgLoading)
			if(dlgLoading != null)
				if(currentURLThread != null)
					if(currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
						currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
	}

}
