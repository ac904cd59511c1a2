/*
 * Shows the user's orders as a list built from the JSON in the "detail_json" extra, or an
 * empty-state image with a button when there are none. onCreate parses the extra into OrderBean
 * objects before initViews runs, because initViews picks between the list and the empty view by
 * whether vecBeans holds anything. Entries with the same order id are merged into one bean, so one
 * row can carry several goods. Tapping a row hands the whole raw results array plus that order's
 * id to ActMoreOrderDetail, and the bottom-bar tabs switch screens without animation.
 */
package eltario.houmate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.AccountOrderAdapter;
import eltario.houmate.bean.OrderBean;
import eltario.houmate.bean.OrderGoodsBean;
import eltario.houmate.util.Tools;

public class ActMoreOrder extends Activity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener{
	private TextView txtTitleView;
	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;
	/**
	 * Holds only the "results" array re-serialized, not the whole response; the detail screen
	 * parses it directly as a JSONArray.
	 */
	private String jsonAllOrderData;   //  所有订单  
	
	private Button btnGo2Look;
	private LinearLayout layoutBody;   
	private ListView listOrder;
	private SoftApplication application;
	private AccountOrderAdapter adapter;
	/**
	 * Stays null when the extra is missing or cannot be parsed; the adapter gets this same vector,
	 * and onItemClick reads it by row position.
	 */
	private Vector<OrderBean> vecBeans;    //  订单Bean集合
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		// Must run before initViews, which reads vecBeans to choose between the list and the empty
		// view.
		inflateOrderBeans(this.getIntent().getStringExtra("detail_json"));
		
		initViews();
		// Marks the last bottom-bar tab as current; initViews must already have bound btnMore.
		this.btnMore.setChecked(true);
		
		application = (SoftApplication)getApplication();
		application.addActivity(this);
	}
	
	/**
	 * Walks the "results" array from last to first, so entries A, B, C end up shown as C, B, A. A
	 * JSONException at any point stops parsing and keeps the beans added so far. A null argument
	 * leaves vecBeans null.
	 */
	private void inflateOrderBeans(String jsonData){
		try {
			if(null != jsonData){
				JSONObject jsonObject = new JSONObject(jsonData);
				JSONArray jsonArray = jsonObject.getJSONArray("results");
				jsonAllOrderData = jsonArray.toString();
				
				int tmpLength = jsonArray.length();
				for(int i=tmpLength-1 ; i>=0 ; i--){
					OrderBean tmpBean = OrderBean.inflateByJson(jsonArray.getJSONObject(i));
					addOrderBean(tmpBean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the bean unless one with the same order_id is already stored. In that case its goods
	 * move onto the stored bean, and goodsCount grows by each moved goods' num. Example: two
	 * entries for order 7, the second holding goods with num 2 and 1, give one row whose
	 * goodsCount is the first entry's count plus 3.
	 */
	private void addOrderBean(OrderBean bean){
		if(null == vecBeans){
			vecBeans = new Vector<OrderBean>();
		}
		boolean beenAdd = false;
		int beanSize = vecBeans.size();
		for(int i=0 ; i<beanSize ; i++){
			OrderBean original = vecBeans.elementAt(i);
			if(bean.order_id == original.order_id){
				int size = bean.vecOrderGoodsBeans.size();
				for(int j=0 ; j<size ; j++){
					OrderGoodsBean tmpOrderGoodsBean = bean.vecOrderGoodsBeans.elementAt(j);
					original.vecOrderGoodsBeans.add(tmpOrderGoodsBean);
					original.goodsCount += tmpOrderGoodsBean.num;
				}
				beenAdd = true;
				break;
			}
		}
		if(!beenAdd){
			vecBeans.add(bean);
		}
	}
	
	private void initViews(){
		initTitlebar();
		initBottomBar();
		
		layoutBody = (LinearLayout)this.findViewById(R.id.layoutBody);
		if(null != vecBeans && vecBeans.size() > 0){
			listOrder = new ListView(this);
			adapter = new AccountOrderAdapter(this, vecBeans);
			listOrder.setAdapter(adapter);
			listOrder.setDividerHeight(0);
			listOrder.setOnItemClickListener(this);
			listOrder.setCacheColorHint(Color.TRANSPARENT);
			layoutBody.addView(listOrder);
		}else{
			// Clears the body so that only the empty-state image and button appear.
			layoutBody.removeAllViews();
			
			ImageView imgEmpty = new ImageView(this);
			imgEmpty.setScaleType(ScaleType.CENTER);
			imgEmpty.setImageResource(R.drawable.account_order_empty);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = 15;
			
			this.btnGo2Look = new Button(this);
	    	btnGo2Look.setText(R.string.go2see);
	    	btnGo2Look.setOnClickListener(this);
	    	btnGo2Look.setTextColor(Color.WHITE);
			btnGo2Look.setTextSize(18);
	    	btnGo2Look.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
	    	LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(Tools.getFiveWordsWidth(), LayoutParams.WRAP_CONTENT);
	    	layParams.gravity = Gravity.CENTER;
	    	layParams.topMargin = 15;
	    	
			layoutBody.addView(imgEmpty, params);
			layoutBody.addView(btnGo2Look, layParams);
		}
	}

	private void initTitlebar() {
		txtTitleView = (TextView)this.findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountMyOrder);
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
	 * Each tab starts its screen with CLEAR_TOP and finishes this one, so the back stack does not
	 * grow. The empty-state button instead opens ActTreasure on top and keeps this screen to
	 * return to.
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
		else if(view == btnMore){
			//  已在当前页，无需跳转
		}
		else if(view == btnGo2Look){
			Intent intent = new Intent(this, ActTreasure.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Passes the whole results array rather than one order, because the detail screen gathers
	 * every entry whose id matches. The id is sent as a string to match that screen's
	 * String.valueOf comparison.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OrderBean bean = vecBeans.elementAt(position);
		Intent intent = new Intent(this, ActMoreOrderDetail.class);
		intent.putExtra("detail_json", jsonAllOrderData);
		intent.putExtra("order_id", String.valueOf(bean.order_id));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Back is consumed so the screen closes with no transition animation; other keys get the
	 * default handling.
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
}
