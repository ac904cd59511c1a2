/*
 * Keeps one SQLite file with four tables (shopping cart, collection, account, address), all
 * created at once by the bean classes' SQL in onCreate. Each instance is bound to one table name
 * given to the constructor. Inserts, updates, clears and drops go to that bound table, while
 * lookups and lists name their table through the bean classes or literal names. Callers must open
 * the database with openWritableDatabase or openReadableDatabase before any CRUD call, because
 * sqlDb is only set there. The add methods act as upserts: look the key up, insert when absent,
 * otherwise update the stored row.
 */
package eltario.houmate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Vector;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Passed to insert as the null-column hack, used only when the ContentValues are empty.
	 */
	public static final String DB_NULL_COLUMN = "NULL_COLUMN";

	// tool
	public static final String DESC = "DESC";
	public static final String ASC = "ASC";

	// database file and version
	public static final String DB_NAME = "aizhigu.db";
	public static final int DB_VERSION = 1;
	/**
	 * Handle set by the open methods and shared by every CRUD method; null until one of them runs.
	 */
	private SQLiteDatabase sqlDb;
	/**
	 * Target of insertItem, the update and delete methods, clearAllRecord and dropTable; it must
	 * match the bean type handled, e.g. ShoppingcartBean.TABLE for cart calls.
	 */
	private String tableName;

	/**用户商品ID*/
	public static final String PRODUCT_ID = "p_id";
	/**商品名*/
	public static final String GOODS_NAME = "name";
	/**商品的折后价*/
	public static final String GOODS_PRICE = "price";
	/**商品描述*/
	public static final String PRODUCT_DESC = "desc";
	/**商品数量*/
	public static final String PRODUCT_AMOUNT = "amount";
	/**商品ID*/
	public static final String GOODS_ID = "g_id";
	/**商品头像路径*/
	public static final String GOODS_ICONURL = "iconUrl";
	
	
	
	
	
	public DBHelper(Context context, String table) {
		super(context, DB_NAME, null, DB_VERSION);
		this.tableName = table;
		// On first run the file is absent, so opening and closing once makes the helper run
		// onCreate and build all four tables before any instance uses them.
		File file = context.getDatabasePath(DB_NAME);
		if (!file.exists()) {
			openWritableDatabase();
			close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		/**创建购物车表*/
		sql = ShoppingcartBean.sql$createTable();
		db.execSQL(sql);
		/**创建收藏表*/
		sql = CollectionBean.sql$createTable();
		db.execSQL(sql);
		/**创建用户表*/
		sql = AccountBean.sql$createTable();
		db.execSQL(sql);
		/**创建地址表*/
		sql = AddressBean.sql$createTable();
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// Every table is dropped and rebuilt, so an upgrade discards all stored rows; with
		// DB_VERSION 1 this runs only after the version is raised.
		sql = "drop table if exists " + ShoppingcartBean.TABLE;
		db.execSQL(sql);
		sql = "drop table if exists " + "collection";
		db.execSQL(sql);
		sql = "drop table if exists " + "account";
		db.execSQL(sql);
		sql = "drop table if exists " + "address";
		db.execSQL(sql);
		onCreate(db);
	}

	public void openWritableDatabase() {
		// The current handle is closed first so that repeated opens do not leave an earlier handle
		// open.
		close();
		sqlDb = getWritableDatabase();
	}

	public void openReadableDatabase() {
		close();
		sqlDb = getReadableDatabase();
	}

//======================DB_CRUD=====================
	/**
	 * 
	 * @param bean
	 *            只填前6个参数即可~
	 */
	public void addShoppingcart(ShoppingcartBean bean) {
		// Merge rule: a product already in the cart keeps its stored name, price and other fields;
		// only logTime is replaced and the amounts are added, e.g. stored amount 2 plus new amount
		// 3 gives 5.
		ShoppingcartBean queryBean = queryShoppingcart(bean.product_id);
		if (queryBean == null) {// 插入数据
			insertItem(bean.transform2ContentValues());
		}else{// 修改数据
			//修改添加时间和数量
			queryBean.logTime = bean.logTime;
			queryBean.amount += bean.amount;
			upgradeShoppingcartBean(queryBean);
		}
	}

	private ShoppingcartBean queryShoppingcart(long product_id) {
		ShoppingcartBean mBean = null;
		String sql = ShoppingcartBean.sql$selectAllBy(ShoppingcartBean.PRODUCT_ID, product_id);
		Cursor cursor = sqlDb.rawQuery(sql, null);
		// Returns the first row matching p_id restored as a bean, or null when there is none.
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mBean = ShoppingcartBean.restore(cursor);
			}
		}
		cursor.close();
		return mBean;
	}


	public int upgradeShoppingcartBean(ShoppingcartBean bean) {
		ContentValues cv = bean.transform2ContentValues();
		String selectionLine = ShoppingcartBean.getSelectionLineByPrimaryKey();
		String[] selectionArgs = { String.valueOf(bean.product_id) };
		// Returns the number of rows rewritten; 0 when no row has this p_id.
		int toUpdateItemCount = sqlDb.update(tableName, cv, selectionLine,
				selectionArgs);
		return toUpdateItemCount;
	}

	public int deleteShoppingcartBean(ShoppingcartBean bean) {
		String[] selectionArgs = { String.valueOf(bean.product_id) };
		int alreadyDeleteItemCount = sqlDb.delete(tableName,
				ShoppingcartBean.getSelectionLineByPrimaryKey(), selectionArgs);
		return alreadyDeleteItemCount;
	}

	/**CRUD ----- 收货地址表中的bean类*/
	public void addAddressBean(AddressBean bean) {
		// Address rows are keyed by logTime; when a row with the same logTime exists, it is
		// overwritten with this bean's fields and gets the current time as its new logTime.
		AddressBean queryBean = queryAddressBean(bean.logTime);
		if (queryBean == null) {// 插入数据
			insertItem(bean.transform2ContentValues());
		}else{// 修改数据
			//修改添加时间
			long oldTime = queryBean.logTime;
			bean.logTime = System.currentTimeMillis();
			upgradeAddressBean(bean,oldTime);
		}
	}

	private AddressBean queryAddressBean(long logTime) {
		AddressBean mBean = null;
		String sql = AddressBean.sql$selectAllBy("logTime", logTime);
		Cursor cursor = sqlDb.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mBean = AddressBean.restore(cursor);
			}
		}
		cursor.close();
		return mBean;
	}

	/**
	 * oldPrimaryKey selects the row, because the bean's logTime may already hold the new value,
	 * e.g. stored 1000 and bean set to now, so the where uses 1000.
	 */
	public int upgradeAddressBean(AddressBean bean ,long oldPrimaryKey) {
		ContentValues cv = bean.transform2ContentValues();
		String selectionLine = "logTime=?";
		String[] selectionArgs = { String.valueOf(oldPrimaryKey) };
		int toUpdateItemCount = sqlDb.update(tableName, cv, selectionLine,
				selectionArgs);
		return toUpdateItemCount;
	}

	public Vector<AddressBean> getAllAddressBeans() {
		// Reads the address table by its literal name whatever table this helper is bound to;
		// newest logTime first.
		Cursor cursor = getAllOrderedList("address", "logTime",
				DESC);
		Vector<AddressBean> mBeans = new Vector<AddressBean>();
		while (cursor.moveToNext()) {
			AddressBean mBean = AddressBean.restore(cursor);
			mBeans.add(mBean);
		}
		cursor.close();
		return mBeans;
	}
	public int deleteAddressBean(AddressBean bean) {
		
		// The bean's logTime is the single argument bound into AddressBean's primary-key clause.
		String[] selectionArgs = { String.valueOf(bean.logTime) };
		int alreadyDeleteItemCount = sqlDb.delete(tableName,
				AddressBean.getSelectionLineByPrimaryKey(), selectionArgs);
		return alreadyDeleteItemCount;
	}
	
	/**CRUD ----- 收藏表中的bean类*/	
	public void addCollection(CollectionBean bean){
		// Collections are keyed by g_id; a repeated goods id only refreshes logTime and keeps the
		// other stored fields.
		CollectionBean queryBean = queryCollection(bean.goods_id);
		if (queryBean == null) {// 插入数据
			insertItem(bean.transform2ContentValues());
		}else{// 修改数据
			//修改添加时间
			queryBean.logTime = bean.logTime;
			upgradeCollectionbean(queryBean);
		}
	}
	private CollectionBean queryCollection(long good_id) {
		CollectionBean mBean = null;
		String sql = CollectionBean.sql$selectAllBy("g_id", good_id);
		Cursor cursor = sqlDb.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mBean = CollectionBean.restore(cursor);
			}
		}
		cursor.close();
		return mBean;
	}
	private int upgradeCollectionbean(CollectionBean bean){
		ContentValues cv = bean.transform2ContentValues();
		String selectionLine = "g_id=?";
		String[] selectionArgs = { String.valueOf(bean.goods_id) };
		int toUpdateItemCount = sqlDb.update(tableName, cv, selectionLine,
				selectionArgs);
		return toUpdateItemCount;	
	}
	public int deleteCollectionBean(CollectionBean bean) {
		String[] selectionArgs = { String.valueOf(bean.goods_id) };
		int alreadyDeleteItemCount = sqlDb.delete(tableName,
				CollectionBean.getSelectionLineByPrimaryKey(), selectionArgs);
		return alreadyDeleteItemCount;
	}
	
	/**CRUD ----- 本地用户账户表中的bean类*/
	public void addUserAccount(AccountBean bean){
		// Only one local account is kept: with no row the bean is inserted, otherwise the row
		// named like the first stored account is overwritten with the new bean.
		AccountBean queryBean = queryOnlyAccountBean();
		if (queryBean == null) {// 插入数据
			insertItem(bean.transform2ContentValues());
		}else{// 修改数据
			upgradeAccountBean(queryBean.name,bean);
		}
	}
	public AccountBean queryOnlyAccountBean(){
		AccountBean mBean = null;
		String sql = AccountBean.sql$selectAll();
		Cursor cursor = sqlDb.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mBean = AccountBean.restore(cursor);
			}
		}
		cursor.close();
		return mBean;		
	}


	/**
	 * Selects by the old name so the name itself can change; String.valueOf turns a null name into
	 * the text "null".
	 */
	public int upgradeAccountBean(String name,AccountBean bean){
		ContentValues cv = bean.transform2ContentValues();
		String selectionLine = "name=?";
		String[] selectionArgs = { String.valueOf(name) };
		int toUpdateItemCount = sqlDb.update(tableName, cv, selectionLine,
				selectionArgs);
		return toUpdateItemCount;	
	}
	
	/**CRUD ----- 购物车表中的bean类*/

	public Vector<ShoppingcartBean> getAllShoppingcartBeans() {
		// Rows come back newest logTime first.
		Cursor cursor = getAllOrderedList(ShoppingcartBean.TABLE, ShoppingcartBean.LOG_TIME,
				DESC);
		Vector<ShoppingcartBean> infos = new Vector<ShoppingcartBean>();
		ShoppingcartBean tmpBean;
		while (cursor.moveToNext()) {
			tmpBean = ShoppingcartBean.restore(cursor);
			if (tmpBean != null) {
				infos.add(tmpBean);
			}
		}
		cursor.close();
		return infos;
	}
	
	public Vector<CollectionBean> getAllCollectionBeans() {
		Cursor cursor = getAllOrderedList("collection", "logTime",
				DESC);
		Vector<CollectionBean> beans = new Vector<CollectionBean>();
		while (cursor.moveToNext()) {
			CollectionBean bean = CollectionBean.restore(cursor);
			
			beans.add(bean);
		}
		cursor.close();
		return beans;
	}
	
	public Cursor getAllOrderedList(String tableName, String orderBy,
			String order) {
		// Names and order are joined into the SQL text, so they must be plain table and column
		// names and DESC or ASC; the caller owns and must close the returned cursor.
		String sql = "select * from " + tableName + " order by " + orderBy
				+ " " + order;
		return sqlDb.rawQuery(sql, null);
	}

	public void clearAllRecord() {
		// Removes every row of the bound table but keeps the table.
		String sql = "delete from " + tableName;
		sqlDb.execSQL(sql);
	}

	public void dropTable() {
		// Once dropped, the table stays absent because onCreate does not run again for an existing
		// file; only onUpgrade recreates it.
		String sql = "drop table '" + tableName + "'" ;
		sqlDb.execSQL(sql);
	}

	public long insertItem(ContentValues values) {
		// Returns the new row id, or -1 when the insert fails, e.g. on a duplicate primary key.
		long rowID = sqlDb.insert(tableName, DB_NULL_COLUMN, values);
		return rowID;
	}

	@Override
	public void close() {
		// Closes this instance's handle and then the helper's own connection.
		if (sqlDb != null)
			sqlDb.close();
		super.close();
	}

}
