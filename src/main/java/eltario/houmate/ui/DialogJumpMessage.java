/*
 * Asks the user whether to leave the current screen. OK sets the application's need-to-settle flag
 * and opens ActHome with a "parent" extra of ACT$TREASURE_DETAIL and no transition animation;
 * Cancel does nothing more. Every click then dismisses the dialog.
 */
package eltario.houmate.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eltario.houmate.ActHome;
import eltario.houmate.R;
import eltario.houmate.SoftApplication;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;

/**
 * 消息对话框
 */
public class DialogJumpMessage extends Dialog implements View.OnClickListener {
	private Button btnOk, btnCancel;
	private Context context;
	private SoftApplication application;
	private TextView txtContent;
	public DialogJumpMessage(SoftApplication application,Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.application = application;
		this.setTitle("提示");
		setContentView(R.layout.l_act_yes_no_message_dialog);
		btnOk = (Button) findViewById(R.id.btnOk);
		// The width is set on the OK button's own params object, which is then also handed to the
		// Cancel button.
		ViewGroup.LayoutParams params = btnOk.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnOk.setOnClickListener(this);
		btnOk.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_normal));
		
		txtContent = (TextView)findViewById(R.id.txtContent);
		txtContent.setText(R.string.jumpHint);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setLayoutParams(params);
		btnCancel.setOnClickListener(this);
		btnCancel.setBackgroundDrawable(Tools.newSelector(context,
				R.drawable.btn_normal, R.drawable.btn_selected,
				R.drawable.btn_normal));

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk: {
			// The flag is set on the application object before ActHome starts.
			application.setNeed2Settle(true);
			Intent intent = new Intent(context,ActHome.class);
			intent.putExtra("parent", Const.ACT$TREASURE_DETAIL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);			
		}
			break;
				
		}
		// Runs for every click, so Cancel only closes the dialog.
		dismiss();
	}
}
