/*
 * Extends the goods record with detail data and provides static parsers that turn JSON objects and
 * arrays into the bean arrays it holds. Each parser reads every entry with the strict get methods.
 * A missing key or a wrong type therefore throws JSONException, and no partial array is returned.
 */
package eltario.houmate.bean;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailBean extends GoodsBean {
	public String[] arrGalleryImgPath;
	public String brand;// 品牌
	public String info;// 商品简要信息
	public String postage;// 邮费
	public String desc;// html脚本
	public ColorBean[] arrColor;
	public String[] arrSize;
	public CommentBean[] arrComment;
	public ProductBean[] arrProduct;

	/**
	 * Each key of the object is a colour name and its string value is the image path. The order
	 * follows the object's key iterator, so it is not fixed.
	 */
	public static ColorBean[] initColors(JSONObject object) throws JSONException {
		Vector<ColorBean> vec = new Vector<ColorBean>();
		Iterator<?> iterator = object.keys();
		while (iterator.hasNext()) {
			ColorBean bean = new ColorBean();
			bean.name = iterator.next().toString();
			bean.imgPath = object.getString(bean.name);
			vec.add(bean);
		}

		// Copies the Vector into an array of exactly its size, so an empty object gives an empty
		// array.
		int len = vec.size();
		ColorBean[] beans = new ColorBean[len];
		for (int i = 0; i < len; i++) {
			beans[i] = vec.get(i);
		}
		return beans;
	}

	public static String[] initGalleryImgPath(JSONArray objects)
			throws JSONException {
		int count = objects.length();
		String[] arrPath = new String[count];
		for (int i = 0; i < count; i++) {
			// Each element must be an object with an image string.
			arrPath[i] = objects.getJSONObject(i).getString("image");
		}
		return arrPath;
	}

	public static ProductBean[] initProducts(JSONArray objects)
			throws JSONException {
		int count = objects.length();
		ProductBean[] arrProduct = new ProductBean[count];
		for (int i = 0; i < count; i++) {
			JSONObject object = objects.getJSONObject(i);
			ProductBean bean = new ProductBean();
			bean.product_id = object.getLong("product_id");
			bean.product_desc = object.getString("product_desc");
			arrProduct[i] = bean;
		}
		return arrProduct;
	}

	public static CommentBean[] initComments(JSONArray objects)
			throws JSONException {
		int count = objects.length();
		CommentBean[] arrBean = new CommentBean[count];
		for (int i = 0; i < count; i++) {
			JSONObject object = objects.getJSONObject(i);
			CommentBean bean = new CommentBean();
			// title is left null because only username, commenttime and content are read.
			bean.author = object.getString("username");
			bean.time = object.getString("commenttime");
			bean.comment = object.getString("content");
			arrBean[i] = bean;
		}
		return arrBean;
	}

	public static String[] initSizes(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		String[] arrSize = new String[count];
		for (int i = 0; i < count; i++) {
			arrSize[i] = jsonArray.getString(i);
		}
		return arrSize;
	}

	/**
	 * Returns the last entry of arrProduct, or null when the array is empty. arrProduct must
	 * already be set, or the loop throws NullPointerException.
	 */
	public ProductBean findProductBean() {
		ProductBean result = null;
		for (ProductBean pb : arrProduct) {
			result = pb;
		}
		return result;
	}
}
