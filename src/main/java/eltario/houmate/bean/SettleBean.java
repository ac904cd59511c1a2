/*
 * Collects a shopping cart into an order summary and turns it, together with a delivery address,
 * into the request parameters for submitting the order. One of the two factories must run first to
 * build the comma-separated lists and the totals. address must then be set before getUrlMap, which
 * reads its fields directly.
 */
package eltario.houmate.bean;

import android.content.Context;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

import eltario.houmate.R;
import eltario.houmate.db.AddressBean;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.util.Const;

public class SettleBean {
	public static final SimpleDateFormat simpleDF = new SimpleDateFormat(
			"yyyyMMdd");
	public static final DecimalFormat decFormat = new DecimalFormat("0000");
	public String o_id;
	/**
	 * Creation time in whole seconds, fixed when the bean is constructed.
	 */
	public final long c_time = System.currentTimeMillis() / 1000;

	/**
	 * 下单用户对应的uid
	 */
	public long u_id;
	/**
	 * p_id,形如p_id=11,22,33 和下面的it_cnt一一对应
	 */
	public String p_id;
	/**
	 * 商品的数量，形如it_cnt=50,5,5
	 */
	public String it_cnt;
	/**
	 * 数量合计
	 */
	public int num;
	public double goods_amount;
	public double total_amount;
	public final int payment_id = -1;
	public final int shipping_id = 14;
	public final double shipping_fee = 18.0;// 邮费

	public final String memo = "通过Android客户端下单";

	public AddressBean address;

	public ShoppingcartBean[] beans;

	/**
	 * Walks the cart once, appending each product id and amount with a trailing comma and summing
	 * both the amounts and amount times price. For example, items (id 11, amount 2, price 9.5) and
	 * (id 22, amount 1, price 30.0) give p_id "11,22", it_cnt "2,1", num 3 and goods_amount 49.0.
	 */
	public static SettleBean initByShoppingcartBeans(long uid,
			Vector<ShoppingcartBean> vec) {
		SettleBean bean = new SettleBean();

		bean.u_id = uid;
		bean.p_id = "";
		bean.it_cnt = "";
		bean.num = 0;
		bean.goods_amount = 0;
		for (int i = 0; i < vec.size(); i++) {
			ShoppingcartBean item = vec.get(i);
			bean.p_id += item.product_id + ",";
			bean.it_cnt += item.amount + ",";
			bean.num += item.amount;
			bean.goods_amount += item.amount * item.price;
		}
		// Drops the final trailing comma. vec must not be empty, because an empty string makes
		// substring(0, -1) throw StringIndexOutOfBoundsException.
		bean.p_id = bean.p_id.substring(0, bean.p_id.length() - 1);
		bean.it_cnt = bean.it_cnt.substring(0, bean.it_cnt.length() - 1);
		// The total equals the goods amount; shipping_fee is not added here.
		bean.total_amount = bean.goods_amount;
		return bean;
	}

	/**
	 * Same steps as the other factory, except that u_id is set to Const.INVALIDE_TAG instead of a
	 * caller's id.
	 */
	public static SettleBean initByShoppingcartBeans(Vector<ShoppingcartBean> vec) {
		SettleBean bean = new SettleBean();

		bean.u_id = Const.INVALIDE_TAG;
		bean.p_id = "";
		bean.it_cnt = "";
		bean.num = 0;
		bean.goods_amount = 0;
		for (int i = 0; i < vec.size(); i++) {
			ShoppingcartBean item = vec.get(i);
			bean.p_id += item.product_id + ",";
			bean.it_cnt += item.amount + ",";
			bean.num += item.amount;
			bean.goods_amount += item.amount * item.price;
		}
		bean.p_id = bean.p_id.substring(0, bean.p_id.length() - 1);
		bean.it_cnt = bean.it_cnt.substring(0, bean.it_cnt.length() - 1);
		bean.total_amount = bean.goods_amount;
		return bean;
	}

	public HashMap<String, String> getUrlMap(Context context, String remark,
			String imei, String cert, String cid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("bid", context.getString(R.string.bid));
		params.put("userid", u_id + "");
		params.put("propertyid", p_id);
		params.put("num", it_cnt);
		// Free-text fields are URL-encoded with the platform default charset, while phone and the
		// two id lists are passed as they are.
		params.put("address", URLEncoder.encode(address.address));
		params.put("province", URLEncoder.encode(address.province));
		params.put("city", URLEncoder.encode(address.city));
		params.put("regions", URLEncoder.encode(address.region));

		params.put("name", URLEncoder.encode(address.name));
		params.put("phone", address.tel);

		params.put("content", URLEncoder.encode(remark));
		params.put("imei", imei);
		params.put("cert", cert);
		params.put("from", "3");
		params.put("cid", cid);
		return params;
	}

}
