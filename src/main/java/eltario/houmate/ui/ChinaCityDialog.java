/*
 * Lets the user pick a province, city and region from a local district database through three
 * chained spinners, enter street, name and phone, and then posts the result as an AddressBean to a
 * caller's Handler. Picking a province re-queries the cities whose p_id matches it, and picking a
 * city re-queries its regions; the chosen ids and positions are kept in fields for the bean. The
 * caller must pass a Handler through setAddressBean$Handler before Save or Delete is clicked; a
 * non-null bean there also preloads the form for editing. The database and cursors are closed by
 * dbClose, which also dismisses the dialog.
 */
package eltario.houmate.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import eltario.houmate.R;
import eltario.houmate.db.AddressBean;
import eltario.houmate.db.DistictDBHelper;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;

public class ChinaCityDialog extends Dialog implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	/**
	 * Passed back as Message.what on save, so the handler can tell a new address from an edited
	 * one.
	 */
	public static final int TYPE_ADD = 0;
	public static final int TYPE_EDIT = 1;
	
	private Context myContext;
	private int myType;
	private long provinceID,cityID,regionID;
	private int provincePosition, cityPosition, regionPosition, ctType;
	/**
	 * SimpleCursorAdapter needs the _id column; p_id links a row to its parent and filters child
	 * lists, and type is read as the city type.
	 */
	private String[] columns = new String[] { "_id", "p_id", "dist", "type" };
	private SQLiteDatabase sqlDB;
	private Spinner spinnerProvince, spinnerCity, spinnerRegion;
	private SimpleCursorAdapter provinceAdapter, cityAdapter, regionAdapter;
	private Cursor provinceCur, cityCur, regionCur;
	private EditText extStreet;
	private TextView extName, extTel;
	private Button btnOk,btnDelete;
	private AddressBean bean;
	private Handler handler;
	
	public ChinaCityDialog(Context context, int theme, int type) {
		super(context, theme);
		myContext = context;
		myType = type;
		this.setTitle("请选择并填写地址信息");
		setContentView(R.layout.l_act_address_select_dialog);
		DistictDBHelper ddh = new DistictDBHelper(myContext);
		sqlDB = ddh.getReadableDatabase();
		provinceCur = sqlDB.query("provinces", columns, null, null, null, null, null);
		provinceAdapter = new SimpleCursorAdapter(myContext, android.R.layout.simple_spinner_item, provinceCur,
				new String[] { "dist" }, new int[] { android.R.id.text1 });
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerProvince = (Spinner) findViewById(R.id.spinnerProvince);
		spinnerProvince.setAdapter(provinceAdapter);
		spinnerProvince.setOnItemSelectedListener(this);
		
		// cityCur is still null here, so the city spinner stays empty until a province selection
		// supplies a cursor.
		cityAdapter = new SimpleCursorAdapter(myContext, android.R.layout.simple_spinner_item, cityCur,
				new String[] { "dist" }, new int[] { android.R.id.text1 });
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCity = (Spinner) findViewById(R.id.spinnerCity);
		spinnerCity.setAdapter(cityAdapter);
		spinnerCity.setOnItemSelectedListener(this);
		
		
		regionAdapter = new SimpleCursorAdapter(myContext, android.R.layout.simple_spinner_item, regionCur,
				new String[] { "dist" }, new int[] { android.R.id.text1 });
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);
		spinnerRegion.setAdapter(regionAdapter);
		spinnerRegion.setOnItemSelectedListener(this);
		extStreet = (EditText) findViewById(R.id.edtStreat);
		extName = (EditText) findViewById(R.id.accountAddressName);
		extTel = (EditText) findViewById(R.id.accountAddressTel);
		btnOk = (Button) findViewById(R.id.accountAddressSave);
		btnOk.setBackgroundDrawable(Tools.newSelector(myContext, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
		ViewGroup.LayoutParams params = btnOk.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnOk.setLayoutParams(params);		
		btnOk.setOnClickListener(this);
		btnDelete = (Button)findViewById(R.id.accountAddressDelete);
		btnDelete.setBackgroundDrawable(Tools.newSelector(myContext, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
		params = btnDelete.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnDelete.setLayoutParams(params);		
		btnDelete.setOnClickListener(ChinaCityDialog.this);
	}

	/**
	 * One listener serves all three spinners and tells them apart by comparing parent with each
	 * spinner.
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (parent == spinnerProvince) {
			provincePosition = position;
			provinceID = id;
			// Loads only the cities whose p_id equals the chosen province's _id; changeCursor
			// closes the adapter's previous cursor. For example, choosing the province with _id 5
			// lists the cities with p_id 5, and the new city list then refreshes the regions.
			cityCur = sqlDB.query("cities", columns, "p_id" + "=" + String.valueOf(provinceID), null, null, null, null);
			cityAdapter.changeCursor(cityCur);
		} else if (parent == spinnerCity) {
			cityPosition = position;
			cityID = id;
			// Moves the city cursor to the chosen row so that its type column can be read and
			// later stored as ctType in the bean.
			cityCur.moveToPosition(cityPosition);
			ctType = cityCur.getInt(cityCur.getColumnIndex("type"));
			regionCur = sqlDB.query("regions", columns, "p_id" + "=" + String.valueOf(cityID), null, null, null, null);
			regionAdapter.changeCursor(regionCur);

		} else if (parent == spinnerRegion) {
			regionPosition = position;
			regionID = id;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dbClose();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releases the database and cursors however the dialog goes, a cancel by a touch outside
	 * included.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		dbClose();
	}

	/**
	 * 编辑原有地址
	 * @param bean
	 * @param handler
	 */
	public void setAddressBean$Handler(AddressBean bean, Handler handler){
		this.bean = bean;
		this.handler = handler;
		if(bean != null){
			extName.setText(bean.name);
			extTel.setText(bean.tel);
			initAddress(bean.pvID,bean.ctID,bean.pvPosition,bean.ctPosition,bean.rgPosition,bean.street);
		}
	}
	
	/**
	 * 初始化已有地址
	 * @param pvID
	 * @param ctID
	 * @param pvPosition
	 * @param ctPosition
	 * @param rgPosition
	 * @param street
	 */
	private void initAddress(long pvID, long ctID, int pvPosition, int ctPosition, int rgPosition,String street) {
		// Loads the city and region lists for the stored ids directly, so that the saved positions
		// exist in each spinner before setSelection is called.
		provinceCur = sqlDB.query("provinces", columns, null, null, null, null, null);
		provinceAdapter.changeCursor(provinceCur);
		cityCur = sqlDB.query("cities", columns, "p_id" + "=" + pvID, null, null, null, null);
		cityAdapter.changeCursor(cityCur);
		regionCur = sqlDB.query("regions", columns, "p_id" + "=" + ctID, null, null, null, null);
		regionAdapter.changeCursor(regionCur);
		spinnerProvince.setSelection(pvPosition);
		spinnerCity.setSelection(ctPosition);
		spinnerRegion.setSelection(rgPosition);
		extStreet.setText(street);
		// The Delete button is made visible only on this edit path.
		btnDelete.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accountAddressSave: {
			String street = extStreet.getText().toString();
			String address = "";
			// Names are read from the text of each spinner's selected view, not from the cursors.
			String province = (String) ((TextView) (spinnerProvince.getSelectedView())).getText();
			String city = (String) ((TextView) (spinnerCity.getSelectedView())).getText();
			address += province;
			// When the city name equals the province name, "市" is added once. For example,
			// province "A" with city "B" gives "A省B市", while province "A" with city "A" gives
			// "A市". The region and street are then appended.
			if (!address.equals((String) ((TextView) (spinnerCity.getSelectedView())).getText())) {
				address += "省" + city + "市";
			} else {
				address += "市";
			}
			String region = (String) ((TextView) (spinnerRegion.getSelectedView())).getText();
			address += region + street;
			String sName = extName.getText().toString();
			String sTel = extTel.getText().toString();
			// Checks street, then name, then phone; the first empty field shows a toast and the
			// dialog stays open.
			if (street.equals("")) {
				Tools.showToast(myContext, myContext.getString(R.string.pleaseInputValidStreet));
			} else if (sName.equals("")) {
				Tools.showToast(myContext, myContext.getString(R.string.pleaseInputValidName));
			} else if (sTel.equals("")) {
				Tools.showToast(myContext, myContext.getString(R.string.pleaseInputValidNumber));
			} else {
				Message msg = new Message();
				msg.what = myType;
				// Edit mode writes into the bean object that was passed in, so the caller's
				// instance holds the new values.
				if(myType == TYPE_EDIT){
					bean.name = sName;
					bean.tel = sTel;
					bean.address = address;
					bean.street = street;
					bean.pvID = provinceID;
					bean.ctID = cityID;
					bean.rgID = regionID;
					bean.province = province;
					bean.city = city;
					bean.region = region;
					bean.pvPosition = provincePosition;
					bean.ctPosition = cityPosition;
					bean.rgPosition = regionPosition;
					bean.ctType = ctType;
				}else if(myType == TYPE_ADD){
					// Add mode builds a new bean and stamps logTime with the current time in
					// milliseconds.
					bean = new AddressBean();
					bean.name = sName;
					bean.tel = sTel;
					bean.address = address;
					bean.street = street;
					bean.logTime = System.currentTimeMillis();
					bean.pvID = provinceID;
					bean.ctID = cityID;
					bean.rgID = regionID;
					bean.province = province;
					bean.city = city;
					bean.region = region;
					bean.pvPosition = provincePosition;
					bean.ctPosition = cityPosition;
					bean.rgPosition = regionPosition;
					bean.ctType = ctType;
				}
				msg.obj = bean;
				handler.sendMessage(msg);
				dbClose();
			}
		}
			break;
		// Sends the bean given to setAddressBean$Handler, so that the handler can remove that
		// address.
		case R.id.accountAddressDelete:{
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_ADDRESS_REMOVE;
			msg.obj = bean;
			handler.sendMessage(msg);
			dbClose();
		}
			break;
		}
	}
	
	/**
	 * Dismissing leads to onStop, which calls this method again; the isOpen and isClosed checks
	 * stop a second close of the same object.
	 */
	private void dbClose(){
		if (sqlDB.isOpen()) {
			sqlDB.close();
		}
		if (!provinceCur.isClosed()) {
			provinceCur.close();
		}
		if (!cityCur.isClosed()) {
			cityCur.close();
		}
		if (!regionCur.isClosed()) {
			regionCur.close();
		}
		dismiss();
	}
}
