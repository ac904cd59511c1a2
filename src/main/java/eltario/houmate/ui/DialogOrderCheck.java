/*
 * Offers three radio choices for filtering orders. Each choice sends ACT$ACCOUNT_MY_ORDER_TYPE to
 * the given Handler with arg1 set to 0, 1 or 2 for process, finished or cancel, and then closes
 * the dialog. The extra message field is hidden.
 */
package eltario.houmate.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import eltario.houmate.R;
import eltario.houmate.util.Const;

public class DialogOrderCheck extends Dialog implements View.OnClickListener{
	private Handler handler;
	public static final int TYPE_ADD = 0;
	public static final int TYPE_EDIT = 1;
	private RadioButton rdoProcess,rdofinished,rdocancel;
	private EditText edtMsg;
	public DialogOrderCheck(Context context,int theme, Handler handler) {	
		super(context, theme);
		this.handler = handler;
		this.setTitle(R.string.checkType);
		setContentView(R.layout.l_act_order_check_tpye_dialog);		
		rdoProcess = (RadioButton) findViewById(R.id.radio0);
		rdoProcess.setOnClickListener(this);
		
		rdofinished = (RadioButton) findViewById(R.id.radio1);
		rdofinished.setOnClickListener(this);
		
		rdocancel = (RadioButton) findViewById(R.id.radio2);
		rdocancel.setOnClickListener(this);
		
		edtMsg = (EditText) findViewById(R.id.moreMessage);
        // The message field from the layout is not shown in this dialog.
        edtMsg.setVisibility(View.GONE);
	}
	public void onClick(View v) {
		if(v == rdoProcess){
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_MY_ORDER_TYPE;
			msg.arg1 = 0;
			handler.sendMessage(msg);
		}
		if(v == rdofinished){
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_MY_ORDER_TYPE;
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
		if(v==rdocancel){
			Message msg = new Message();
			msg.what = Const.ACT$ACCOUNT_MY_ORDER_TYPE;
			msg.arg1 = 2;
			handler.sendMessage(msg);
		}
		// Every click dismisses, including a click on any view that matches none of the three
		// buttons.
		dismiss();
	}
}
