/*
 * Shows the checkout screen for the cart settlement held by the application. The user picks an
 * address, a delivery time and a remark, and the screen submits the order to the server. onCreate
 * reads the SettleBean and builds the views. onClick switches tabs, opens the address chooser,
 * records the delivery time, or builds the order URL and starts a URLDataThread. That thread
 * reports back through inflateByJson, which turns each result into a Message for the handler made
 * in initViews$Handler. On success the settle bean and the shopping cart table are cleared, and
 * ActShoppingcart is started with the payment and the reply JSON.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.bean.SettleBean;
import eltario.houmate.db.AddressBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ObfuseTableBase64;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

/**
 * Acts as the click listener for every button here and as the JsonInflater that receives request
 * results. As a dialog dismiss listener, it flags a running request to stop when the loading
 * dialog goes away.
 */
public class ActShoppingcartSettle extends Activity implements View.OnClickListener, JsonInflater, DialogInterface.OnDismissListener {
	private SoftApplication application;
	
	private DBHelper dbHelper;
	
	// Common Titlebar
	private TextView txtTitleView;
	
	// Common Bodybar
	private LinearLayout layoutBody;
	
	// Common Bottombar
	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;
	
	// Specialed UI
	private LinearLayout layAddressDetail;
	private TextView txtReceiverName;
	private TextView txtReceiverTel;
	private TextView txtReceiverAddress;
	private RadioButton rdoWorkDay;
	private RadioButton rdoEveryTime;
	private RadioButton rdoWeekend;
	private EditText edtMsg;
	private LinearLayout layAddress;
	private TextView txtAddressHint;
	private TextView txtAmount;
	private TextView txtFee;
	private TextView txtPostage;
	private TextView txtAllFee;
	
	/**
	 * Label text of the chosen delivery radio button. It starts as the work-day button's text and
	 * is sent inside the order remark.
	 */
	private String deliveryTime;
	/**
	 * Formatted total from bean.total_amount. It is shown on screen and passed unchanged as the
	 * "payment" extra after a successful order.
	 */
	private String totalPay;
	
	private Button btnDoSettle;
	
	// SettleBean
	private SettleBean bean;
	
	/**
	 * Created during onCreate on the main thread. Results from the request thread reach the UI
	 * only through this handler.
	 */
	private Handler handler;
	
	// Webservice
	private URLDataThread currentURLThread;
	
