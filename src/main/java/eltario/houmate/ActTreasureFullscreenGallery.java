/*
 * Shows the product image URLs from the Intent as a full-screen gallery that opens at the given
 * index, with a plain title bar above it, all built in code. The adapter posts REFRESH_NETWORK_IMG
 * with a tagged ImageView, and the handler puts the loaded drawable on it.
 */
package eltario.houmate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltario.houmate.adapter.GoodsDetailAdapter;
import eltario.houmate.util.Const;
import eltario.houmate.util.URLImageManager;

/**
 * 描 述：在全屏模式下显示图片
 */

public class ActTreasureFullscreenGallery extends Activity implements View.OnClickListener
{
	private int selectIdx;
	private String[] galleryImgs;
	private Handler handler;
	
	private Gallery gallery;
	
	private SoftApplication application;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Falls back to the first image when no index was passed.
		selectIdx = intent.getIntExtra("galleryIdx", 0);
		galleryImgs = intent.getStringArrayExtra("galleryImgs");
		
		// The views are built before application is assigned, so the handler uses its own local
		// image manager rather than this field.
		initViewsAndHandler();
		
		application = (SoftApplication)getApplication();
		
		application.addActivity(this);
	}
	
	/**
	 * 描述：初始化Views And Handler
	 */
	private void initViewsAndHandler()
	{
		final URLImageManager urlImgMag = 
			((SoftApplication)getApplication()).getURLImageManager();
		
		// Uses the same tag-length check as the detail page, which skips a null tag that reads as
		// "null". Here isUrlLoaded gets true, and the adapter is not notified.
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
							Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
							imgView.setImageDrawable(drawable);
						}
						
						break;
					default:
						break;
				}
			}
		};
		
		TextView titlebar = new TextView(this);
		titlebar.setText(getString(R.string.goodsImage));
		titlebar.setTextColor(Color.WHITE);
		titlebar.setTextSize(20.0F);
		titlebar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_top));
		titlebar.setGravity(Gravity.CENTER);
		
		gallery = new Gallery(this);
		ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT
				,ViewGroup.LayoutParams.FILL_PARENT);
		gallery.setLayoutParams(layParams);
		GoodsDetailAdapter adapter = new GoodsDetailAdapter(
				this,handler
				,galleryImgs
				,GoodsDetailAdapter.TYPE_FULLSCREEN);
		adapter.setType(GoodsDetailAdapter.TYPE_FULLSCREEN);
		gallery.setAdapter(adapter);
		gallery.setBackgroundColor(Color.WHITE);
		// The index comes from the detail page's tapped position.
		gallery.setSelection(selectIdx);
		gallery.setSpacing(10);
		
		LinearLayout.LayoutParams layParamsFW = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT
				,ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams layParamsFF = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT
				,ViewGroup.LayoutParams.FILL_PARENT);
		
		// The title bar takes its own height, and the gallery fills the rest of the vertical
		// layout.
		LinearLayout layBody = new LinearLayout(this);
		layBody.setOrientation(LinearLayout.VERTICAL);
		layBody.setLayoutParams(layParamsFF);
		layBody.addView(titlebar,layParamsFW);
		layBody.addView(gallery,layParamsFF);
		
		setContentView(layBody);
	}

	public void onClick(View v) 
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bReturn = false;
		
		// Back finishes this page and consumes the key, with no transition override, unlike the
		// detail page.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			bReturn = true;
		}
		else
		{
			bReturn = super.onKeyDown(keyCode, event);
		}
	
		return bReturn;
	}
}
