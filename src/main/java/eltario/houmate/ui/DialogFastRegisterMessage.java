/*
 * Shows the account and password created by a quick registration, with OK and Cancel buttons. OK
 * sends an ACT$ACCOUNT_PASSWORD_MODIFY empty message to the given Handler; either button then
 * dismisses the dialog.
 */
package eltario.houmate.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eltario.houmate.R;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;

public class DialogFastRegisterMessage extends Dialog implements View.OnClickListener{
	private Handler handler;
	private Button btnCancel, btnOk;
	public DialogFastRegisterMessage(Context context, int theme, Handler handler, String account, String password) {
		super(context, theme);
		this.handler = handler;
		this.setTitle("快速注册成功！");
		setContentView(R.layout.l_act_fast_register_message_dialog);
		TextView txtUserId = (TextView)findViewById(R.id.txtUserId);
		TextView txtUserPw = (TextView)findViewById(R.id.txtUserPw);
		btnOk = (Button)findViewById(R.id.btnOk);
		ViewGroup.LayoutParams params = btnOk.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnOk.setLayoutParams(params);
		btnOk.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		btnOk.setOnClickListener(DialogFastRegisterMessage.this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		// Reuses the OK button's layout params, so both buttons get the same two-word width.
		btnCancel.setLayoutParams(params);
		btnCancel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_selected));
		btnCancel.setOnClickListener(DialogFastRegisterMessage.this);
		// The account and the password are passed as format arguments to string resources.
		txtUserId.setText(context.getString(R.string.txtUserId, account, 1));
		txtUserPw.setText(context.getString(R.string.txtUserPassword, password, 1));
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnOk:
			handler.sendEmptyMessage(Const.ACT$ACCOUNT_PASSWORD_MODIFY);
			break;
		}
		// Runs for every click, so Cancel only closes the dialog.
		dismiss();
	}
}
