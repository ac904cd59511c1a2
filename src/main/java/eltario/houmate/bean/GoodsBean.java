/*
 * Base goods record with public fields, where -1 in price, marketPrice or sales marks a value not
 * yet known.
 */
package eltario.houmate.bean;

import eltario.houmate.util.Tools;

public class GoodsBean {
	public long goods_id;
	public String imgPath;
	public String name;
	public double price = -1, marketPrice = -1;
	public int sales = -1;
	public String url;

	/**
	 * Returns a placeholder label when d is the -1 default, otherwise the price formatted by
	 * Tools.
	 */
	public String getShowPrice(double d) {
		if (d == -1)
			return "￥待定";
		return Tools.formatePrice(d);
	}

	@Override
	public String toString() {
		return "goods_id[" + goods_id + "]imgPath[" + imgPath + "]name[" + name
				+ "]price[" + price + "]marketPrice[" + marketPrice + "]sales["
				+ sales + "]";
	}
}
