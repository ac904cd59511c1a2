/*
 * Builds rows for two displays of the same Vector of GoodsBean: a square, image-only preview for
 * the home gallery, and a treasure list row with image, name, shop price and struck-through market
 * price. A cached bitmap is shown at once. Otherwise the view shows a default drawable, carries
 * the URL as its tag and is passed to loadImg with the caller's Handler. While setIsFling(true) is
 * in force, treasure rows skip the cache lookup and loading and show only the default drawable.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.bean.GoodsBean;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class GoodsListAdapter extends BaseAdapter{
	/**
	 * Set in the constructor and never changed afterwards; getView returns null for any other
	 * value.
	 */
	public static final int TYPE_HOME = 0, TYPE_TREASURE = 1;
	
	private int layoutIdentifier = R.layout.home_goods_preview;
	private int layoutGoodsList = R.layout.treasure_goods_list;
	
	private Activity owner;	
	private Handler handler;
	private URLImageManager urlImgMag;
	private Vector<GoodsBean> beans;
	private BitmapDrawable drawable;
	
	private int type;
	private boolean isFling;	
	private LayoutInflater inflater;
	private Drawable defaultDrawable;
	
	public GoodsListAdapter(Activity context, Handler handler, Vector<GoodsBean> vecBeans, int type) {
		owner = context;	
		this.handler = handler;
		urlImgMag = ((SoftApplication)context.getApplication()).getURLImageManager();
		this.beans = vecBeans;		
		this.type = type;
		isFling = false;
		inflater = owner.getLayoutInflater();
		defaultDrawable = context.getResources().getDrawable(R.drawable.default_preview);
	}

	public int getCount() {
		return beans!=null? beans.size():0;
	}

	public Object getItem(int position) {
		return beans!=null? beans.elementAt(position):null;
	}

	public long getItemId(int position) {
		// The goods_id becomes the row id, or 0 when the vector is null.
		return beans!=null? beans.elementAt(position).goods_id:0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View layView = null;
		
		GoodsBean bean = beans.elementAt(position);
		if(type==TYPE_HOME){
			if(convertView == null){
				layView = inflater.inflate(layoutIdentifier, null);
				convertView = layView;
			}
				
			layView = convertView;				
			ImageView imgPreview = (ImageView) layView.findViewById(R.id.goodsPreview);		
			
			drawable = urlImgMag.isUrlLoaded(bean.imgPath, true);
			if(drawable==null){
				imgPreview.setTag(bean.imgPath);
				imgPreview.setImageDrawable(defaultDrawable);
				urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
			}else{
				imgPreview.setTag(null);
				imgPreview.setImageDrawable(drawable);				
			}
			
			convertView.setBackgroundResource(R.drawable.dialog_bg);
			// Both sides use the home gallery height, so each preview is square.
			convertView.setLayoutParams(new Gallery.LayoutParams(Tools.getHomeGalleryHeight(),Tools.getHomeGalleryHeight()));			
		}else if(type==TYPE_TREASURE){
			if(convertView == null){
				layView = inflater.inflate(layoutGoodsList, null);
				convertView = layView;
			}
			layView = convertView;
			
			ImageView imgPreview = (ImageView) layView.findViewById(R.id.goodsPreview);
			TextView txtName = (TextView) layView.findViewById(R.id.txtGoodsName);
			TextView txtPrice = (TextView) layView.findViewById(R.id.txtShopPrice);
			TextView txtMarketPrice = (TextView) layView.findViewById(R.id.txtMarketPrice);
			
			// While flinging, no lookup or load is started for rows that scroll past; such rows
			// keep the default image until getView runs for them again.
			if(isFling)
				imgPreview.setImageDrawable(defaultDrawable);
			else{
				drawable = urlImgMag.isUrlLoaded(bean.imgPath, true);
				if(drawable==null){
					imgPreview.setTag(bean.imgPath);
					imgPreview.setImageDrawable(defaultDrawable);
					urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
				}else{
					imgPreview.setTag(null);
					imgPreview.setImageDrawable(drawable);
				}
			}			
			// When getShowPrice returns null there is no market price, and the marketPriceDef text
			// is shown instead.
			String marketPrice = bean.getShowPrice(bean.marketPrice); 
			if(marketPrice != null){
				SpannableString span = new SpannableString(owner.getString(R.string.marketPrice)+marketPrice);
				int len = marketPrice.length();
				// The strike starts at index 4, so it covers exactly the appended price only when
				// the marketPrice label is four characters long; a 6-character price spans indices
				// 4 to 10.
				span.setSpan(new StrikethroughSpan(), 4, 4+len, Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
				// Setting the flags to ANTI_ALIAS_FLAG alone replaces any paint flags set earlier
				// on this view.
				txtMarketPrice.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
				txtMarketPrice.setText(span);
			}else{
				txtMarketPrice.setText(owner.getString(R.string.marketPriceDef));
			}
			txtName.setText(bean.name);
			txtPrice.setText(bean.getShowPrice(bean.price));
		}
		
		return layView;
	}
	
	/**
	 * Affects only TYPE_TREASURE rows built after the call; rows already on screen keep their
	 * images until they are rebound.
	 */
	public void setIsFling(boolean bool){
		isFling = bool;
	}
}
