/*
 * Builds an order from one flat JSON object that carries both the order fields and the fields of a
 * single ordered item.
 */
package eltario.houmate.bean;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderBean {
	public long order_id;
	public String ship_name;
	public String ship_addr;
	public String ship_mobile;
	public String order_status;
	public double order_amount;
	public String order_time;

	public int goodsCount;// 订单商品数量合计
	public Vector<OrderGoodsBean> vecOrderGoodsBeans = new Vector<OrderGoodsBean>();

	public static OrderBean inflateByJson(JSONObject object)
			throws JSONException {
		OrderBean bean = new OrderBean();

		bean.order_id = object.getLong("orderid");
		bean.ship_name = object.getString("name");
		bean.ship_addr = object.getString("address");
		bean.ship_mobile = object.getString("phone");
		bean.order_amount = object.getDouble("allprice");
		bean.order_time = object.getString("ordertime");

		// Codes 0, 1 and 2 map to fixed labels, and any other value is shown with the success
		// label.
		String status = object.getString("status");
		if (status.equals("0")) {
			bean.order_status = "失败";
		} else if (status.equals("1")) {
			bean.order_status = "下单";
		} else if (status.equals("2")) {
			bean.order_status = "已发货";
		} else {
			bean.order_status = "成功";
		}

		// The same object is parsed again as the item, so each order holds exactly one
		// OrderGoodsBean and goodsCount equals its count.
		OrderGoodsBean beanJunior = OrderGoodsBean.inflateByJson(object);
		bean.goodsCount += beanJunior.num;
		bean.vecOrderGoodsBeans.add(beanJunior);
		return bean;
	}
}
