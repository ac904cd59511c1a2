/*
 * Shows the locally stored shipping addresses and lets the user add, edit or remove them. The
 * addresses are loaded once from the "address" table into vecAddressBean when the screen is
 * created. Add and edit go through a ChinaCityDialog, and remove goes through the list adapter;
 * each posts its result to the shared handler, which writes to the database first and then mirrors
 * the change in vecAddressBean and the list. The body switches between an empty-state image with
 * an add button and a list view, which is rebuilt on every add. When started with the
 * choiceAddress extra, tapping a row puts that address into the application's settle data and
 * opens the settlement screen.
 */
package eltario.houmate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.Vector;

import eltario.houmate.adapter.AccountAddressAdapter;
import eltario.houmate.bean.SettleBean;
import eltario.houmate.db.AddressBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.ui.ChinaCityDialog;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;

public class ActMoreAddress extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private LinearLayout layoutBody;
	private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart,
			btnMore;
	private TextView txtTitleView;
	private ListView listView;
	private AccountAddressAdapter adapter;
	private DBHelper dbHelper;
	/**
	 * In-memory copy of the address table. The adapter is given this same vector, so the handler
	 * keeps it in step with each database write and the list shows the change without a reload.
	 */
	private Vector<AddressBean> vecAddressBean;
	private Button btnGo2Add;
	/**
	 * Row index of the address being edited. onClick sets it before the edit dialog opens, and the
	 * TYPE_EDIT message reads it later to know which element to replace.
	 */
	private int position;
	private SoftApplication application;
	private Handler handler;
	/**
	 * True only when the caller passed choiceAddress. In that case list rows become selectable for
	 * the settlement flow; otherwise rows offer only edit and remove.
	 */
	private boolean forChoiceAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);

		application = (SoftApplication) this.getApplication();
		dbHelper = new DBHelper(this, "address");
		forChoiceAddress = this.getIntent().getBooleanExtra("choiceAddress",
				false);
		// Addresses must be loaded before the views are built, because initViews$Handler picks the
		// empty or list layout from vecAddressBean.
		initAddressBean();
		initViews$Handler();

		// The current tab is checked by hand so the bottom bar marks this screen. This works only
		// after initBottomBar has assigned btnMore.
		btnMore.setChecked(true);
		application.addActivity(this);
	}

	/**
	 * The database is opened just for this read and closed straight after. Every later access in
	 * this class follows the same open, act, close pattern.
	 */
	private void initAddressBean() {
		dbHelper.openReadableDatabase();
		vecAddressBean = dbHelper.getAllAddressBeans();
		dbHelper.close();
	}

	private void initViews$Handler() {
		initBottomBar();
		// The handler is created before any list or dialog, because the adapter and
		// ChinaCityDialog both receive it and post their results to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ChinaCityDialog.TYPE_ADD:// 添加
					AddressBean addBean = (AddressBean) msg.obj;
					dbHelper.openWritableDatabase();
					dbHelper.addAddressBean(addBean);
					dbHelper.close();
					// An add rebuilds the whole list instead of notifying the adapter. The screen
					// may still be showing the empty layout, which has no adapter at all.
					vecAddressBean.add(addBean);
					showAddressList();
					break;
				case ChinaCityDialog.TYPE_EDIT:// 修改
					AddressBean changeBean = (AddressBean) msg.obj;
					dbHelper.openWritableDatabase();
					dbHelper.addAddressBean(changeBean);
					dbHelper.close();
					// Replaces the element at the row recorded when the dialog was opened, so
					// vector order and list rows stay aligned.
					vecAddressBean.setElementAt(changeBean, position);
					adapter.notifyDataSetChanged();
					break;
				case Const.ACT$ACCOUNT_ADDRESS_REMOVE:
					AddressBean deleteBean = (AddressBean) msg.obj;
					dbHelper.openWritableDatabase();
					dbHelper.deleteAddressBean(deleteBean);
					dbHelper.close();
					// Vector.remove(Object) matches by equals, so the posted bean must equal one
					// held in vecAddressBean for the row to disappear.
					vecAddressBean.remove(deleteBean);
					adapter.notifyDataSetChanged();

					// Once the last address is gone, the list layout is swapped for the
					// empty-state view with its add button.
					if (vecAddressBean == null || vecAddressBean.size() == 0) {
						showAddressEmpty();
					}
					break;
				}
			}
		};
		initTitlebar();

		layoutBody = (LinearLayout) this.findViewById(R.id.layoutBody);

		if (vecAddressBean == null || vecAddressBean.size() <= 0) {
			showAddressEmpty();
		} else {
			showAddressList();
		}
	}

	/**
	 * Clears the body and shows the empty image above a new add button. btnGo2Add is reassigned to
	 * this button so that onClick still recognises it.
	 */
	private void showAddressEmpty() {
		layoutBody.removeAllViews();

		ImageView imgEmpty = new ImageView(this);
		imgEmpty.setScaleType(ImageView.ScaleType.CENTER);
		imgEmpty.setImageResource(R.drawable.address_empty);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = 15;

		btnGo2Add = new Button(this);
		btnGo2Add.setText("添加新地址");
		btnGo2Add.setOnClickListener(this);
		btnGo2Add.setTextColor(Color.WHITE);
		btnGo2Add.setTextSize(18f);
		btnGo2Add.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				Tools.getFiveWordsWidth(),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.gravity = Gravity.CENTER;
		layParams.rightMargin = 80;
		layParams.leftMargin = 80;
		layParams.topMargin = 15;

		layoutBody.addView(imgEmpty, params);
		layoutBody.addView(btnGo2Add, layParams);
	}

	/**
	 * Inflates a fresh list layout and a fresh adapter over vecAddressBean on each call, replacing
	 * whatever the body held. The layout's own button becomes btnGo2Add and is narrowed to the
	 * two-word width.
	 */
	private void showAddressList() {
		layoutBody.removeAllViews();
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.listview_detail, null);
		listView = (ListView) layout.findViewById(R.id.lvDetail);
		adapter = new AccountAddressAdapter(this, handler, vecAddressBean);
		listView.setAdapter(adapter);
		listView.setDivider(null);

		if (forChoiceAddress) {
			listView.setOnItemClickListener(this);
		}

		btnGo2Add = (Button) layout.findViewById(R.id.myButton);
		btnGo2Add.setOnClickListener(this);
		btnGo2Add.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnGo2Add
				.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnGo2Add.setLayoutParams(params);
		btnGo2Add.setText("添加");
		layoutBody.addView(layout);
	}

	private void initTitlebar() {
		txtTitleView = (TextView) this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountAddressManage);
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
	 * The order of the tests matters. The radio buttons and btnGo2Add are TextViews too, so they
	 * must be matched before the final instanceof TextView branch. The four other tabs clear the
	 * stack above their target, start it without animation and finish this screen.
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

		} else if ((v == btnGo2Add)) {
			// 0: add a new address
			ChinaCityDialog dlg = new ChinaCityDialog(this,
					R.style.AddressDialogStyle, ChinaCityDialog.TYPE_ADD);
			dlg.setAddressBean$Handler(null, handler);
			dlg.show();

		} else if (v instanceof TextView) {
			// A row's edit control carries its row index as a tag; for example, a tag of "2" edits
			// vecAddressBean.get(2). The tag must be a decimal number.
			position = Integer.parseInt(v.getTag().toString());
			AddressBean addressBean = vecAddressBean.get(position);
			// 1: modify the selected address
			ChinaCityDialog dlg = new ChinaCityDialog(this,
					R.style.AizhiguDialogStyle, ChinaCityDialog.TYPE_EDIT);
			dlg.setAddressBean$Handler(addressBean, handler);
			dlg.show();
		}
	}

	/**
	 * Used only in choice mode. Rewrites the chosen address through addAddressBean and stores it
	 * in the application's settle data when that data exists. It then opens the settlement screen
	 * without finishing this one, so back returns here.
	 */
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		AddressBean addressBean = vecAddressBean.get(position);
		dbHelper.openWritableDatabase();
		dbHelper.addAddressBean(addressBean);
		dbHelper.close();

		SettleBean settleBean = application.getSettleBean();
		if (settleBean != null) {
			settleBean.address = addressBean;
		}
		application.setSettleBean(settleBean);

		Intent intent = new Intent(application, ActShoppingcartSettle.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		this.overridePendingTransition(0, 0);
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
}
