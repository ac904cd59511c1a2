/*
 * Fills shopping-cart rows from a Vector of ShoppingcartBean, one inflated shoppingcart_item per
 * bean, showing icon, name, formatted price, amount and an edit control. Icons follow a
 * cache-or-load path through the shared URLImageManager, showing a default preview until loadImg
 * delivers the bitmap via the caller's Handler. The row and its edit control each carry their bean
 * as a tag, so a handler holding either view can reach the bean. The owning activity serves as the
 * click listener.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class ShoppingcartAdapter extends BaseAdapter{

	private Activity owner;
	private Handler handler;
	private Vector<ShoppingcartBean> vecBeans;
	private URLImageManager urlImgMag;
	private LayoutInflater inflater;
	private Drawable defaultDrawable;
	
	public ShoppingcartAdapter(Activity context, Handler handler, Vector<ShoppingcartBean> vecBeans) {
		this.owner = context;
		this.handler = handler;
		this.vecBeans = vecBeans;
		this.urlImgMag = ((SoftApplication)context.getApplication()).getURLImageManager();
		this.inflater = context.getLayoutInflater();
		this.defaultDrawable = this.owner.getResources().getDrawable(R.drawable.default_preview);
	}

	public int getCount() {
		return vecBeans!=null? vecBeans.size():0;
	}

	public Object getItem(int position) {
		return vecBeans!=null? vecBeans.get(position):null;
	}

	public long getItemId(int position) {
		// The row id is the bean's goods_id, or -1 when the vector is null.
		return vecBeans!=null? vecBeans.get(position).goods_id:-1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View body;
		
		// A recycled row still holds the previous item's content, so every field below is set
		// again on each call.
		if(convertView == null) {	
			body = inflater.inflate(R.layout.shoppingcart_item, null);	
		}else{
			body = convertView;
		}
		
		ImageView imgView = (ImageView) body.findViewById(R.id.shoppingcartPreviewIcon);
		TextView txtName = (TextView) body.findViewById(R.id.shoppingcartName);
		TextView txtPrice = (TextView) body.findViewById(R.id.shoppingcartPrice);
		TextView txtPiece = (TextView) body.findViewById(R.id.shoppingcartPiece);
		TextView btnDelete = (TextView) body.findViewById(R.id.txtEdit);
		
		ShoppingcartBean tmpBean = vecBeans.get(position);
		String iconUrl = tmpBean.goodsIconUrl;
		
		BitmapDrawable drawable = urlImgMag.isUrlLoaded(iconUrl, true);
		if(drawable==null){
			// Tagging the view with the URL marks it as waiting for that image; a cache hit clears
			// the tag.
			imgView.setTag(iconUrl);
			imgView.setImageDrawable(defaultDrawable);
			urlImgMag.loadImg(iconUrl, imgView, handler, this.owner);
		}else{
			imgView.setTag(null);
			imgView.setImageDrawable(drawable);
		}		
		txtName.setText(tmpBean.goodsName);
		
		txtPrice.setText(Tools.formatePrice(tmpBean.price));
		txtPiece.setText(owner.getString(R.string.nPiece,String.valueOf(tmpBean.amount),1));
		
		txtPrice.setText(Tools.formatePrice(tmpBean.price));
		
		btnDelete.setTag(tmpBean);
		// The owning Activity must implement View.OnClickListener; otherwise this cast throws
		// ClassCastException.
		btnDelete.setOnClickListener((View.OnClickListener) owner);
		
		body.setTag(tmpBean);
		
		return body;
	}

}
