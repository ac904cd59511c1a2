/*
 * Supplies a prebuilt district database shipped in the app assets, copying it into the app's
 * databases folder on first use. onCreate and onUpgrade do nothing, so the schema and data come
 * entirely from the copied file. Only the one-argument constructor starts the copy: checkDataBase
 * tries to open the file read-only, and if that fails the old file is deleted and replaced from
 * assets. Copy errors are printed, not thrown, so a failed copy leaves the caller with no usable
 * file.
 */
package eltario.houmate.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DistictDBHelper extends SQLiteOpenHelper {
	/**
	 * The databases folder of the Context given to the constructor, ending with a separator.
	 */
	private String DB_PATH;
	/**
	 * DB_PATH is built from this name rather than from the name given to a constructor.
	 */
	public static String DB_NAME = "district.db";
	public static final int DB_VERSION = 1;
	private Context myContext;

	public DistictDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, version);
		myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + File.separator;
	}

	/**
	 * 重写构造函数构造函数 不使用CursorFactory
	 */
	public DistictDBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * 重写构造函数构造函数 数据库的版本默认为1
	 */
	public DistictDBHelper(Context context, String name) {
		this(context, name, DB_VERSION);
	}

	/**
	 * 重写构造函数构造函数 数据库的版本默认为1
	 */
	public DistictDBHelper(Context context) {
		this(context, DB_NAME);
		createDataBase();
	}

	public void createDataBase() {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			try {
				// 下面判断 如果 存在context的databases目录里面的原数据库中没有改名后的数据库文件就删除
				File dbf = new File(DB_PATH + DB_NAME);
				// A file that exists but could not be opened is removed so the asset can replace
				// it.
				if (dbf.exists()) {
					dbf.delete();
				}
				copyDataBase();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		String myData = DB_PATH + DB_NAME;
		File dbFile = new File(myData);
		// Opening read-only only tests that the file is a readable database; the handle is closed
		// again below.
		if (dbFile.exists()) {
			try {
				checkDB = SQLiteDatabase.openDatabase(myData, null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File filePath = new File(DB_PATH);
			// Creates the databases folder so the copy can write its output file there.
			filePath.mkdirs(); // 如果不存在就创建路径
		}

		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB == null ? false : true;
	}

	/**
	 * 重写父类的onCreate和onUpgrade类
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 复制一个新的数据库
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, ending the 1024-byte chunk loop.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			if (myOutput != null)
				myOutput.close();
			myInput.close();
		}
	}

	/**
	 * 重写的close方法
	 */
	@Override
	public void close() {
		super.close();
	}

}
