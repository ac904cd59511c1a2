/*
 * Holds one product variant's id and description; GoodsDetailBean.initProducts does not fill
 * product_url.
 */
package eltario.houmate.bean;

public class ProductBean {
	public String product_desc;
	public String product_url;
	public long product_id;
}
