/*
 * Lets the signed-in user change their account password. onCreate reads an optional "fastpassword"
 * extra, builds the title bar, the bottom tab bar and the form, then waits for clicks. Pressing
 * Modify checks the three fields locally and starts a URLDataThread for "uppwd.json". The reply
 * arrives in inflateByJson, which parses it and posts message codes to the handler, where toasts
 * and navigation happen. The loading dialog and the current request thread are shared between
 * startURLDataThread, inflateByJson and onDismiss.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.db.AccountBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

public class ActMorePasswordModify extends Activity implements OnClickListener,
		JsonInflater, OnDismissListener {

	/**
	 * Created with no Looper argument inside onCreate, so it runs handleMessage on the main
	 * thread; inflateByJson only posts to it and never touches views directly.
	 */
	private Handler handler;

	private LayoutInflater inflater;
	private SoftApplication application;
	private AccountBean bean;
	private ProgressDialog dlgLoading;
	/**
	 * Only the latest request is kept; an older one is marked with TYPE_BREAK when a new one
	 * starts or the loading dialog is dismissed.
	 */
	private URLDataThread currentURLThread;

	private TextView txtTitleView;

	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;

	private LinearLayout layoutBody;
	private EditText extPasswordOld;
	private EditText extPasswordNew;
	private EditText extPasswordConfirm;
	private CheckBox cbxShowPassword;
	private Button btnModify;
	private Button btnCancel;
	private String passwordOld;
	/**
	 * Kept in a field so that inflateByJson can write the new value into the account bean once the
	 * server confirms the change.
	 */
	private String passwordNew;
	/**
	 * Null unless the launching intent carried the "fastpassword" extra.
	 */
	private String fastPasswrod = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		application = (SoftApplication) getApplication();
		fastPasswrod = getIntent().getStringExtra("fastpassword");
		bean = application.getAccountBean();
		// Must run before the next line, because btnMore is only assigned inside initBottomBar,
		// which this method calls.
		initViews$Handler();
		btnMore.setChecked(true);
		application.addActivity(this);
	}

	private void initViews$Handler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.DISMISS_LOADING_DIALOG:
					Tools.hideDialogLoading(dlgLoading);
					break;
				case Const.NETWORK_NOUSEFUL:
					Tools.showToast(ActMorePasswordModify.this,
							getString(R.string.noUserfulNetworkHint));
					break;
				case Const.NETWORK_SERVERERROR:
					Tools.showToast(ActMorePasswordModify.this,
							getString(R.string.serverConnectionError));
					break;
				// msg.obj holds the server's "results.message" text, set in inflateByJson.
				case Const.ACT$ACCOUNT_PASSWORD_MODIFY_FAIL:
					Tools.showToast(ActMorePasswordModify.this, msg.obj
							.toString());
					break;
				// On success the user is sent back to ActMore and this screen is closed with no
				// transition animation.
				case Const.ACT$ACCOUNT_PASSWORD_MODIFY:
					Tools.showToast(ActMorePasswordModify.this,
							getString(R.string.accountPasswordModifySuccess));
					Intent i = new Intent(ActMorePasswordModify.this,
							ActMore.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				}
			}
		};
		initTitlebar();
		initBottomBar();

		inflater = getLayoutInflater();
		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		View v = inflater.inflate(R.layout.account_password_change, null);
		extPasswordOld = (EditText) v.findViewById(R.id.accountPasswordOld);
		extPasswordNew = (EditText) v.findViewById(R.id.accountPasswordNew);
		extPasswordConfirm = (EditText) v
				.findViewById(R.id.accountPasswordConfirm);
		cbxShowPassword = (CheckBox) v
				.findViewById(R.id.actAccountPasswordModifyCbxShow);
		cbxShowPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChcked) {
						// All three fields switch together, so checking the box shows the old, new
						// and confirm passwords as plain text, and unchecking masks them again.
						if (isChcked) {
							extPasswordNew
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							extPasswordOld
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							extPasswordConfirm
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							extPasswordNew
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							extPasswordOld
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							extPasswordConfirm
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});
		btnModify = (Button) v.findViewById(R.id.accountPasswordModify);
		btnModify.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		btnModify.setOnClickListener(this);
		btnCancel = (Button) v.findViewById(R.id.accountPasswordCancel);
		btnCancel.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		btnCancel.setOnClickListener(this);
		layoutBody.addView(v);
		// When a password was passed in, it fills the old-password field and ticks the checkbox,
		// which fires the listener above and shows all three fields unmasked.
		if (fastPasswrod != null) {
			extPasswordOld.setText(fastPasswrod);
			cbxShowPassword.setChecked(true);
		}
	}

	private void initTitlebar() {
		txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
		txtTitleView.setText(R.string.accountModifyPassword);
	}

	private void initBottomBar() {
		btnHome = (RadioButton) findViewById(R.id.btnA);
		btnHome.setOnClickListener(this);
		btnSearch = (RadioButton) findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);
		btnTreasure = (RadioButton) findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);
		btnShoppingcart = (RadioButton) findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);
		btnMore = (RadioButton) findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The tab buttons clear the task above the target screen and finish this one without
		// animation; the More tab does nothing because this screen already belongs to it.
		if (v == btnHome) {
			Intent i = new Intent(ActMorePasswordModify.this, ActHome.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnSearch) {
			Intent i = new Intent(ActMorePasswordModify.this, ActSearch.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasure) {
			Intent i = new Intent(ActMorePasswordModify.this, ActTreasure.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent i = new Intent(ActMorePasswordModify.this,
					ActShoppingcart.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			// already on this tab
		} else if (v == btnCancel) {
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnModify) {
			passwordOld = extPasswordOld.getText().toString();
			passwordNew = extPasswordNew.getText().toString();
			String passwordConfirm = extPasswordConfirm.getText().toString();
			// Each field must hold 1 to 16 characters, checked in order old, new, confirm, and
			// only the first failure is shown. For example, a 17-character new password stops at
			// the second branch even if the confirm field is empty.
			if (passwordOld.equals("") || passwordOld.length() > 16) {
				Tools.showToast(ActMorePasswordModify.this,
						getString(R.string.wrongOldPassword));
			} else if (passwordNew.equals("") || passwordNew.length() > 16) {
				Tools.showToast(ActMorePasswordModify.this,
						getString(R.string.wrongNewPassword));
			} else if (passwordConfirm.equals("")
					|| passwordConfirm.length() > 16) {
				Tools.showToast(ActMorePasswordModify.this,
						getString(R.string.wrongConfirmPassword));
			} else if (!passwordConfirm.equals(passwordNew)) {
				Tools.showToast(ActMorePasswordModify.this,
						getString(R.string.wrongConfirm));
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				// The user ID comes from the account bean fetched in onCreate, and both passwords
				// are sent as query parameters of the built URL.
				params.put("userid", String.valueOf(bean.userID));
				params.put("pwd", passwordOld);
				params.put("newpwd", passwordNew);
				String url = Tools.getUrl(
						Tools.getAppend("uppwd.json"), params);
				startURLDataThread(url, Const.ACT$ACCOUNT_PASSWORD_MODIFY);
				// Hides the keyboard after the request starts so the loading dialog is not
				// covered.
				Tools.hideKeyboard(this);

			}

		}
	}

	@Override
	public void inflateByJson(int status, String json, int what) {
		// The dialog is dismissed first on every path, so it never stays up whatever the status.
		handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
		if (status == TYPE_OK) {
			try {
				JSONObject jobj = new JSONObject(json);
				String code = jobj.getString("code");
				switch (what) {
				case Const.ACT$ACCOUNT_PASSWORD_MODIFY:
					// Only the string "1" counts as success; the new password is then stored in
					// the bean and pushed back to the application before the success message is
					// posted.
					if ("1".equals(code)) {
						bean.password = passwordNew;
						application.setAccountBean(bean);
						handler.sendEmptyMessage(what);
					} else {
						// Any other code reads "results.message"; if that object or key is
						// missing, the JSONException below turns it into the generic server-error
						// toast.
						Message msg = new Message();
						msg.what = Const.ACT$ACCOUNT_PASSWORD_MODIFY_FAIL;
						msg.obj = jobj.getJSONObject("results")
								.getString("message");
						handler.sendMessage(msg);
					}

					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}

		} else if (status == TYPE_NETWORK_ERROR) {
			try {
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (status == TYPE_SERVER_ERROR) {
			try {
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without animation and consumes the key, so the default back handling never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startURLDataThread(String url, int what) {
		// The dialog is shown before the thread starts, so the dismiss posted from inflateByJson
		// always finds a dialog to hide.
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);
		// A request still marked TYPE_LOADING is set to TYPE_BREAK before being replaced, so only
		// the newest thread is held in currentURLThread.
		if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reacts only to the loading dialog, and only while the current request is still loading;
		// dismissing that dialog marks the request TYPE_BREAK.
		if (dialog == dlgLoading && dlgLoading != null) {
			if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING)
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
	}

}