	// Dialog
	private ProgressDialog dlgLoading;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_act_body);
        
        // Helper on the "address" table, read once by initAddressBean to pick a default delivery
        // address.
        dbHelper = new DBHelper(this, "address");
        
        application = (SoftApplication)getApplication();
        bean = application.getSettleBean();
        // No settle data (e.g. the process was restarted): nothing to settle, so the screen closes.
        if (bean == null) {
            finish();
            return;
        }
        
        // Must run before the next line, because btnShoppingcart is only assigned inside
        // initBottomBar.
        initViews$Handler();
        
        // Marks the cart tab as the current section in the shared bottom bar.
        btnShoppingcart.setChecked(true);
        
        application.addActivity(this);
    }
	
	/**
	 * 初始化View
	 * */
	private void initViews$Handler()
	{
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case Const.DISMISS_LOADING_DIALOG:
						// 隐藏LoadingDialog。
						Tools.hideDialogLoading(dlgLoading);
						break;
					// msg.obj here is the raw reply JSON string from inflateByJson, passed on as
					// "detail_json".
					case Const.ACT$SHOPPING_SETTLE_DO:
						Intent intent = new Intent(application, ActShoppingcart.class);
						intent.putExtra("payment", totalPay);
						intent.putExtra("detail_json", msg.obj.toString());
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);

						// Finishing keeps this settlement screen off the back stack once the order
						// is placed.
						finish();
						overridePendingTransition(0, 0);
						break;
					// msg.obj here is the server's results.message text.
					case Const.ACT$SHOPPING_SETTLE_DO_FAILE:
						Tools.showToast(ActShoppingcartSettle.this, "下单失败：" + msg.obj.toString());
						break;
					case Const.NETWORK_NOUSEFUL:
						Tools.showToast(ActShoppingcartSettle.this, getString(R.string.noUserfulNetworkHint));
						break;
					case Const.NETWORK_SERVERERROR:
						Tools.showToast(ActShoppingcartSettle.this, getString(R.string.serverConnectionError));
						break;
				}
			}
		};

		initTitlebar();
		initBottomBar();
		
		// The first saved address becomes the delivery address, or null when none is saved. The
		// null case drives the address-prompt state below.
		bean.address = initAddressBean();
		
		layoutBody = (LinearLayout)findViewById(R.id.layoutBody);
		
		View shoppingcartSettleView = getLayoutInflater().inflate(R.layout.shoppingcart_settle, null);
		
		layAddressDetail = (LinearLayout)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleAddressDetail);
		txtReceiverName = (TextView)shoppingcartSettleView.findViewById(R.id.accountAddressName);
		txtReceiverTel = (TextView)shoppingcartSettleView.findViewById(R.id.accountAddressTel);
		txtReceiverAddress = (TextView)shoppingcartSettleView.findViewById(R.id.accountAddressAddress);
		rdoWorkDay = (RadioButton)shoppingcartSettleView.findViewById(R.id.rbtnWorkday);
		rdoWorkDay.setOnClickListener(this);
		// Gives deliveryTime a value before any radio click, so an order sent without touching the
		// options uses the work-day text.
		deliveryTime = rdoWorkDay.getText().toString();
		rdoEveryTime = (RadioButton)shoppingcartSettleView.findViewById(R.id.rbtnEveryTime);
		rdoEveryTime.setOnClickListener(this);
		rdoWeekend = (RadioButton)shoppingcartSettleView.findViewById(R.id.rbtnWeekday);
		rdoWeekend.setOnClickListener(this);
		edtMsg = (EditText)shoppingcartSettleView.findViewById(R.id.edtRemark);
		layAddress = (LinearLayout)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleAddress);
		layAddress.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg));
		layAddress.setOnClickListener(this);
		txtAddressHint = (TextView)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleHint);
		txtAmount = (TextView)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleAmount);
		txtFee = (TextView)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleFee);
		txtPostage = (TextView)shoppingcartSettleView.findViewById(R.id.shoppingcartSettlePostage);
		txtAllFee = (TextView)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleAllFee);
		btnDoSettle = (Button)shoppingcartSettleView.findViewById(R.id.shoppingcartSettleDo);
		
		// The button starts with the address-prompt label at four-word width. It is relabelled as
		// the settle action only when an address was found.
		ViewGroup.LayoutParams layoutdoSettle = btnDoSettle.getLayoutParams();
		layoutdoSettle.width = Tools.getFourWordsWidth();
		btnDoSettle.setText("选择地址");
		btnDoSettle.setLayoutParams(layoutdoSettle);
		
		if(bean != null)
		{
			// With an address, the hint is hidden and the receiver name, phone and address are
			// shown, each with its label prefix.
			if(bean.address != null)
			{
				btnDoSettle.setText(R.string.shoppingcartSettleDo);
				layoutdoSettle.width = Tools.getFourWordsWidth();
				btnDoSettle.setLayoutParams(layoutdoSettle);
				
				txtAddressHint.setVisibility(View.GONE);
				layAddressDetail.setVisibility(View.VISIBLE);
				layAddressDetail.setBackgroundDrawable(null);
				txtReceiverName.setText(getString(R.string.accountOrderReceiver) + bean.address.name);
				txtReceiverTel.setText(getString(R.string.accountOrderTel) + bean.address.tel);
				txtReceiverAddress.setText(getString(R.string.accountOrderAddress) + bean.address.address);
			}
		}
		
		// The goods count and goods amount are shown with format resources. Prices go through
		// Tools.formatePrice first.
		txtAmount.setText(getString(R.string.shoppingcartSettleGoodsNum, String.valueOf(bean.num), 1));
		txtFee.setText(getString(R.string.shoppingcartSettleGoodsAmount, Tools.formatePrice(bean.goods_amount), 1));
		txtPostage.setText(getString(R.string.shoppingcartSettlePostage) + getString(R.string.postageDesc));
		// The formatted total is kept in a field so the success branch of the handler sends the
		// same string that is displayed.
		totalPay = Tools.formatePrice(bean.total_amount);
		txtAllFee.setText(getString(R.string.shoppingcartSettleAllFee, totalPay, 1));
		
		btnDoSettle.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btnDoSettle.setOnClickListener(this);
		
		layoutBody.addView(shoppingcartSettleView);
	}
	
	/**
	 * Opens the database for reading, loads every saved address and closes it before returning.
	 * Returns element 0, or null when the result is null or empty.
	 */
	private AddressBean initAddressBean()
	{
		dbHelper.openReadableDatabase();
		Vector<AddressBean> vecAddressBean = dbHelper.getAllAddressBeans();
		dbHelper.close();
		
		if(vecAddressBean != null && vecAddressBean.size() > 0)
		{
			return vecAddressBean.elementAt(0);
		}
		
		return null;
	}
	
	/**
	 * 初始化头部
	 * */
	private void initTitlebar()
	{
		txtTitleView = (TextView)findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.settle);
	}
	
	/**
	 * 初始化底部
	 * */
	private void initBottomBar()
	{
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

	/**
	 * Views are matched by identity against the stored fields, so only views registered in the
	 * init methods lead to any action.
	 */
	public void onClick(View v) {
		if(v == btnHome)
		{
			Intent homeIntent = new Intent(this, ActHome.class);
			// Tab switches clear the activities above the target, finish this screen and suppress
			// both transition animations.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(homeIntent);

			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnSearch)
		{
			Intent searchIntent = new Intent(this, ActSearch.class);
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(searchIntent);
			
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTreasure)
		{
			Intent treasureIntent = new Intent(this, ActTreasure.class);
			treasureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			treasureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(treasureIntent);
			
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnShoppingcart)
		{
			Intent shoppingcartIntent = new Intent(this, ActShoppingcart.class);
			shoppingcartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shoppingcartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(shoppingcartIntent);
			
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnMore)
		{
			// The "More" tab does nothing on this screen.
		}
		else if(v == layAddress)
		{
			// Opens the address list with choiceAddress=true. This screen stays open underneath.
			Intent addressIntent = new Intent(this, ActMoreAddress.class);
			addressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			addressIntent.putExtra("choiceAddress", true);
			addressIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(addressIntent);
			overridePendingTransition(0, 0);
		}
		else if(v == rdoWorkDay)
		{
			deliveryTime = rdoWorkDay.getText().toString();
		}
		else if(v == rdoEveryTime)
		{
			deliveryTime = rdoEveryTime.getText().toString();
		}
		else if(v == rdoWeekend)
		{
			deliveryTime = rdoWeekend.getText().toString();
		}
		else if(v == btnDoSettle)
		{
			// An order is sent only once an address is set. Otherwise the user is asked to choose
			// one and the address list opens.
			if(bean.address != null)
			{
				String imei = application.getIMEI();
				// The remark joins the user's note and the delivery time with fixed markers. For
				// example, note "abc" and time text T give "备注信息_abc_最佳配送时间_T".
				String remark = "备注信息_" + edtMsg.getText().toString() + "_最佳配送时间_" + deliveryTime;
				// getUrlMap builds the request parameters from the bean. The IMEI is sent both as
				// is and after ObfuseTableBase64.encode, along with the channel.
				HashMap<String, String> urlMap = bean.getUrlMap(this, remark, imei, new String(ObfuseTableBase64.encode(imei.getBytes())), application.getChannel());
				String url = Tools.getUrl(Tools.getAppend("addorder.json"), urlMap);
				// The what code comes back to inflateByJson and selects the settle branch there.
				startURLDataThread(url, Const.ACT$SHOPPING_SETTLE_DO);
			}
			else
			{
				Tools.showToast(this, getString(R.string.pleaseChoiceAddress));
				Intent addressIntent = new Intent(this, ActMoreAddress.class);
				addressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addressIntent.putExtra("choiceAddress", true);
				addressIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(addressIntent);
				overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * Called by URLDataThread with a result type, the reply body and the what code given to
	 * startURLDataThread. It always queues the loading-dialog dismissal first, then sends one
	 * result message to the handler.
	 */
	public void inflateByJson(int type, String jsonStr, int what) {
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		try
		{
			if(type == TYPE_OK)
			{
				switch(what)
				{
					case Const.ACT$SHOPPING_SETTLE_DO:
						JSONObject obj = new JSONObject(jsonStr);
						// getString throws JSONException when "code" is missing, so such a reply
						// ends in the catch block and shows the server-error toast.
						String code = obj.getString("code");
						
						// The code is compared as the string "1". Any other value, such as "0",
						// takes the failure branch.
						if("1".equals(code))
						{
							// The settle bean and the cart table are cleared before the message is
							// sent. This way the cart is already empty when the handler opens
							// ActShoppingcart.
							application.setSettleBean(null);
							
							// A local helper on the "shoppingcart" table, separate from the
							// address helper held in the field.
							DBHelper dbHelper = new DBHelper(this, "shoppingcart");
							dbHelper.openWritableDatabase();
							dbHelper.clearAllRecord();
							dbHelper.close();
							
							Message msg = new Message();
							msg.what = what;
							msg.obj = jsonStr;
							handler.sendMessage(msg);
						}
						else
						{
							Message msg = new Message();
							msg.what = Const.ACT$SHOPPING_SETTLE_DO_FAILE;
							// A failure reply without results.message throws JSONException. In
							// that case the server-error toast appears.
							msg.obj = obj.getJSONObject("results").getString("message");
							handler.sendMessage(msg);
						}
						break;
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
		catch(JSONException e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}
	
	/**
	 * Back closes this screen without animation and consumes the key by returning true. Other keys
	 * get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    finish();
		    overridePendingTransition(0, 0);
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}
	
	/**
	 * Shows or reuses the loading dialog, then replaces currentURLThread with a new thread for the
	 * request.
	 */
	private void startURLDataThread(String url, int what)
	{
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);
		
		// 1: the thread is still running, 3: cancel it
		if ((currentURLThread != null) && (currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING))
		{
			// A request still loading is flagged TYPE_BREAK, so currentURLThread only ever tracks
			// the newest request.
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
		
		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}

	/**
	 * Applies only to the loading dialog. If it is dismissed while the current request is still
	 * loading, that request is flagged TYPE_BREAK.
	 */
	public void onDismiss(DialogInterface dialog) {
		if ((dialog == dlgLoading) && (dlgLoading != null))
		{
			if ((currentURLThread != null) && (currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING))
			{
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			}
		}
	}
}
