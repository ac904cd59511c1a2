/*
 * Feeds a fixed menu list of icon and label pairs. The type passed to the constructor chooses
 * between the account menu (four rows) and the more menu (six rows). Every row uses the
 * list_item_treasure layout, and only its icon and text are refreshed when it is bound.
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

public class Account$MoreAdapter extends BaseAdapter
{
	public static final int TYPE_ACCOUNT = 0;
	public static final int TYPE_MORE = 1;

	/**
	 * Icons and labels are paired by index, and each pair of arrays must have the same length:
	 * getCount counts the icon array, while getView also indexes the label array.
	 */
	public static final int[] iconsAccount = new int[] 
	{
		R.drawable.account_my_order,		
		R.drawable.account_favorite,
		R.drawable.account_address_manage,
		R.drawable.account_password_modify,
	};

	public static final int[] itemsAccount = new int[] 
	{
		R.string.accountMyOrder,		
		R.string.accountMyFavorite,
		R.string.accountAddressManage,
		R.string.accountPasswordModify,
	};
	
	public static final int[] iconsMore = new int[] 
	{
		R.drawable.more_guide,		
		R.drawable.more_payment,
		R.drawable.more_delivery,
		R.drawable.more_service,
		R.drawable.more_help,
		R.drawable.more_support,
	};

	public static final int[] itemsMore = new int[] 
	{
		R.string.moreFirst,		
		R.string.moreSecond,
		R.string.moreThird,
		R.string.moreFourth,
		R.string.moreFiveth,
		R.string.moreSupport,
	};
	

	private Activity owner;
	private LayoutInflater inflater;
	private int type;

	public Account$MoreAdapter(Activity owner, int type)
	{
		this.owner = owner;
		this.type = type;
		inflater = this.owner.getLayoutInflater();
	}

	@Override
	public int getCount()
	{
		// Any type other than TYPE_ACCOUNT gives the more menu.
		return type==TYPE_ACCOUNT ? iconsAccount.length : iconsMore.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Rows have no backing objects, so the position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int[] icons = type==TYPE_ACCOUNT ? iconsAccount : iconsMore;
		final int[] items = type==TYPE_ACCOUNT ? itemsAccount : itemsMore;
		
		View convertView_ = convertView;
		if (convertView_ == null)
		{
			// A row view is inflated only when none is offered for reuse; recycled views are
			// rebound below.
			convertView_ = inflater.inflate(R.layout.list_item_treasure, null);
		}
		
		LinearLayout layItem = (LinearLayout) convertView_;
		
		ImageView icon = (ImageView) layItem.findViewById(R.id.listItemIcon);
		// The icon is made visible on every bind, whether the row view is new or recycled.
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(icons[position]);
		
		TextView text = (TextView) layItem.findViewById(R.id.listItemTxt);
		text.setText(items[position]);

		return layItem;
	}

}
