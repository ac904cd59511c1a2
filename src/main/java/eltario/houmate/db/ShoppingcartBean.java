/*
 * Maps one row of the shopping cart table to public fields and back. It builds the create-table
 * and select SQL, restores a bean from a positioned Cursor, and turns a bean into ContentValues
 * for insert and update. p_id is the table's primary key, and the column name constants are the
 * ones DBHelper uses in its where clauses.
 */
package eltario.houmate.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.houmate.util.Tools;

/**
 * 购物车表<br>
 * 操作主键为p_id<br>
 * 最基本的不可操作表ID字段<br>
 * 
 * 
 */
public class ShoppingcartBean {

	public static final String TABLE = "shoppingcart";
	public static final String PRODUCT_ID = "p_id";
	public static final String GOODS_NAME = "name";
	public static final String PRICE = "price";
	public static final String PRODUCT_DESC = "desc";
	public static final String AMOUNT = "amount";
	public static final String GOODS_ID = "g_id";
	public static final String GOODS_ICONURL = "iconUrl";
	public static final String LOG_TIME = "logTime";
	
	/**用户商品ID*/
	public long product_id;
	/**商品名*/
	public String goodsName;
	/**商品的折后价*/
	public double price;
	/**商品描述*/
	public String product_desc;
	/**商品数量*/
	public int amount;
	/**商品ID*/
	public long goods_id;
	/**商品头像路径*/
	public String goodsIconUrl;
	/** 日志创建时间 */
	public long logTime;

	public static final String sql$createTable() {
		// "if not exists" lets the statement run again without error when the table is already
		// there.
		String sql = "create table if not exists " + TABLE + " (" + PRODUCT_ID
				+ " LONG PRIMARY KEY," + GOODS_NAME + " TEXT," + PRICE
				+ " DOUBLE," + PRODUCT_DESC + " TEXT," + AMOUNT + " INTEGER,"
				+ GOODS_ID + " LONG," + GOODS_ICONURL + " TEXT," + LOG_TIME + " LONG);";
		return sql;
	}

	public static String sql$selectItemBy(String resultItem, String queryKey,
			long queryValue) {
		// The value is inlined as a number, e.g. ("amount", "p_id", 5) gives "select amount from
		// shoppingcart where p_id=5".
		String sql = "select " + resultItem + " from " + TABLE + " where "
				+ queryKey + "=" + String.valueOf(queryValue);
		return sql;
	}

	public static String sql$selectAllBy(String queryKey, long queryValue) {
		String sql = "select * from " + TABLE + " where " + queryKey + "="
				+ String.valueOf(queryValue);
		return sql;
	}

	public static ShoppingcartBean restore(Cursor cursor) {
		ShoppingcartBean mBean = new ShoppingcartBean();
		

		// The cursor must be on a row that holds all eight columns; a missing column gives
		// getColumnIndex -1.
		mBean.product_id = cursor.getLong(cursor.getColumnIndex(PRODUCT_ID));
		mBean.goodsName = cursor.getString(cursor.getColumnIndex(GOODS_NAME));
		mBean.price = cursor.getDouble(cursor.getColumnIndex(PRICE));
		mBean.product_desc = cursor.getString(cursor.getColumnIndex(PRODUCT_DESC));
		mBean.amount = cursor.getInt(cursor.getColumnIndex(AMOUNT));
		mBean.goods_id = cursor.getLong(cursor.getColumnIndex(GOODS_ID));
		mBean.goodsIconUrl = cursor.getString(cursor.getColumnIndex(GOODS_ICONURL));
		mBean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));

		return mBean;
	}

	/**
	 * 创建购物车条目, 不含goods_id, logTime取当前时间
	 */
	public static ShoppingcartBean createShoppingcartBean(long pID, String goodsName, double price, String pDESC,
			String goodsIconUrl, int amount) {
		// goods_id is left at its default 0 and logTime is set to the creation time.
		ShoppingcartBean pb = new ShoppingcartBean();
		pb.product_id = pID;
		pb.goodsName = goodsName;
		pb.price = price;
		pb.product_desc = pDESC;
		pb.goodsIconUrl = goodsIconUrl;
		pb.amount = amount;
		pb.logTime = System.currentTimeMillis();
		return pb;
	}

	public ContentValues transform2ContentValues() {
		ContentValues cv = new ContentValues();
		// All eight columns go in, including product_id, so an update by primary key rewrites the
		// key with the same value.
		cv.put(PRODUCT_ID, product_id);
		cv.put(GOODS_NAME, goodsName);
		cv.put(PRICE, price);
		cv.put(PRODUCT_DESC, product_desc);
		cv.put(AMOUNT, amount);
		cv.put(GOODS_ID, goods_id);
		cv.put(GOODS_ICONURL, goodsIconUrl);
		cv.put(LOG_TIME, logTime);
		return cv;
	}

	@Override
	public String toString() {
		String line = "pID[" + product_id + "]goodsName[" + goodsName + "]price["
				+ price + "]pDESC[" + product_desc + "]amount[" + amount
				+ "]goods_id[" + goods_id + "]goodsIconUrl[" + goodsIconUrl
				+ "]logTime[" + Tools.formateTime(logTime) + "]";
		return line;
	}

	/**
	 * 获取判断同一数据的属于那个唯一数据的where判断
	 * 
	 * @return
	 */
	public static String getSelectionLineByPrimaryKey() {
		// Has one placeholder, so callers pass exactly one argument, the product id as text.
		return PRODUCT_ID + "=?";
	}

}
