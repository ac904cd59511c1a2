/*
 * Reads one ordered item from an order JSON object and fills defaults for the optional keys.
 */
package eltario.houmate.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodsBean extends GoodsBean {
	public String spec;
	public int num;

	public static OrderGoodsBean inflateByJson(JSONObject object)
			throws JSONException {
		OrderGoodsBean beanJunior = new OrderGoodsBean();
		// goodsid, goodsname and property_name may be absent or null. goods_id then stays 0 and
		// the text fields fall back to a placeholder label. image, price and count are required
		// and throw if missing.
		if (!object.isNull("goodsid"))
			beanJunior.goods_id = object.getLong("goodsid");
		beanJunior.imgPath = object.getString("image");
		if (!object.isNull("goodsname"))
			beanJunior.name = object.getString("goodsname");
		else
			beanJunior.name = "未知";
		beanJunior.price = object.getDouble("price");
		if (!object.isNull("property_name"))
			beanJunior.spec = object.getString("property_name");
		else
			beanJunior.spec = "未知";
		beanJunior.num = object.getInt("count");
		return beanJunior;
	}

}
