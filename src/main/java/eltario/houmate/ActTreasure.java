/*
 * Shows the top-level treasure categories held by the application as a list under a five-tab
 * bottom bar. Tapping a row requests that category's second-level data on a URLDataThread;
 * inflateByJson reads the reply and posts messages to a Handler built in onCreate. On the main
 * thread, that Handler closes the loading dialog, opens ActTreasureItem with the JSON, or shows a
 * toast. The options menu opens an image-cache dialog, and its scan thread reports to the same
 * Handler. The cache cases of the Handler expect checkImageCache to have built the dialog views
 * first.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsItemAdapter;
import eltario.houmate.bean.TreasureItemBean;
import eltario.houmate.util.ClearImageThread;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ScanImageCacheThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

/**
 * 宝物大分类列表页
 */
public class ActTreasure extends Activity implements View.OnClickListener, JsonInflater, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener{
	// Event
	private long lastBackTime = 0; // 第一次点击返回键的时间

	// View
	private TextView txtView;// Titlebar
	private Button btnTitlebarRight; // 搜索按钮 

	private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart, btnMore;

	private LinearLayout layoutBody; // 内容排版

	// List
	private ListView listTreasure ;
	private TreasureItemBean [] tFirstItems; // 大分类
	private GoodsItemAdapter listAdapter; // ListView 适配器
	
	// Handler
	private Handler handler;

	// App
	private SoftApplication application;	// Application

	// Thread
	private URLDataThread currentURLThread; // 异步读取页数据
	
	// ProgressDialog
	private ProgressDialog dlgLoading;
	
	// Image Cache
	private Dialog dlgImgCache; 
	private TextView txtImgCacheDetail, txtImgCacheHint;
	private Button btnClear, btnClearCancel; 
	private long allFileSize, sdcardUsefulSize;
	private int allFileAmount;
	private ScanImageCacheThread thread;
	private ClearImageThread clearImageThread;
	
	/**
	 * Row position of the last tapped category. The CHANGE_LINEARBODY case reads it to choose the
	 * title for the next screen.
	 */
	private int selectedIdx;
	
	/**
	 * Layout, the application reference, the views and the Handler must all exist before the
	 * Treasure tab is checked and the activity is registered with the application.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		
		application = (SoftApplication) getApplication();
		
		initViews$Handler();
		
		// default TAB
		btnTreasure.setChecked(true);
		
		application.addActivity(this);
	}

	/**
	 * 初始化变量
	 */
	private void initViews$Handler(){
		//	init bottom bar
		initBottomBar();
		
		// Category beans come from the application. If they are not ready yet, the main thread
		// sleeps one second and reads them once more. They can still be null after that, and the
		// adapter receives whatever is there.
		tFirstItems = application.getTreasureItemBeans();
		if (tFirstItems == null){
			try {
				Thread.sleep(1000);
				tFirstItems = application.getTreasureItemBeans();
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
		
		// The Handler is created here on the main thread, so handleMessage runs there even when
		// inflateByJson or the scan thread send to it from other threads.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.DISMISS_LOADING_DIALOG:
					Tools.hideDialogLoading(dlgLoading);
					break;
				case Const.CHANGE_LINEARBODY:
					// Sent only after a reply with code "1". The whole JSON body goes to
					// ActTreasureItem as detail_json, and the title comes from the row stored in
					// selectedIdx.
					Intent _Intent = new Intent(ActTreasure.this, ActTreasureItem.class);
					_Intent.putExtra("detail_json", msg.obj.toString());
					_Intent.putExtra("title", tFirstItems[selectedIdx].itemName);
					_Intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
					startActivity(_Intent);
					//关闭窗口动画效果
					overridePendingTransition(0, 0); 
					break;
				case Const.LOAD_DATA_FAIL:
					Tools.showToast(ActTreasure.this, msg.obj.toString());
					break;
				case Const.NETWORK_NOUSEFUL:
					Tools.showToast(ActTreasure.this, getString(R.string.noUserfulNetworkHint));
					break;
				case Const.NETWORK_SERVERERROR:
					Tools.showToast(ActTreasure.this, getString(R.string.serverConnectionError));
					break;
				case Const.ACT$HELPABOUT_REFERSH_DETAIL:
					// Progress report: arg1 carries the file count and the string form of obj is
					// parsed as the total byte size.
					allFileAmount = msg.arg1;
					allFileSize = Long.valueOf(String.valueOf(msg.obj));
					txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
					break;
				case Const.ACT$HELPABOUT_REFERSH_END:
					allFileAmount = msg.arg1;
					allFileSize = Long.valueOf(String.valueOf(msg.obj));
					
					// The Clear button stays disabled, as set in checkImageCache, unless the
					// finished scan found at least one file with a positive total size.
					if (allFileAmount > 0 && allFileSize > 0){
						btnClear.setEnabled(true);
					}
					txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
					txtImgCacheHint.setVisibility(View.VISIBLE);
					// 评估缓存
					String tmp = getString(R.string.imageCacheHint, 
							Tools.formatPhysicalSpace2Text(sdcardUsefulSize), 
							(sdcardUsefulSize > 52428800L) ? "保留" : "清除");
					txtImgCacheHint.setTextColor(0xff373737);
					txtImgCacheHint.setText(tmp);
					break;
				}
			}
		};
		
