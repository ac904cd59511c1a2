/*
 * Lists the goods in one order, each with a preview picture, name, price and quantity line.
 * Pictures follow a cache-or-load pattern. A picture the shared URLImageManager already holds is
 * shown at the order list size. Otherwise a default preview, loaded once in the constructor,
 * stands in while the manager fetches the URL with the given handler and owner.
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
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.bean.OrderGoodsBean;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class AccountOrderGoodsAdapter extends BaseAdapter implements ListAdapter {
	private Activity owner;
	private Vector<OrderGoodsBean> beans;
	private LayoutInflater inflater;
	private URLImageManager urlImgMag;
	/**
	 * Holds the drawable looked up during the current getView call.
	 */
	private BitmapDrawable drawable;
	private Drawable defDrawable;
	private Handler handler;

	public AccountOrderGoodsAdapter(Activity owner, Handler handler, Vector<OrderGoodsBean> beans) {
		this.owner = owner;
		this.handler = handler;
		this.beans = beans;
		inflater = this.owner.getLayoutInflater();
		SoftApplication application = (SoftApplication) owner.getApplication();
		urlImgMag = application.getURLImageManager();
		// Loaded once here and shared by every row still waiting for its image.
		defDrawable = owner.getResources().getDrawable(R.drawable.default_preview);
	}

	@Override
	public int getCount() {
		return beans != null ? beans.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return beans != null ? beans.elementAt(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return beans != null ? beans.elementAt(position).goods_id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertView_ = convertView;
		if (convertView_ == null) {
			convertView_ = inflater.inflate(R.layout.account_order_goods_item, null);
		}

		ImageView imgView = (ImageView) convertView_.findViewById(R.id.accountOrderGoodsPreview);
		TextView name = (TextView) convertView_.findViewById(R.id.accountOrderGoodsName);
		TextView price = (TextView) convertView_.findViewById(R.id.accountOrderGoodsPrice);
		TextView txtDesc = (TextView) convertView_.findViewById(R.id.accountOrderDesc);

		OrderGoodsBean bean = beans.elementAt(position);

		// try to fetch the goods' related imgs

		String imgUrl = bean.imgPath;
		drawable = urlImgMag.isUrlLoaded(imgUrl, true);
		if (drawable == null) {
			// set default img

			imgView.setTag(imgUrl);
			imgView.setImageDrawable(defDrawable);
			urlImgMag.loadImg(imgUrl, imgView, handler, owner);
		} else {
			imgView.setTag(null);
			ViewGroup.LayoutParams params = imgView.getLayoutParams();
			// The order list size is applied only to cached pictures; the default drawable keeps
			// the layout's size.
			params.width = Tools.getOrderListImageWidth();
			params.height = Tools.getOrderListImageHeight();
			imgView.setLayoutParams(params);
			imgView.setImageDrawable(drawable);
		}

		// set goods' name and price
		name.setText(bean.name);
		price.setText(Tools.formatePrice(bean.price));
		// The quantity is shown between the quantity label and the piece unit.
		txtDesc.setText("数量：" + bean.num + "件");

		return convertView_;
	}
}
