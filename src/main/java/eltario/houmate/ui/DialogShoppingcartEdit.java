/*
 * Edits the quantity of one shopping cart item. The caller must call setShoppingcartBean$Handler
 * before any click to supply the item and the Handler. Save sends ACT$SHOPPINGCART_REFRESH_AMOUNT
 * with the updated bean, but only for a positive whole number; Delete sends
 * ACT$SHOPPINGCART_DELETE with the bean unchanged.
 */
package eltario.houmate.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eltario.houmate.R;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.Tools;

/**
 * 修改购物车中的数量
 */
public class DialogShoppingcartEdit extends Dialog implements View.OnClickListener {
	private EditText extAmount;
	private Button btnDelete, btnSave;
	private Handler handler;
	private ShoppingcartBean bean;
	private Context context;
	public DialogShoppingcartEdit(Context context, int theme) {
		super(context, theme);
		this.context = context;
		this.setTitle(R.string.edit);
		setContentView(R.layout.l_act_shoppingcart_edit_dialog);
		extAmount = (EditText) findViewById(R.id.dialogShoppingcartPiece);
		btnDelete =(Button) findViewById(R.id.dialogShoppingcartDelete);
		ViewGroup.LayoutParams params = btnDelete.getLayoutParams();
		params.width = Tools.getTwoWordsWidth();
		btnDelete.setLayoutParams(params);
		btnSave = (Button)findViewById(R.id.dialogShoppingcartSave);
		btnSave.setLayoutParams(params);
		btnDelete.setBackgroundDrawable(Tools.newSelector(context, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btnSave.setBackgroundDrawable(Tools.newSelector(context, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btnDelete.setOnClickListener(this);
		btnSave.setOnClickListener(this);

	}
	/**
	 * 设置要编辑的购物车条目及回调
	 * @param bean
	 * @param handler
	 */
	public void setShoppingcartBean$Handler(ShoppingcartBean bean, Handler handler){
		// Fills the input with the item's current amount, so an unchanged Save sends the same
		// value back.
		this.bean = bean;
		extAmount.setText(String.valueOf(bean.amount));
		this.handler = handler;
	}
	/**
	 * Returns -1 when the text is not a valid int. For example "" or "abc" gives -1, while "3"
	 * gives 3.
	 */
	public int getCurrentAmount(){
		int amount =-1;
		try{
			amount = Integer.parseInt(extAmount.getText().toString());
		}catch(Exception  e){
		}
		
		return amount;
	}
	public void onClick(View v) {

		if(v == btnSave){

			int amount = getCurrentAmount();
			// Amounts of 0 or -1 show a toast and keep the dialog open for another try.
			if(amount>0){
				dismiss();
				// Writes the new amount into the caller's bean object before it is sent.
				bean.amount = amount;
				Message msg = new Message();
				msg.what = Const.ACT$SHOPPINGCART_REFRESH_AMOUNT;
				msg.obj = bean;
				handler.sendMessage(msg);
			}else{
				Tools.showToast(context, this.context.getString(R.string.pleaseInputValidNumber));
			}
		}else if(v == btnDelete){
			Message msg = new Message();
			msg.what = Const.ACT$SHOPPINGCART_DELETE;
			msg.obj = bean;
			handler.sendMessage(msg);
			dismiss();
		}
	}
}
