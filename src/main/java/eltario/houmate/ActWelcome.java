/*
 * Shows a welcome screen that checks for an SD card and a network, then starts a background fetch
 * of the first category list while two delayed tasks are posted to the main handler. If either
 * check fails, a hint dialog is shown instead, and the activity finishes when its button is
 * pressed. The fetch result comes back through inflateByJson, which parses the JSON and stores the
 * category beans on the shared application object. Nothing waits for the fetch, so the response
 * may arrive before or after the task posted at 2020 ms runs.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.bean.TreasureItemBean;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.OtherThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

public class ActWelcome extends Activity implements DialogInterface.OnClickListener, JsonInflater {

    private SoftApplication mApplication;
	private Handler mHandler;
    private AnimationDrawable animLoading;
    private AlertDialog dialogHint;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_welcome);
        mApplication = (SoftApplication) getApplication();
        mApplication.doAppPreparation();
		initViews$Handler();
        statisticsNewUser();
	}
	
	private void initViews$Handler() {
        Tools.setDensityValue(this);
        ImageView imgLoading = (ImageView) findViewById(R.id.progress_bar);
        imgLoading.setBackgroundResource(R.anim.welcome_animation);
        animLoading = (AnimationDrawable) imgLoading.getBackground();

        mHandler = new Handler();
        // The SD card check runs first, so at most one hint dialog appears, and the fetch and
        // delayed tasks start only when both checks pass.
        if (!Tools.hasSDCard()) {
        	showHintDialog(this.getString(R.string.noSDcardHint));
		} else if(!hasNetwork()){
            showHintDialog(this.getString(R.string.noUserfulNetworkHint));
        }else {
            String url;
            HashMap<String, String> urlMap;
            URLDataThread getFirstListThread;
                urlMap = new HashMap<String, String>();
                urlMap.put("bid", this.getString(R.string.bid));
                // The request is sort.json with a single bid parameter;
                // Const.ACT$TREASURE_FIRST_DATA is passed along so the response lands in the
                // matching branch of inflateByJson.
                url = Tools.getUrl(Tools.getAppend("sort.json"), urlMap);
                getFirstListThread = new URLDataThread(this, this, url, Const.ACT$TREASURE_FIRST_DATA);
                getFirstListThread.start();

            // Both tasks are timed from this point: the first runs after 20 ms, the second after
            // 2020 ms.
            mHandler.postDelayed(new OtherThread(animLoading), 20);
            mHandler.postDelayed(new OtherThread(this, ActHome.class), 2020);
        }
	}

    /**
     * Returns true whenever an active network info object exists; its connected state is not
     * checked.
     */
    private boolean hasNetwork(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The dialog cannot be cancelled, so its positive button, handled by onClick, is the only way
     * out, and that closes the activity.
     */
    private void showHintDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint).setMessage(msg)       //内容
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.ensure), this);
        dialogHint = builder.create();
        dialogHint.show();
    }

    private void statisticsNewUser() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dialogHint is the only dialog this activity registers as a listener on, so it is the one
        // dismissed here.
        dialogHint.dismiss();
        this.finish();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// the back key is ignored on the welcome screen
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    /**
     * 解析json数据并添加到相应的对象中
     * @param type 请求类型
     * @param jsonstr 请求返回的json字符串
     * @param reqCode 请求代码
     */
    @Override
    public void inflateByJson(int type, String jsonstr, int reqCode) {
        String code;
        // Non-OK responses are ignored, and a code other than "1" leaves the application's
        // existing beans unchanged.
        if (type == TYPE_OK) {
            try {
                code = new JSONObject(jsonstr).getString("code");
                switch (reqCode) {
                    case Const.ACT$TREASURE_FIRST_DATA:
                        if("1".equals(code)){
                            mApplication.setTreasureItemBeans(initFirstList(jsonstr));
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Each entry in the results array maps to one bean; for example, results
     * [{"sort_name":"A","sort_id":3}] gives one bean named A with cat_id 3. A JSONException before
     * allocation returns null, and one inside the loop leaves the remaining slots null.
     */
    private TreasureItemBean[] initFirstList(String dataStr) {
        TreasureItemBean[] itemBeans = null;
        try {
            JSONObject jb = new JSONObject(dataStr);
            JSONArray ja = jb.getJSONArray("results");
            int length = ja.length();
            itemBeans = new TreasureItemBean[length];
            TreasureItemBean tmpBean;
            JSONObject obj;
            for (int i = 0; i < length; i++) {
                tmpBean = new TreasureItemBean();
                obj = ja.getJSONObject(i);
                tmpBean.itemName = obj.getString("sort_name");
                tmpBean.cat_id = obj.getLong("sort_id");
                itemBeans[i] = tmpBean;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemBeans;
    }
}