		//	init titlebar
		initTitlebar();
		
		//	init body
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		// The ListView is built in code and added to the shared body layout, so this activity
		// reuses the generic l_act_body layout.
		listAdapter = new GoodsItemAdapter(this, tFirstItems);
		listTreasure = new ListView(this);
		listTreasure.setDivider(new ColorDrawable(0xffa4a4a4));
		listTreasure.setScrollBarStyle(ViewGroup.SCROLLBARS_OUTSIDE_OVERLAY);
		listTreasure.setDividerHeight(0);
		listTreasure.setAdapter(listAdapter);
		listTreasure.setOnItemClickListener(this);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listTreasure.setLayoutParams(layParams);
		layoutBody.addView(listTreasure);	
	}

	/**
	 *	 初始化标题栏
	 */
	private void initTitlebar(){
		//	init label
		txtView = (TextView) findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.allTreasure);
	}
	/**
	 *	 初始化下边栏
	 */
	private void initBottomBar(){
		//	首页
		btnHome = (RadioButton) findViewById(R.id.btnA);
		btnHome.setOnClickListener(this); 
		// 搜索
		btnSearch = (RadioButton) findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);
		// 宝物
		btnTreasure = (RadioButton) findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);
		// 购物车
		btnShoppingcart = (RadioButton) findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);
		// 更多
		btnMore = (RadioButton) findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		 // Every bottom tab starts its target with CLEAR_TOP and finishes this activity, and the
		 // Treasure tab restarts this same activity. overridePendingTransition(0, 0) runs after
		 // startActivity and finish to suppress the switch animation.
		 if (v == btnHome){
			Intent intent = new Intent(ActTreasure.this, ActHome.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(intent); 
			finish();
			// 关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnSearch){
			Intent intent = new Intent(ActTreasure.this, ActSearch.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(intent); 
			finish();
			// 关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnTreasure){
			Intent intent = new Intent(ActTreasure.this, ActTreasure.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(intent); 
			finish();
			// 关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnShoppingcart){
			Intent intent = new Intent(ActTreasure.this, ActShoppingcart.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(intent); 
			finish();
			// 关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnMore){
			Intent intent = new Intent(ActTreasure.this, ActMore.class);  
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(intent); 
			finish();
			// 关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnTitlebarRight){
			Intent _Intent = new Intent(ActTreasure.this, ActSearch.class);
			_Intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 无动画效果
			startActivity(_Intent);
			//关闭窗口动画效果
			overridePendingTransition(0, 0); 
		}else if (v == btnClear){
			// Clearing runs on its own thread, and the dialog closes at once without waiting for
			// it.
			clearImageThread = new ClearImageThread();
			clearImageThread.start();
			dlgImgCache.dismiss();
		}else if (v == btnClearCancel){
			// Cancel stops a scan that may still be running and zeroes the totals, so the next
			// dialog starts from zero.
			if (thread != null)
				thread.stopRunning();
			allFileAmount = 0 ;
			allFileSize = 0 ;
			dlgImgCache.dismiss();
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Stored before the request because the reply arrives later, on the Handler.
		selectedIdx = position;
		
		HashMap<String, String> urlMap = application.getUrlMap();
		urlMap.put("bid", getString(R.string.bid));
		// The adapter row id is sent as sortid, so the request depends on GoodsItemAdapter
		// returning the category's sort id from getItemId.
		urlMap.put("sortid", String.valueOf(id));
		
		String url = Tools.getUrl(Tools.getAppend("secondsort.json"), urlMap);
		startURLDataThread(url, Const.ACT$TREASURE_SECONDARY_DATA);
	}
	
	/* 
	 * (non-Javadoc)
	 * @see eltario.houmate.util.JsonInflater#inflateByJson(int, java.lang.String, int)
	 */
	public void inflateByJson(int type, String json, int what) {
		// The loading dialog is always dismissed first, whatever the outcome, so the spinner never
		// outlives a reply.
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);	// 转圈圈结束
		
		String code = null;
		try {
			if (type == TYPE_OK){
				JSONObject obj = new JSONObject(json);
				code = obj.getString("code");
				// Only replies tagged with the secondary-data request code are acted on. For other
				// codes the only effect is dismissing the dialog.
				if (what == Const.ACT$TREASURE_SECONDARY_DATA){
					if ("1".equals(code)){
						Message msg = new Message();
						msg.what = Const.CHANGE_LINEARBODY;
						msg.obj = json;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = Const.LOAD_DATA_FAIL;
						// A non-"1" code needs results.message. If it is missing, JSONException is
						// caught and printed, and the server-error toast appears.
						msg.obj = obj.getJSONObject("results").getString("message");
						handler.sendMessage(msg);
					}
				}
			}else if(type == TYPE_NETWORK_ERROR){
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);	// 转圈圈结束
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			}else if (type == TYPE_SERVER_ERROR){
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);	// 转圈圈结束
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that is not valid JSON, or has no code field, lands here and is shown as a
			// server error.
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
	}
	
	/**
	Called when a key was pressed down and not handled by any of the views
	 inside of the activity. So, for example, key presses while the cursor 
	 is inside a TextView will not trigger the event (unless it is a navigation to another object) 
	 because TextView handles its own key presses. 
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is always consumed. A second press within 1000 ms of the previous one exits. For
		// example, presses at 5000 ms and 5600 ms exit (5600 < 6000), while a press at 6200 ms
		// only shows the hint again. lastBackTime is updated on every press.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			handled = true;
			long curTime = System.currentTimeMillis();
			if (curTime < lastBackTime + 1000){
				// This activity is finished before the application's exit calls run, and the exit
				// flag is set last.
				finish();
				application.doAppExit();
				
				application.exitApp();
				application.setExit(true);
			}else {
				Toast.makeText(ActTreasure.this, R.string.exitPressAgain, Toast.LENGTH_SHORT).show();
			}
			lastBackTime = curTime;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 异步读取URL数据
	 * @param url
	 */
	private void startURLDataThread(String url, int what){
		// The same loading dialog instance is passed back in for reuse.
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);
		// A previous request that is still loading is marked TYPE_BREAK before the field is
		// replaced, because after the assignment only the new thread can be reached from here.
		if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING){
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
		// The activity passes itself to the thread, and the request code passed as what comes back
		// to inflateByJson, which checks it there.
		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}
	
	/*
	 * 对话框消失事件
	 */
	public void onDismiss(DialogInterface dialog) {
		// Only the loading dialog matters here. Closing it while a request is still loading marks
		// that thread TYPE_BREAK.
		if (dialog == dlgLoading && dlgLoading != null){
			if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING){
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			}
		}
	}
	
	/**
	 * Inflates the shared menu resource that holds the image-cache and exit items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	/**
	 * The image-cache item first reads free external-storage space. A result of -1 means no usable
	 * card, so a toast is shown instead of the dialog. The super result is returned for every
	 * item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuCache:	// 图片缓存
			// check mount sdcard status and space
			sdcardUsefulSize = Tools.getSdcardUsefulSize();
			if (sdcardUsefulSize != -1){
				checkImageCache();
			}else{
				Tools.showToast(this, getString(R.string.imageCacheSDCardHint));
			}
			
			break;
		case R.id.menuExit:	// 退出
			application.exitApp();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 图片缓存检查
	 */
	private void checkImageCache(){
		// The totals are zeroed so that values left from an earlier scan do not show before the
		// new scan reports.
		allFileAmount = 0 ;
		allFileSize = 0 ;
		
		dlgImgCache = new Dialog(this, R.style.AizhiguDialogStyle);
		dlgImgCache.setContentView(R.layout.dialog_body_custom);
		dlgImgCache.setTitle(R.string.imageCacheDetail);
		txtImgCacheDetail = (TextView) dlgImgCache.findViewById(R.id.dialogBodyText);
		txtImgCacheDetail.setTextSize(20.0F);
		ViewGroup viewGroup = (ViewGroup) txtImgCacheDetail.getParent();
		txtImgCacheHint = new TextView(this);
		txtImgCacheHint.setVisibility(View.GONE);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The hint TextView goes in at index 1 of the detail text's parent and stays hidden (GONE)
		// until the scan-end message makes it visible.
		viewGroup.addView(txtImgCacheHint, 1, layParams);
		
		btnClear = (Button) dlgImgCache.findViewById(R.id.dialogBtnOK);
		btnClear.setOnClickListener(this);
		btnClear.setText(R.string.imageCacheClear);
		// Disabled until the scan-end case finds cached files.
		btnClear.setEnabled(false);
		btnClear.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected)); 
		btnClearCancel = (Button) dlgImgCache.findViewById(R.id.dialogBtnCancel);
		btnClearCancel.setText(R.string.cancel);
		btnClearCancel.setOnClickListener(this);
		btnClearCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected)); 
				
		// The dialog is shown, and its views assigned to fields, before the scan starts, because
		// the Handler writes into those views when the scan reports.
		dlgImgCache.show();
		
		thread = new ScanImageCacheThread(handler);
		thread.start();
	}

}
