/*
 * Lists the user's saved goods, each with a preview picture, name, price and delete button.
 * Pictures come from the application's shared URLImageManager. A drawable it already holds is
 * shown at once at the collection list size; otherwise a default picture is shown while the
 * manager loads the URL, using the handler and owner. The owning activity must implement
 * View.OnClickListener, because each delete button sends its clicks there with the row position as
 * a tag.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.db.CollectionBean;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class AccountCollectionAdapter extends BaseAdapter {
	private Activity owner;
	private Handler handler;
	private Vector<CollectionBean> beans;
	private URLImageManager urlImgMag;
	private LayoutInflater inflater;

	public AccountCollectionAdapter(Activity owner, Handler handler, Vector<CollectionBean> beans) {
		this.owner = owner;
		this.handler = handler;
		SoftApplication application = (SoftApplication) owner.getApplication();
		// This is null until SoftApplication.doAppPreparation has run, so that must happen before
		// the adapter is built.
		this.urlImgMag = application.getURLImageManager();
		this.beans = beans;
		inflater = this.owner.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return beans != null ? beans.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return beans != null ? beans.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The goods id serves as the row id.
		return beans != null ? beans.get(position).goods_id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View convertView_ = convertView;
		if (convertView_ == null) {
			convertView_ = inflater.inflate(R.layout.account_collection_item, null);
		}
		convertView_.setTag(position);

		ImageView imgPreview = (ImageView) convertView_.findViewById(R.id.goodsPreview);
		TextView textName = (TextView) convertView_.findViewById(R.id.goodsName);
		TextView textPrice = (TextView) convertView_.findViewById(R.id.goodsPrice);
		Button collectBtn = (Button) convertView_.findViewById(R.id.accountCollectionDelete);
		// The delete button width is reset on every bind, from Tools.getTwoWordsWidth.
		ViewGroup.LayoutParams params = collectBtn.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		collectBtn.setLayoutParams(params);

		CollectionBean bean = beans.get(position);
		BitmapDrawable drawable = urlImgMag.isUrlLoaded(bean.imgPath, true);
		if (drawable == null) {
			// Each bind overwrites the image tag, with the URL being loaded here or with null in
			// the cached branch, so a recycled row never keeps an earlier item's URL.
			imgPreview.setTag(bean.imgPath);

			imgPreview.setImageResource(R.drawable.default_preview);
			urlImgMag.loadImg(bean.imgPath, imgPreview, handler, owner);
		} else {
			imgPreview.setTag(null);
			// The list size is applied only when the cached drawable is shown; the default picture
			// keeps the layout's own size.
			params = imgPreview.getLayoutParams();
			params.width = Tools.getCollectionListImageWidth();
			params.height = Tools.getCollectionListImageHeight();
			imgPreview.setLayoutParams(params);
			imgPreview.setImageDrawable(drawable);
		}

		textName.setText(bean.name);
		textPrice.setText(bean.getShowPrice(bean.price));

		// A new selector is built on every bind, with btn_normal for the normal state and
		// btn_selected for the other two.
		collectBtn.setBackgroundDrawable(Tools.newSelector(owner, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));

		collectBtn.setOnClickListener((View.OnClickListener) owner);
		collectBtn.setTag(position);

		return convertView_;
	}
}
