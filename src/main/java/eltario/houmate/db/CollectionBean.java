/*
 * Persists a favourited goods item in SQLite, reusing the GoodsBean fields and adding the time it
 * was saved. The factory, restore and the ContentValues conversion all use the same column
 * constants. g_id is the primary key, so each goods item can be stored only once.
 */
package eltario.houmate.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.houmate.bean.GoodsBean;
import eltario.houmate.util.Tools;

public class CollectionBean extends GoodsBean {
	public static final String TABLE = "collection";
	public static final String GOODS_ID = "g_id";
	public static final String GOODS_NAME = "name";
	public static final String PRICE = "price";
	public static final String GOODS_ICONURL = "iconUrl";
	public static final String LOG_TIME = "logTime";

	public long logTime;

	/**
	 * Only five columns are kept. marketPrice, sales and url are not stored and come back as their
	 * defaults, -1 and null.
	 */
	static public String sql$createTable() {
		String sql = "create table if not exists " + TABLE + " (" + GOODS_ID
				+ " LONG PRIMARY KEY," + GOODS_NAME + " TEXT," + PRICE
				+ " DOUBLE," + GOODS_ICONURL + " TEXT," + LOG_TIME + " LONG"
				+ ");";
		return sql;
	}

	/**
	 * Same pattern as in AddressBean: key is inserted unquoted and value is written as a decimal
	 * number.
	 */
	public static String sql$selectAllBy(String key, long value) {
		String sql = "select * from " + TABLE + " where " + key + "="
				+ String.valueOf(value);
		return sql;
	}

	/**
	 * Stamps logTime with the current time in milliseconds.
	 */
	static public CollectionBean createCollectionBean(long gID, String name,
			double price, String iconUrl) {
		CollectionBean item = new CollectionBean();
		item.goods_id = gID;
		item.name = name;
		item.price = price;
		item.imgPath = iconUrl;
		item.logTime = System.currentTimeMillis();
		return item;
	}

	/**
	 * Restored beans keep -1 for marketPrice and sales because those columns are not stored.
	 */
	public static CollectionBean restore(Cursor cursor) {
		CollectionBean bean = new CollectionBean();
		bean.name = cursor.getString(cursor.getColumnIndex(GOODS_NAME));
		bean.price = cursor.getDouble(cursor.getColumnIndex(PRICE));
		bean.goods_id = cursor.getLong(cursor.getColumnIndex(GOODS_ID));
		bean.imgPath = cursor.getString(cursor.getColumnIndex(GOODS_ICONURL));
		bean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));
		return bean;
	}

	@Override
	public String toString() {
		return "gID[" + goods_id + "]name[" + name + "]price[" + price
				+ "]iconUrl[" + imgPath + "]logTime["
				+ Tools.formateTime(logTime) + "]";
	}

	public ContentValues transform2ContentValues() {
		ContentValues iv = new ContentValues();
		iv.put(GOODS_NAME, name);
		iv.put(PRICE, price);
		iv.put(GOODS_ID, goods_id);
		iv.put(GOODS_ICONURL, imgPath);
		iv.put(LOG_TIME, logTime);
		return iv;
	}

	/**
	 * Selection by goods id, which the caller binds as the single argument.
	 */
	public static String getSelectionLineByPrimaryKey() {
		return GOODS_ID + "=?";
	}

}
