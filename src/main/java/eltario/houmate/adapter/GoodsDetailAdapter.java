/*
 * Supplies one ImageView per image URL for a Gallery, sized either for the detail view or to fill
 * the parent in full-screen mode. On each bind, getView asks the shared URLImageManager for a
 * cached bitmap. On a miss, it shows the default preview, tags the view with the URL and passes
 * the view to loadImg with the caller's Handler, so the image can arrive later.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class GoodsDetailAdapter extends BaseAdapter{
	/**
	 * Picks the item size in getView: detail items use the sizes from Tools, and full-screen items
	 * match the parent.
	 */
	public static final int TYPE_DETAIL = 0, TYPE_FULLSCREEN = 1;
	
	private Activity owner;
	private Handler handler;
	private URLImageManager urlImgMag;
	private BitmapDrawable drawable;
	private String[] arrImgPath;

	private int type;
	private Drawable defDrawable;
	
	public GoodsDetailAdapter(Activity context, Handler handler, String[] arrPath, int type) {
		this.owner = context;
		this.handler = handler;
		this.urlImgMag = ((SoftApplication)context.getApplication()).getURLImageManager();
		this.arrImgPath = arrPath;
		this.type = type;
		defDrawable = context.getResources().getDrawable(R.drawable.default_preview);
	}
	
	/**
	 * Only views created after this call use the new type, because layout params are set only when
	 * convertView is null; recycled views keep their old size.
	 */
	public void setType(int type){
		this.type = type;
	}
	
	public int getCount() {
		// A null path array gives an empty gallery.
		return arrImgPath!=null? arrImgPath.length : 0;
	}

	public Object getItem(int position) {
		return arrImgPath[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		ImageView imgPreview = new ImageView(owner);
		if(convertView == null) {
			imgPreview = new ImageView(owner);
			imgPreview.setBackgroundResource(R.drawable.dialog_bg);
			if(type == TYPE_DETAIL){
				imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgPreview.setLayoutParams(new Gallery.LayoutParams(Tools.getGoodsDetailGalleryWidth(), Tools.getGoodsDetailGalleryHeight()));
			}else{
				imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgPreview.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			convertView = imgPreview;
		}
		imgPreview = (ImageView) convertView;
		
		String imgUrl = arrImgPath[position];
		System.out.println(imgUrl);
		// A null entry in the path array shows the default preview and starts no load.
		if(imgUrl==null){
			imgPreview.setImageDrawable(defDrawable);
		}else{
			drawable = urlImgMag.isUrlLoaded(imgUrl, true);
			if(drawable==null){
				imgPreview.setTag(imgUrl);
				imgPreview.setImageDrawable(defDrawable);
				// The tag holds the URL this view is waiting for; on a cache hit the tag is
				// cleared instead, so a reused view no longer names an old URL.
				urlImgMag.loadImg(imgUrl, imgPreview, handler, owner);
			}else{
				imgPreview.setTag(null);
				imgPreview.setImageDrawable(drawable);
			}
		}
		
		return imgPreview;
	}

}
