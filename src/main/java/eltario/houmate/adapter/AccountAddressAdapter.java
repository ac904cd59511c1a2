/*
 * Shows the user's saved addresses, one row each with receiver, phone and address, each prefixed
 * by its label string. The owning activity must implement View.OnClickListener, because each row's
 * edit button is wired to it. The button carries its row position as a tag so the click can be
 * matched to an address.
 */
package eltario.houmate.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.db.AddressBean;

public class AccountAddressAdapter extends BaseAdapter
{
	private Activity owner;
	private Vector<AddressBean> beans;

	public AccountAddressAdapter(Activity owner, Handler handler, Vector<AddressBean> beans)
	{
		this.owner = owner;
		this.beans = beans;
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
		// The address's logTime serves as the row id.
		return beans != null ? beans.get(position).logTime : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View convertView_ = convertView;
		if (convertView_ == null)
		{
			convertView_ = owner.getLayoutInflater().inflate(R.layout.account_address_item, null);
		}
		
		TextView tvName = (TextView) convertView_.findViewById(R.id.accountAddressName);
		TextView tvTel = (TextView) convertView_.findViewById(R.id.accountAddressTel);
		TextView tvAddress = (TextView) convertView_.findViewById(R.id.accountAddressAddress);
		
		AddressBean ab = beans.get(position);
		
		tvName.setText(owner.getString(R.string.accountOrderReceiver)+ab.name);
		tvTel.setText(owner.getString(R.string.accountOrderTel)+ab.tel);
		tvAddress.setText(owner.getString(R.string.accountOrderAddress)+ab.address);
		
		TextView edit = (TextView) convertView_.findViewById(R.id.btnEditAddress);
		// The owner's click handler can read this position tag to map the edit button back to its
		// entry in beans.
		edit.setTag(position);
		edit.setOnClickListener((View.OnClickListener) owner);

		// The row view itself also carries its position as a tag.
		convertView_.setTag(position);
		
		return convertView_;
	}
}
