/*
 * Maps a stored login account to and from an SQLite table. It builds the create and select
 * statements, reads a row from a Cursor and writes the bean back as ContentValues. The column
 * constants are shared by all these steps, so renaming one changes the schema, reads and writes
 * together.
 */
package eltario.houmate.db;

import android.content.ContentValues;
import android.database.Cursor;

import eltario.houmate.util.Tools;

public class AccountBean {
	/**
	 * Values stored in autoLogin.
	 */
	static public final int LOGIN_MANUAL = 0;// 手动登录
	static public final int LOGIN_AUTO = 1;// 自动登录
	public int autoLogin;
	public String name;
	public String password;
	/**
	 * 用户ID
	 */
	public long userID;
	public long lastLoginTime;

	public static final String TABLE = "account";
	public static final String USER_NAME = "name";
	public static final String PASSWORD = "password";
	public static final String AUTOLOGIN = "autoLogin";
	public static final String USER_ID = "userID";
	public static final String LAST_LOGIN_TIME = "lastLoginTime";

	/**
	 * name is the primary key, so there is at most one row per user name; the table is created
	 * only if it is absent.
	 */
	static public final String sql$createTable() {
		String sql = "create table if not exists "
				+ TABLE
				+ " ("
				+ USER_NAME
				+ " TEXT PRIMARY KEY,"
				+ PASSWORD
				+ " TEXT,"
				+ USER_ID
				+ " LONG,"
				+ LAST_LOGIN_TIME
				+ " LONG,"
				+ AUTOLOGIN
				+ " INTEGER"
				+ ");";
		return sql;
	}

	public static String sql$selectAll() {
		return "select * from " + TABLE;
	}

	/**
	 * The cursor must sit on a row of this table. getColumnIndex returns -1 for a missing column,
	 * and the following getter then fails.
	 */
	static public AccountBean restore(Cursor cursor) {
		AccountBean bean = new AccountBean();
		bean.name = cursor.getString(cursor.getColumnIndex(USER_NAME));
		bean.password = cursor.getString(cursor.getColumnIndex(PASSWORD));
		bean.autoLogin = cursor.getInt(cursor.getColumnIndex(AUTOLOGIN));
		bean.userID = cursor.getLong(cursor.getColumnIndex(USER_ID));
		bean.lastLoginTime = cursor.getLong(cursor
				.getColumnIndex(LAST_LOGIN_TIME));
		return bean;
	}

	@Override
	public String toString() {
		return "name[" + name + "]autoLogin["
				+ autoLogin + "]userID[" + userID + "]" + getLastLoginTime();
	}

	/**
	 * Holds all five columns, with name as the key, so the map describes a full row.
	 */
	public ContentValues transform2ContentValues() {
		ContentValues iv = new ContentValues();
		iv.put(USER_NAME, name);
		iv.put(PASSWORD, password);
		iv.put(AUTOLOGIN, autoLogin);
		iv.put(USER_ID, userID);
		iv.put(LAST_LOGIN_TIME, lastLoginTime);
		return iv;
	}

	/**
	 * A lastLoginTime of 0 means no earlier login is stored, so the current time is shown as this
	 * login instead.
	 */
	public String getLastLoginTime() {
		String str = "上次登录："+ Tools.formateTime(lastLoginTime);
		if (lastLoginTime == 0) {
			str = "本次登录："+ Tools.formateTime(System.currentTimeMillis());
		}
		return str;
	}
}
