/*
 * Lists the user's orders by position. Each row shows the order id, status, formatted total, time
 * and goods count. Row ids are the order ids, and getItem returns null, so callers work from the
 * id or the position.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.bean.OrderBean;
import eltario.houmate.util.Tools;

public class AccountOrderAdapter extends BaseAdapter implements ListAdapter
{
	private Activity owner;
	private Vector<OrderBean> beans;
	private LayoutInflater inflater;

	public AccountOrderAdapter(Activity owner, Vector<OrderBean> beans)
	{
		this.owner = owner;
		this.beans = beans;
		inflater = this.owner.getLayoutInflater(); 
	}

	@Override
	public int getCount()
	{
		return beans != null ? beans.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the order id as the row id, or 0 when no list was given.
		return beans != null ? beans.elementAt(position).order_id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View convertView_ = convertView;
		if (convertView_ == null)
		{
			convertView_ = inflater.inflate(R.layout.account_order_item, null);
		}
		TextView id = (TextView) convertView_.findViewById(R.id.accountOrderID);
		TextView state = (TextView) convertView_.findViewById(R.id.accountOrderState);
		TextView price = (TextView) convertView_.findViewById(R.id.accountOrderPriece);
		TextView time = (TextView) convertView_.findViewById(R.id.accountOrderTime);
		TextView amount = (TextView) convertView_.findViewById(R.id.accountOrderAmount);

		OrderBean bean = beans.elementAt(position);
		// Numeric fields are turned into strings and then formatted into the localized templates.
		id.setText(owner.getString(R.string.accountOrderID, String.valueOf(bean.order_id), 1));
		state.setText(owner.getString(R.string.accountOrderState, String.valueOf(bean.order_status), 1));
		// The total is shown through Tools.formatePrice rather than a string template.
		price.setText(Tools.formatePrice(bean.order_amount));
		time.setText(owner.getString(R.string.orderTime, bean.order_time, 1));
		amount.setText(owner.getString(R.string.accountOrderAmount, String.valueOf(bean.goodsCount), 1));

		return convertView_;
	}

}
