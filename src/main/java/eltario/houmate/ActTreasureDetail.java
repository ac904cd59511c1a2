/*
 * Shows one product's detail page, built from three JSON strings carried in the launching Intent:
 * the product detail, its gallery image list and its comments. onCreate parses them into one
 * GoodsDetailBean, then builds the title bar, the bottom tab bar and the inflated body, whose
 * gallery adapter and handler work together to redraw images once they load. Every click goes
 * through the single onClick, comparing the view against the stored buttons: tab buttons replace
 * this page with another section, the two cart buttons write a row to the "shoppingcart" database
 * and open a hint dialog whose buttons come back to the same onClick, and the collection button
 * writes to "collection" only for a logged-in user. Tapping a gallery image opens the fullscreen
 * gallery with the same image list and the tapped index.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsDetailAdapter;
import eltario.houmate.bean.CommentBean;
import eltario.houmate.bean.GoodsDetailBean;
import eltario.houmate.bean.ProductBean;
import eltario.houmate.db.CollectionBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.ui.DialogJumpMessage;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

/**
 * 描 述：商品详情页
 */

public class ActTreasureDetail extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/** 属性类型-颜色 */
	public static final int TYPE_COLOR = 0;
	/** 属性类型-尺码 */
	public static final int TYPE_SIZE = 1;
	
	private TextView txtTitleView;
	private Button btnTitlebarRight;
	
	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;
	
	private LayoutInflater inflater;
	private LinearLayout layoutBody;
	private SoftApplication application;
	private URLImageManager urlImgMag;
	
	/**
	 * Created again on every successful cart add; the settle and look buttons dismiss it only when
	 * it is non-null.
	 */
	private Dialog dialogHint;
	private Button btnGo2Settle;
	private Button btnGo2Look;
	private Button btnCollection;
	
	private Button btnAdd2ShoppingCart;
	private Button btnAdd2ShoppingCart2;
	private EditText etxAmount;
	/**
	 * Reset to 0 when the views are built and overwritten by each add-to-cart attempt with the
	 * parsed quantity.
	 */
	private int amount;
	private Gallery gallery;
	private TextView txtGoodsName;
	private TextView txtPrice;
	private TextView txtMarketPrice;
	private TextView txtPostage;
	private TextView txtGoodsDescBody;
	private TextView txtGoodsCommentTitle;

	/**
	 * initGoodsDetailBean stores its new bean here and also returns it into detailBean, so both
	 * fields refer to the same object.
	 */
	private GoodsDetailBean bean;
	private GoodsDetailBean detailBean;
	private GoodsDetailAdapter adapter;
	
	/**
	 * Saved with cart and collection rows in place of the parsed image path.
	 */
	private String goodsIconUrl;
	private Handler handler;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		
		application = (SoftApplication)getApplication();
		urlImgMag = application.getURLImageManager();
		
		Intent intent = getIntent();
		
		goodsIconUrl = intent.getStringExtra("goodsIconUrl");
		
		// This must run before initViewsAndHandler, because createDetailBody reads detailBean to
		// fill the views.
		detailBean = initGoodsDetailBean(intent.getStringExtra("detail_json")
				,intent.getStringExtra("gallery_json")
				,intent.getStringExtra("comment_json"));
		
		initViewsAndHandler();

        // btnTreasure exists only after initBottomBar has run inside initViewsAndHandler, so this
        // line must come after that call.
        btnTreasure.setChecked(true);

		application.addActivity(this);
	}
	
	/**
	 * Reads name, prices, image, content and id from the "results" object of the detail JSON. A
	 * null gallery or comment string skips that part. On a JSONException the trace is printed and
	 * the bean is returned with every field read before the failing key already set.
	 */
	private GoodsDetailBean initGoodsDetailBean(String detail
			,String gallery
			,String comment)
	{
		
		bean = new GoodsDetailBean();
		
		try
		{
			JSONObject obj = new JSONObject(detail).getJSONObject("results");
			
			bean.name = obj.getString("name");
			bean.price = obj.getDouble("price");
			bean.marketPrice = obj.getDouble("mart_price");
			bean.imgPath = obj.getString("image");
			bean.info = obj.getString("content");
			
			// Content keeps only the text after the last ";}", so "p{color:red;}Hello" becomes
			// "Hello"; content without that marker is kept whole.
			String sign = ";}";
			if(bean.info.contains(sign))
			{
				bean.info = bean.info.substring(
						bean.info.lastIndexOf(sign)+sign.length());
			}
			
			// A missing or badly typed earlier key throws first, which leaves goods_id unset.
			bean.goods_id = obj.getLong("goodsid");
			
			if(gallery != null)
			{
				obj = new JSONObject(gallery);
				
				bean.arrGalleryImgPath = GoodsDetailBean.initGalleryImgPath(
						obj.getJSONArray("results"));
			}
			
			if(comment != null)
			{
				obj = new JSONObject(comment);
				bean.arrComment = GoodsDetailBean.initComments(
						obj.getJSONArray("results"));
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return bean;
	}
	
	/**
	 * 描述：初始化Views And Handler
	 */
	private void initViewsAndHandler()
	{
		amount = 0;
		// The gallery adapter posts REFRESH_NETWORK_IMG with the ImageView as obj and its URL as
		// the tag. String.valueOf on a null tag gives "null", which has length 4, so the length
		// check skips untagged views. The adapter is notified even when no drawable was set.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case Const.REFRESH_NETWORK_IMG:
						ImageView imgView = (ImageView)msg.obj;
						String tagStr = String.valueOf(imgView.getTag());
						
						if(tagStr != null && tagStr.length() > 4)
						{
							Drawable drawable = urlImgMag.isUrlLoaded(tagStr, false);
							imgView.setImageDrawable(drawable);
						}
						
						adapter.notifyDataSetChanged();
						
						break;
					default:
						break;
				}
			}
		};
		
		layoutBody = (LinearLayout)findViewById(R.id.layoutBody);
		inflater = getLayoutInflater();
		
		initTitlebar();
		initBottomBar();
		// The handler and inflater must exist before this call, because the body's gallery adapter
		// is given the handler.
		View viewBody = createDetailBody();
		LinearLayout.LayoutParams layParams = 
			new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT
					,ViewGroup.LayoutParams.WRAP_CONTENT);
		layParams.gravity = Gravity.CENTER;
		layoutBody.addView(viewBody,layParams);
	}
	
	/**
	 * 描述：初始化标题栏
	 */
	private void initTitlebar() 
	{
		txtTitleView = (TextView)findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.goodsDetail);	
	}
	
	/**
	 * 描述：初始化底部条
	 */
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
	 * 描述：创建详情页
	 */
	private View createDetailBody()
	{
		View viewBody = inflater.inflate(R.layout.treasure_goods_detail, null);
		
		gallery = (Gallery)viewBody.findViewById(R.id.goodsGallery);
		gallery.setSpacing(1);
		
		// With no gallery images, the main product image is used as a one-item gallery. bean and
		// detailBean are the same object here.
		if(detailBean.arrGalleryImgPath == null 
				|| detailBean.arrGalleryImgPath.length == 0)
		{
			detailBean.arrGalleryImgPath = new String[1];
			detailBean.arrGalleryImgPath[0] = bean.imgPath;
		}
		adapter = new GoodsDetailAdapter(this,handler
				,detailBean.arrGalleryImgPath,GoodsDetailAdapter.TYPE_DETAIL);
		
		gallery.setAdapter(adapter);
		// With three or more images the gallery opens on index 1; with one or two it stays on
		// index 0.
		if(detailBean.arrGalleryImgPath.length> 2)
		{
			gallery.setSelection(1);
		}
		gallery.setOnItemClickListener(this);
		txtGoodsName = (TextView)viewBody.findViewById(R.id.goodsName);
		txtGoodsName.setText(detailBean.name);
		
		txtPrice = (TextView)viewBody.findViewById(R.id.goodsPrice);
		txtPrice.setText(detailBean.getShowPrice(detailBean.price));
		
		txtMarketPrice = (TextView)viewBody.findViewById(R.id.makPrice);
		txtMarketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
		
		double marketPrice = detailBean.marketPrice;
		String mPrice;
		// A market price of exactly 0.0 is shown as "未知" rather than as a formatted price.
		if(marketPrice != 0.0)
		{
			mPrice = detailBean.getShowPrice(marketPrice);
		}
		else
		{
			mPrice = "未知";
		}
		txtMarketPrice.setText(mPrice);
		
		txtPostage = (TextView)viewBody.findViewById(R.id.postage);
		txtPostage.setText(
				getString(R.string.postage, 
						getString(R.string.postageDesc)
						,1));
		
		etxAmount = (EditText)viewBody.findViewById(R.id.goodsAmounts);
		btnAdd2ShoppingCart = (Button)viewBody.findViewById(R.id.goodsAdd2ShoppingCart);
		btnCollection = (Button)viewBody.findViewById(R.id.goodsAdd2Collection);
		
		btnAdd2ShoppingCart.setBackgroundDrawable(
				Tools.newSelector(this
						,R.drawable.btn_normal,R.drawable.btn_selected
						,R.drawable.btn_normal));
		btnAdd2ShoppingCart.setOnClickListener(this);
		
		btnCollection.setBackgroundDrawable(
				Tools.newSelector(this
						,R.drawable.btn_normal,R.drawable.btn_selected
						,R.drawable.btn_normal));
		btnCollection.setOnClickListener(this);
		btnCollection.setText(R.string.doCollection);
		
		// Although its id names a collection button, onClick handles this button exactly like
		// btnAdd2ShoppingCart.
		btnAdd2ShoppingCart2 = (Button)viewBody.findViewById(R.id.goodsAdd2Collection2);
		btnAdd2ShoppingCart2.setBackgroundDrawable(
				Tools.newSelector(this
						,R.drawable.btn_normal,R.drawable.btn_selected
						,R.drawable.btn_normal));
		btnAdd2ShoppingCart2.setOnClickListener(this);
		btnAdd2ShoppingCart2.setText("我要购买");
		
		txtGoodsDescBody = (TextView)viewBody.findViewById(R.id.goodsDescBody);	
		// The trimmed content is rendered as HTML.
		txtGoodsDescBody.setText(Html.fromHtml(detailBean.info));	
		
		// The title and rows are filled only when comments were parsed. Each comment inflates one
		// row with author, time and text and appends it in array order.
		if(detailBean.arrComment != null)
		{
			int commentLength = detailBean.arrComment.length;
			
			txtGoodsCommentTitle = (TextView)viewBody.findViewById(R.id.goodsCommentTitle);
			txtGoodsCommentTitle.setText(getString(
					R.string.goodsComment,String.valueOf(commentLength),1));
			
			LinearLayout linearTxtBody = (LinearLayout)viewBody.findViewById(R.id.goodsTextBody);
			LinearLayout lay;
			TextView txtAuthor;
			TextView txtTime;
			TextView txtBody;
			// This local shadows the field of the same name inside the loop.
			CommentBean bean;
			for(int i=0;i<commentLength;i++)
			{
				bean = detailBean.arrComment[i];
				lay = (LinearLayout)inflater.inflate(
						R.layout.treasure_goods_comment_item, null);
				
				txtAuthor = (TextView)lay.findViewById(R.id.commentAuthor);
				txtAuthor.setText(bean.author);
				
				txtTime = (TextView)lay.findViewById(R.id.commentTime);
				txtTime.setText(bean.time);
				
				txtBody = (TextView)lay.findViewById(R.id.commentBody);
				txtBody.setText(bean.comment);
				
				linearTxtBody.addView(lay);
			}
		}
		
		return viewBody;
	}
	
	/**
	 * Views are matched by reference, in this order.
	 */
	public void onClick(View v)
	{
		if(v == btnHome)
		{
			// Each tab branch clears the stack above the target, finishes this page and turns off
			// the transition animation.
			Intent intent = new Intent(this,ActHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnSearch)
		{
			Intent intent = new Intent(this,ActSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTreasure)
		{
			Intent intent = new Intent(this,ActTreasure.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnShoppingcart)
		{
			Intent intent = new Intent(this,ActShoppingcart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnMore)
		{
			Intent intent = new Intent(this,ActMore.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
		else if(v == btnTitlebarRight)
		{
			Intent intent = new Intent(this,ActSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if(v == btnAdd2ShoppingCart || v == btnAdd2ShoppingCart2)
		{
			add2ShoppingCart();
		}
		else if(v == btnCollection)
		{			
			// Logged-out users get the jump dialog instead, and nothing is written.
			if(application.isLogin())
			{
				add2Collection();
			}
			else
			{
				DialogJumpMessage dlg = new DialogJumpMessage(application, this, R.style.AizhiguDialogStyle);
				dlg.show();
			}
		}
		else if(v == btnGo2Settle)
		{
			if(dialogHint != null)
			{
				dialogHint.dismiss();
			}
			
			Intent intent = new Intent(this,ActShoppingcart.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if(v == btnGo2Look)
		{
			if(dialogHint != null)
			{
				dialogHint.dismiss();
			}
		}
	}
	
	@Override
	public void onItemClick(
			AdapterView<?> adapterView, View view, int position, long id)
	{
		// position indexes the same array that is passed along, which includes the single fallback
		// image when the gallery JSON gave none.
		Intent intent = new Intent(this,ActTreasureFullscreenGallery.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("galleryIdx", position);
		intent.putExtra("galleryImgs", detailBean.arrGalleryImgPath);
		startActivity(intent);
	}
	
	/**
	 * 描述：添加到购物车
	 */
	private void add2ShoppingCart()
	{
		ProductBean selectedBean = new ProductBean();
		
		selectedBean.product_id = detailBean.goods_id;
		selectedBean.product_desc = detailBean.desc;
		
		// An empty field means 1. Any other text must parse as an int; text that doesn't, such as
		// "abc" or a number too large for an int, counts as 0 and is rejected below like "0".
		if("".equals(etxAmount.getText().toString()))
		{
			amount = 1;
		}
		else
		{
			try
			{
				amount = Integer.parseInt(etxAmount.getText().toString());
			}
			catch(NumberFormatException e)
			{
				amount = 0;
			}
		}
		
		// Zero, negative values such as "-2", and unparseable text all end here, so nothing is
		// written.
		if(amount <= 0)
		{
			Tools.showToast(this, "输入的数量不能为0");
		}
		else
		{

			// Opens, writes and closes the "shoppingcart" database on each add; the dialog appears
			// only after this path runs.
			DBHelper dbHelper = new DBHelper(this, "shoppingcart");
			dbHelper.openWritableDatabase();
			
			ShoppingcartBean tmpBean = ShoppingcartBean.createShoppingcartBean(
					selectedBean.product_id
					,detailBean.name 
					,detailBean.price
					,selectedBean.product_desc
					,goodsIconUrl
					,amount
					);
			
			dbHelper.addShoppingcart(tmpBean);			
			
			dbHelper.close();
			
			showHintDialog();
		}
	}
	
	/**
	 * 描述：显示购物车加入结果提示框
	 */
	private void showHintDialog()
	{
		// A new dialog is built on each call, and the button fields are reassigned, so onClick
		// matches the buttons of the latest dialog.
		dialogHint = new Dialog(this,R.style.AizhiguDialogStyle);
		dialogHint.setContentView(R.layout.l_act_treasure_detail_dialog);
		dialogHint.setTitle(R.string.hint);
		
		btnGo2Settle = (Button) dialogHint.findViewById(R.id.btnGo2Settle);
		ViewGroup.LayoutParams params = btnGo2Settle.getLayoutParams();
		// Both buttons share one params object, so both get the width from
		// Tools.getThreeWordsWidth.
		params.width = Tools.getThreeWordsWidth();
		btnGo2Settle.setLayoutParams(params);
		btnGo2Look = (Button) dialogHint.findViewById(R.id.btnGo2Look);
		btnGo2Look.setLayoutParams(params);
		
		btnGo2Settle.setBackgroundDrawable(Tools.newSelector(
				this,R.drawable.btn_normal,R.drawable.btn_selected,R.drawable.btn_selected));
		btnGo2Look.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_normal,R.drawable.btn_selected,R.drawable.btn_selected));
		btnGo2Settle.setOnClickListener(this);
		btnGo2Look.setOnClickListener(this);
		
		dialogHint.show();
	}
	
	/**
	 * 描述：加入到收藏夹
	 */
	private void add2Collection()
	{
		// Writes one row to the "collection" database and shows the success toast once
		// addCollection returns, without checking any result.
		DBHelper dbHelper = new DBHelper(this, "collection");
		dbHelper.openWritableDatabase();
		
		CollectionBean bean = CollectionBean.createCollectionBean(
				detailBean.goods_id
				,detailBean.name 
				,detailBean.price
				,goodsIconUrl);
		
		dbHelper.addCollection(bean);			
		
		dbHelper.close();
		
		Tools.showToast(this, getString(R.string.addSuccess));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bReturn = false;
		
		// Back closes this page with no transition animation and consumes the key; every other key
		// gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(0, 0);
			bReturn = true;
		}
		else
		{
			bReturn = super.onKeyDown(keyCode, event);
		}
	
		return bReturn;
	}
}
