/*
 * Shows one order's header fields, shipping details and goods list, rebuilt from the raw results
 * array and order id passed by ActMoreOrder. Tapping a goods row opens a loading dialog and starts
 * a chain of three requests through URLDataThread: goods info, then images, then comments.
 * inflateByJson starts each step once the previous one answers. Only a failed goods-info reply
 * stops the chain; the other two steps just leave their JSON null. View changes are posted to the
 * handler, and the last step opens ActTreasureDetail with the collected JSON. Only the latest
 * request thread is tracked, and a still-loading one is flagged to break when a new one starts or
 * the dialog is dismissed.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.AccountOrderGoodsAdapter;
import eltario.houmate.bean.OrderBean;
import eltario.houmate.bean.OrderGoodsBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

public class ActMoreOrderDetail extends Activity implements AdapterView.OnItemClickListener, JsonInflater, DialogInterface.OnDismissListener, View.OnClickListener{
	private TextView txtTitleView;
	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;
	
	int position;
	/**
	 * Thread of the latest request; startURLDataThread and onDismiss set it to TYPE_BREAK while it
	 * is still loading.
	 */
	private URLDataThread currentURLThread;
	private LayoutInflater inflater;
	private LinearLayout layoutBody;   //  整个群体的RootLayout
	private Handler handler;
	private ProgressDialog dlgLoading;   //  上网时的ProgressDialog
	private SoftApplication application;
	private URLImageManager urlImgMag;
	/**
	 * Query parameters for request URLs, taken from the application at the end of
	 * initViews$Handler; bid and goodsid are put again before every request.
	 */
	private HashMap<String, String> urlMap;
	/**
	 * Combined order built from every entry of the passed array whose id matches.
	 */
	private OrderBean bean;
	private ListView listView;
	private String detailJson;
	/**
	 * Raw replies of the image and comment requests; both are reset for each new goods so a failed
	 * step cannot carry over the previous goods' data.
	 */
	private String galleryJson;
	private String commentJson;
	private String goodsIconUrlSelected;
	/**
	 * Kept between requests because each step of the chain sends it again as goodsid.
	 */
	private String goods_id;   //  被点击的商品ID
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		
		application = (SoftApplication)getApplication();
		// Fetched before initViews$Handler, whose handler uses it to look up downloaded images.
		urlImgMag = application.getURLImageManager();
		
		// Must come before initViews$Handler, which reads the bean's fields to fill the header.
		inflateOrderBean(this.getIntent().getStringExtra("order_id"), this.getIntent().getStringExtra("detail_json"));
		initViews$Handler();
		this.btnMore.setChecked(true);
		
		application.addActivity(this);
	}
	
	/**
	 * Scans every entry of the array and merges those whose order_id, as a string, equals orderID.
	 * A null orderID builds nothing, and a JSONException stops the scan after the entries already
	 * merged.
	 */
	private void inflateOrderBean(String orderID, String jsonData){
		if(null != orderID){
			JSONArray objArr;
			try {
				objArr = new JSONArray(jsonData);
				int size = objArr.length();
				for(int i=0 ; i<size ; i++){
					JSONObject tmpObj = objArr.getJSONObject(i);
					OrderBean tmBean = OrderBean.inflateByJson(tmpObj);
					if(String.valueOf(tmBean.order_id).equals(orderID)){
						addOrderBean(tmBean);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the bean on the first call and appends each entry's goods to it. The header fields
	 * are overwritten on every call, so the last matching entry's values remain.
	 */
	private void addOrderBean(OrderBean tmBean) {
		if(null == bean){
			bean = new OrderBean();
		}
		
		int size = tmBean.vecOrderGoodsBeans.size();
		for(int i=0 ; i<size ; i++){
			OrderGoodsBean tmpGoodsBean = tmBean.vecOrderGoodsBeans.get(i);
			bean.vecOrderGoodsBeans.add(tmpGoodsBean);
			bean.goodsCount += tmBean.goodsCount;
		}
		bean.order_id = tmBean.order_id;
		bean.ship_addr = tmBean.ship_addr;
		bean.ship_mobile = tmBean.ship_mobile;
		bean.ship_name = tmBean.ship_name;
		bean.order_status = tmBean.order_status;
		bean.order_time = tmBean.order_time;
		bean.order_amount = tmBean.order_amount;
	}
	
	private void initViews$Handler(){
		// Created in onCreate on the main thread, so its messages run there. inflateByJson posts
		// to it instead of touching views, and it is also handed to the goods adapter.
		handler = new Handler(){
			@Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case Const.REFRESH_NETWORK_IMG:   //  图片加载完成
                	ImageView imgView = (ImageView)msg.obj;
                	// String.valueOf turns a null tag into "null", which is four characters long,
                	// so the length test skips views without a real tag. The tag is then used as
                	// the key for isUrlLoaded.
                	String tagStr = String.valueOf(imgView.getTag());
                	if( null!=tagStr && tagStr.length()>4 ){
		        		Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
		        		imgView.setImageDrawable(drawable);
                	}
		        	break;
                case Const.DISMISS_LOADING_DIALOG:   //  关闭进度框
                	Tools.hideDialogLoading(dlgLoading);
                	break;
                case Const.NETWORK_SERVERERROR:
    				Tools.showToast(ActMoreOrderDetail.this, getString(R.string.serverConnectionError));
        			break;
        			
        		case Const.NETWORK_NOUSEFUL:
        			Tools.showToast(ActMoreOrderDetail.this, getString(R.string.noUserfulNetworkHint));
        			break;
        			
        		case Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL_FAILD:   //  显示服务器返回的提示信息
        			// obj carries the server's results.message text, set in inflateByJson.
        			Tools.showToast(ActMoreOrderDetail.this, msg.obj.toString());
        			break;
        			
        		case Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL:   //  跳转到商品详情
					// Reached only after the comment step, so galleryJson and commentJson may be
					// null if those requests did not return code "1".
					Intent intent = new Intent(ActMoreOrderDetail.this, ActTreasureDetail.class);
        			intent.putExtra("detail_json", detailJson);
        			intent.putExtra("gallery_json", galleryJson);
        			intent.putExtra("comment_json", commentJson);
        			intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
        			intent.putExtra("body_type", Const.BODY_MORE);
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				startActivity(intent);
    				overridePendingTransition(0, 0);
        			break;
                default:
                	break;
                }
            }
		};
		inflater = getLayoutInflater();
		layoutBody = (LinearLayout)this.findViewById(R.id.layoutBody);
		
		initTitlebar();
		initBottomBar();
		
		View view = inflater.inflate(R.layout.account_order_detail, null);
		LinearLayout parentLayout = (LinearLayout)view.findViewById(R.id.accountOrderItem);
		parentLayout.setBackgroundResource(R.drawable.dialog_bg);
		TextView txtID = (TextView)view.findViewById(R.id.accountOrderID);
		TextView txtState = (TextView)view.findViewById(R.id.accountOrderState);
		TextView txtTime = (TextView)view.findViewById(R.id.accountOrderTime);
		TextView txtPayType = (TextView)view.findViewById(R.id.accountOrderPayType);
		TextView txtPrice = (TextView)view.findViewById(R.id.accountOrderPriece);
		TextView txtAmount = (TextView)view.findViewById(R.id.accountOrderAmount);
		
		TextView txtReceiver = (TextView)view.findViewById(R.id.accountOrderReceiver);
		TextView txtTel = (TextView)view.findViewById(R.id.accountOrderTel);
		TextView txtAddress = (TextView)view.findViewById(R.id.accountOrderAddress);
		
		// getString formats the string with these arguments; any argument the string does not
		// reference is ignored.
		txtID.setText(getString(R.string.accountOrderID, String.valueOf(bean.order_id), 1));
		txtState.setText(getString(R.string.accountOrderState, String.valueOf(bean.order_status), 1));
		txtTime.setText(getString(R.string.accountOrderTime, bean.order_time, 1));
		txtPayType.setText(getString(R.string.accountOrderPayType, getString(R.string.accountOrderPayment), 1));
		txtPrice.setText(Tools.formatePrice(bean.order_amount));
		// Shows goodsCount as accumulated by addOrderBean.
		txtAmount.setText(getString(R.string.accountOrderAmount, String.valueOf(bean.goodsCount), 1));
		
		txtReceiver.setText(getString(R.string.accountOrderReceiver) + bean.ship_name);
		txtTel.setText(getString(R.string.accountOrderTel) + bean.ship_mobile);
		txtAddress.setText(getString(R.string.accountOrderAddress) + bean.ship_addr);
		
		listView = (ListView)view.findViewById(R.id.accountOrderList);
		listView.setDividerHeight(0);
		// The adapter receives this bean's goods vector, so row positions in onItemClick index
		// vecOrderGoodsBeans directly.
		listView.setAdapter(new AccountOrderGoodsAdapter(ActMoreOrderDetail.this, handler, bean.vecOrderGoodsBeans));
		listView.setOnItemClickListener(this);
		
		layoutBody.addView(view);
		// Set last, but used only by onItemClick and inflateByJson, which both run after setup.
		urlMap = application.getUrlMap();
	}

	private void initTitlebar() {
		txtTitleView = (TextView)this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountOrderDetail);
	}
	
	private void initBottomBar(){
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
	 * Opens the loading dialog first, then starts the goods-info request. goods_id and the icon
	 * URL are saved for the later steps and for ActTreasureDetail.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);  //  创建进度条
		
		OrderGoodsBean tmpBean = bean.vecOrderGoodsBeans.elementAt(position);
		goods_id = String.valueOf(tmpBean.goods_id);
		goodsIconUrlSelected = tmpBean.imgPath;
		
		//	按商品ID获取详细信息
		urlMap.put("bid", getString(R.string.bid));
		urlMap.put("goodsid", goods_id);
		// The what code passed with the URL routes the reply to the goods-info branch of
		// inflateByJson.
		String url = Tools.getUrl(Tools.getAppend("goodsinfo.json"), urlMap);
		startURLDataThread(url, Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL);
	}
	
	/**
	 *	WEB请求返回时本 Activity 的业务操作：依次获取商品详情、图片和评论  
	 */
	@Override
	public void inflateByJson(int resultType, String jsonData, int what){
		try {
			// TYPE_OK covers only the transport; the JSON "code" field still decides the outcome,
			// and only "1" is treated as success.
			if(TYPE_OK == resultType){
				JSONObject jsonObject = new JSONObject(jsonData);
				String resultCode = jsonObject.getString("code");
				
				if(what==Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL){
					if( "1".equals(resultCode) ){
						// Stored before the next request starts, so the final step can pass it on.
						detailJson = jsonData;
						// a new goods: no gallery or comments of the one before
						galleryJson = null;
						commentJson = null;
						
						urlMap.put("bid", getString(R.string.bid));
						urlMap.put("goodsid", goods_id);
						String url = Tools.getUrl(Tools.getAppend("goodsimage.json"), urlMap);
						startURLDataThread(url, Const.ACT$HOME_DETAIL_GALLERY);
					}else{
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL_FAILD;
						// The failure text is read from results.message; if that field is missing,
						// the JSONException is reported below as a server error.
						jsonObject = jsonObject.getJSONObject("results");
						msg.obj = jsonObject.getString("message");
						handler.sendMessage(msg);
					}
				} 
				else if(what==Const.ACT$HOME_DETAIL_GALLERY){
					// A failed image reply does not stop the chain: galleryJson stays null and the
					// comment request still starts.
					if( "1".equals(resultCode) ){
						galleryJson = jsonData;
					}
					
					urlMap.put("bid", getString(R.string.bid));
					urlMap.put("goodsid", goods_id);
					String url = Tools.getUrl(Tools.getAppend("goodscomment.json"), urlMap);
					startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_COMMENT);
				}
				else if(what==Const.ACT$TREASURE_GOODS_DETAIL_COMMENT){
					// The dismissal is queued before the navigation message, so the dialog closes
					// before ActTreasureDetail opens.
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					if( "1".equals(resultCode) ){
						commentJson = jsonData;
					}
					handler.sendEmptyMessage(Const.ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL);
				} 
			}
			else if(TYPE_NETWORK_ERROR == resultType){
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			}
			else if(TYPE_SERVER_ERROR == resultType){
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}
		} catch (JSONException e) {
			// Unparsable JSON at any step is reported the same way as a server error.
			e.printStackTrace();
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}
	
	/**
	 * Back closes this screen without animation and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
    	
        if( keyCode==KeyEvent.KEYCODE_BACK ){
        	result = true;
        	finish();
        	overridePendingTransition(0, 0);
        }
        else{
        	result = super.onKeyDown(keyCode, event);
        }
    	
    	return result;
	}
	
	/**
	 * 	启动一个新的、独立而且收敛的线程来获取网络数据。
	 */
	private void startURLDataThread(String url, int what){
		// Only a thread that is still loading gets flagged. It is not waited for, and the new
		// thread replaces the reference either way.
		if( null!=currentURLThread && currentURLThread.getSmoothly()==URLDataThread.TYPE_LOADING ){
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
		
		// The what code travels with the thread and returns in inflateByJson to select the step.
		currentURLThread = new URLDataThread(this, ActMoreOrderDetail.this, url, what);
		currentURLThread.start();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Flags the tracked request to break when the loading dialog is dismissed while that
		// request is still loading.
		if(dialog == dlgLoading){
			// 进度框关闭时，中断正在进行的网络请求
			if( null!=dlgLoading && null!=currentURLThread 
					&& currentURLThread.getSmoothly()==URLDataThread.TYPE_LOADING )
			{
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			}
		}
	}
	
	/**
	 * Same tab handling as the order list, except the last tab has no branch here, so tapping it
	 * does nothing.
	 */
	@Override
	public void onClick(View view) {
		if(view == btnHome){
			Intent intent = new Intent(this, ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
		else if(view == btnSearch){
			Intent intent = new Intent(this, ActSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
		else if(view == btnTreasure){
			Intent intent = new Intent(this, ActTreasure.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
		else if(view == btnShoppingcart){
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			this.finish();
			overridePendingTransition(0, 0);
		}
	}
}
