/*
 * Binds an array of TreasureItemBean entries to list rows inflated from list_item_treasure, each
 * showing an optional icon and the item name.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltario.houmate.R;
import eltario.houmate.bean.TreasureItemBean;

public class GoodsItemAdapter extends BaseAdapter{
	private Activity owner;	
	private LayoutInflater inflater;	
	private TreasureItemBean[] beans;

	public GoodsItemAdapter(Activity context, TreasureItemBean[] beans) {
		owner = context;
		this.beans = beans;		
		inflater = owner.getLayoutInflater();
	}

	public int getCount() {
		return beans != null? beans.length:0;
	}

	public Object getItem(int position) {
		return beans!=null? beans[position]:null;
	}

	public long getItemId(int position) {
		// The bean's cat_id becomes the row id, or -1 when there are no beans.
		return beans!=null? beans[position].cat_id:-1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = inflater.inflate(R.layout.list_item_treasure,null);

		LinearLayout layItem = (LinearLayout) convertView;
		ImageView icon = (ImageView) layItem.findViewById(R.id.listItemIcon);
		TextView txt = (TextView) layItem.findViewById(R.id.listItemTxt);		
		TreasureItemBean bean = beans[position];
		// Visibility is set on both branches because a recycled row may still be GONE from an
		// earlier item that had no icon; GONE also removes the icon from the layout, so the text
		// takes its space.
		if(bean.itemIcon != null){
			icon.setImageDrawable(beans[position].itemIcon);
			icon.setVisibility(View.VISIBLE);
		}else{
			icon.setVisibility(View.GONE);
		}
		txt.setText(bean.itemName);
		
		return layItem;
	}
	
}
