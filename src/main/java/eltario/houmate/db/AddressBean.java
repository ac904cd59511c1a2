/*
 * Stores delivery addresses in an SQLite table and converts them to and from Cursor rows and
 * ContentValues. logTime is the primary key, so each saved address is identified by its time.
 * Updates and deletes go through getSelectionLineByPrimaryKey with that value as the argument.
 * Besides the province, city and region names, the bean keeps their ids and list positions, which
 * restore reads back unchanged.
 */
package eltario.houmate.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.houmate.util.Tools;

public class AddressBean {
	public static final String TABLE = "address";
	public static final String NAME = "name";
	public static final String TEL = "tel";
	public static final String STREET = "street";
	public static final String ADDRESS = "address";
	public static final String LOG_TIME = "logTime";
	public static final String PROVINCE = "pv";
	public static final String CITY = "ct";
	public static final String REGION = "rg";
	public static final String PROVINCEPOSITION = "pv_ps";
	public static final String CITYPOSITION = "ct_ps";
	public static final String REGIONPOSITION = "rg_ps";
	public static final String PROVINCEID = "pv_id";
	public static final String CITYID = "ct_id";
	public static final String REGIONID = "rg_id";
	public static final String CITYTYPE = "ct_type";

	/**
	 * Primary key, which must be unique for each stored address.
	 */
	public long logTime;
	public long pvID;
	public long ctID;
	public long rgID;
	public int ctType;
	/**
	 * Indexes of the chosen province, city and region, stored as plain integers.
	 */
	public int pvPosition;
	public int ctPosition;
	public int rgPosition;
	/**
	 * 收货人姓名
	 */
	public String name;
	public String tel;
	public String street;
	public String address;
	public String province;
	public String city;
	public String region;

	/**
	 * Column order here does not matter to restore, which finds each column by name.
	 */
	static public final String sql$createTable() {
		String sql = "create table if not exists "
				+ TABLE
				+ " ("
				+ LOG_TIME
				+ " LONG PRIMARY KEY,"
				+ NAME
				+ " TEXT,"
				+ ADDRESS
				+ " TEXT,"
				+ TEL
				+ " TEXT,"
				+ STREET
				+ " TEXT,"
				+ PROVINCEID
				+ " LONG,"
				+ CITYID
				+ " LONG,"
				+ REGIONID
				+ " LONG,"
				+ PROVINCE
				+ " TEXT,"
				+ CITY
				+ " TEXT,"
				+ REGION
				+ " TEXT,"
				+ PROVINCEPOSITION
				+ " INTEGER,"
				+ CITYPOSITION
				+ " INTEGER,"
				+ REGIONPOSITION
				+ " INTEGER,"
				+ CITYTYPE + " INTEGER" + ");";
		return sql;
	}

	/**
	 * Writes every column including logTime, so the map is a full row and carries the key.
	 */
	public ContentValues transform2ContentValues() {
		ContentValues iv = new ContentValues();
		iv.put(LOG_TIME, logTime);
		iv.put(NAME, name);
		iv.put(TEL, tel);
		iv.put(STREET, street);
		iv.put(ADDRESS, address);
		iv.put(PROVINCE, province);
		iv.put(CITY, city);
		iv.put(REGION, region);
		iv.put(PROVINCEID, pvID);
		iv.put(CITYID, ctID);
		iv.put(REGIONID, rgID);
		iv.put(PROVINCEPOSITION, pvPosition);
		iv.put(CITYPOSITION, ctPosition);
		iv.put(REGIONPOSITION, rgPosition);
		iv.put(CITYTYPE, ctType);
		return iv;
	}

	/**
	 * key is inserted unquoted, so callers pass one of the column constants, and value is written
	 * as a decimal number. For example, sql$selectAllBy(LOG_TIME, 42) gives "select * from address
	 * where logTime=42".
	 */
	public static String sql$selectAllBy(String key, long value) {
		String sql = "select * from " + TABLE + " where " + key + "="
				+ String.valueOf(value);
		return sql;
	}

	/**
	 * Reads every column by name from the cursor's current row.
	 */
	static public AddressBean restore(Cursor cursor) {
		AddressBean bean = new AddressBean();
		bean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));
		bean.name = cursor.getString(cursor.getColumnIndex(NAME));
		bean.tel = cursor.getString(cursor.getColumnIndex(TEL));
		bean.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
		bean.street = cursor.getString(cursor.getColumnIndex(STREET));
		bean.pvID = cursor.getLong(cursor.getColumnIndex(PROVINCEID));
		bean.ctID = cursor.getLong(cursor.getColumnIndex(CITYID));
		bean.rgID = cursor.getLong(cursor.getColumnIndex(REGIONID));
		bean.province = cursor.getString(cursor.getColumnIndex(PROVINCE));
		bean.city = cursor.getString(cursor.getColumnIndex(CITY));
		bean.region = cursor.getString(cursor.getColumnIndex(REGION));
		bean.pvPosition = cursor
				.getInt(cursor.getColumnIndex(PROVINCEPOSITION));
		bean.ctPosition = cursor.getInt(cursor.getColumnIndex(CITYPOSITION));
		bean.rgPosition = cursor.getInt(cursor.getColumnIndex(REGIONPOSITION));
		bean.ctType = cursor.getInt(cursor.getColumnIndex(CITYTYPE));
		return bean;
	}

	/**
	 * Selection for an update or delete by logTime; the caller binds the time as the single
	 * argument.
	 */
	public static String getSelectionLineByPrimaryKey() {
		return LOG_TIME + "=?";
	}

	/**
	 * logTime is shown through Tools.formateTime rather than as a raw number.
	 */
	@Override
	public String toString() {
		return "name[" + name + "]" + "tel[" + tel + "]" + "address["
				+ address + "]" + "logTime[" + Tools.formateTime(logTime) + "]"
				+ "province[" + province + "]" + "city[" + city + "]"
				+ "region[" + region + "]" + "provincePosition[" + pvPosition
				+ "]" + "cityPosition[" + ctPosition + "]" + "regionPosition["
				+ rgPosition + "]" + "cityType[" + ctType + "]";
	}

}
