/*
 * Shows the shopping cart read from a local "shoppingcart" table, totals item counts and prices on
 * the device, and lets the user edit quantities, remove items, settle, or open a goods detail
 * page. onCreate loads the rows into vecShoppingcartBean before building views, because the layout
 * it picks (list with totals, order-success summary, or empty placeholder) depends on that list
 * and on the launching intent. One Handler is the hub: edits and deletions arrive as messages that
 * refresh the adapter, recompute totals and write the change back to the database, and network
 * results and image-cache scan progress also come back through it. Tapping a row starts a chain of
 * three requests (details, images, comments) whose results gather in fields before
 * ActTreasureDetail is started.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.adapter.ShoppingcartAdapter;
import eltario.houmate.bean.SettleBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.db.ShoppingcartBean;
import eltario.houmate.ui.DialogShoppingcartEdit;
import eltario.houmate.util.ClearImageThread;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ScanImageCacheThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

/*
 * 购物车页面，本地统计。
 * */
public class ActShoppingcart extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        JsonInflater, DialogInterface.OnDismissListener {
    /*UI*/
    private TextView txtTitleView, txtAllAmount, txtAllFees, txtOrderId, txtPay;
    private LinearLayout layoutBody;
    private RadioButton btnHome, btnSearch, btnTreasure, btnShoppingcart, btnMore;
    private Button btnSettle, btnGo2Look;

    /*data*/
    private SoftApplication application;
    private DBHelper dbHelper;
    /**
     * The same Vector is handed to ShoppingcartAdapter, so any removal from it must be followed by
     * notifyDataSetChanged and doStatistic to keep list and totals in step.
     */
    private Vector<ShoppingcartBean> vecShoppingcartBean;
    private ShoppingcartAdapter adapter;
    /**
     * Message hub for cart edits, network results and image-cache scan progress; built in
     * initViews$Handler before the adapter, which receives it.
     */
    private Handler handler;
    private ProgressDialog dlgLoading;
    // 统计
    private int allAmount;
    /**
     * Sum of amount * price over all cart rows, rebuilt from zero by each doStatistic call.
     */
    private double allFees;
    /**
     * Time of the previous back-key press in milliseconds; 0 until the first press, so that first
     * press never exits.
     */
    private long lastBackTime = 0;
    /*URL*/
    private URLDataThread currentURLThread;
    /**
     * Map obtained from the application; the "bid" and "goodsid" entries are overwritten before
     * each request URL is built.
     */
    private HashMap<String, String> urlMap;
    /*URL-params*/
    private String good_id, goodsIconUrlSelected;
    /**
     * Responses of the detail chain for the goods picked in onItemClick; the last two stay null
     * when their request does not return code "1".
     */
    private String detailJson, galleryJson, commentJson;
    // 跳转
    private String totalPay, jsonStr;

    /*Menu*/
    private Button btnClear, btnClearCancel;
    private TextView txtImgCacheDetail, txtImgCacheHint;
    private Dialog dlgImgCache;
    /**
     * Scan thread of the image-cache dialog; kept so the cancel button can stop it.
     */
    private ScanImageCacheThread thread;
    private int allFileAmount;
    /**
     * Free space reported by Tools.getSdcardUsefulSize, where -1 makes the menu show a toast
     * instead of the cache dialog.
     */
    private long allFileSize, sdcardUsefulSize;
    private URLImageManager urlImgMag;
    private ListView listGoods;
    private ClearImageThread clearImageThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_act_body);
        application = (SoftApplication) getApplication();
        urlImgMag = application.getURLImageManager();
        dbHelper = new DBHelper(this, "shoppingcart");

        Intent intent = getIntent();
        totalPay = intent.getStringExtra("payment");
        jsonStr = intent.getStringExtra("detail_json");

        // Must run before initViews$Handler, which decides between the list, the order summary and
        // the empty view from vecShoppingcartBean.
        initShoppingcartBeans();
        initViews$Handler();
        // initBottomBar inside initViews$Handler has already set btnShoppingcart, so the cart tab
        // can be marked as the current one here.
        btnShoppingcart.setChecked(true);
        application.addActivity(this);
    }

    private void initShoppingcartBeans() {
        // The database is opened only for this read and closed right after; the rows then live in
        // memory until an edit or delete writes one back.
        dbHelper.openReadableDatabase();
        vecShoppingcartBean = dbHelper.getAllShoppingcartBeans();
        dbHelper.close();
    }

    /*负责统计项*/
    private void doStatistic() {
        // Both totals are reset first so repeated calls after every edit never accumulate, e.g.
        // rows (amount 2, price 3.5) and (amount 1, price 10) give allAmount 3 and allFees 17.0.
        allAmount = 0;
        allFees = 0;
        if (vecShoppingcartBean != null && vecShoppingcartBean.size() > 0) {
            int size = vecShoppingcartBean.size();
            for (int i = 0; i < size; i++) {
                ShoppingcartBean tmp = vecShoppingcartBean.get(i);
                allAmount += tmp.amount;
                allFees += tmp.amount * tmp.price;
            }
            txtAllAmount.setText(getString(R.string.goodsAmountValue, String.valueOf(allAmount), 1));
            txtAllFees.setText(Tools.formatePrice(allFees));
        } else {
            // When the last row has been deleted the totals bar and list are replaced by the
            // empty-cart view instead of showing zeros.
            showShoppingcartEmpty();
        }
    }

    private void initViews$Handler() {
        initBottomBar();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // String.valueOf of a null tag yields "null", four characters long, so the
                    // length check below also skips image views with no tag.
                    case Const.REFRESH_NETWORK_IMG:
                        ImageView imgView = (ImageView) msg.obj;
                        String tagStr = String.valueOf(imgView.getTag());
                        if (tagStr != null && tagStr.length() > 4) {
                            /*search current cache*/
                            Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
                            imgView.setImageDrawable(drawable);
                        }
                        break;

                    // After a quantity change the bean in the shared list has already been
                    // altered, so the list is redrawn, totals recomputed, then the row saved to
                    // the database.
                    case Const.ACT$SHOPPINGCART_REFRESH_AMOUNT:
                        ShoppingcartBean bean = (ShoppingcartBean) msg.obj;
                        adapter.notifyDataSetChanged();
                        doStatistic();
                        upgradeShoppingcartBean(bean);
                        break;
                    // The bean is removed from the list before the redraw and totals, and only
                    // then deleted from the database.
                    case Const.ACT$SHOPPINGCART_DELETE:
                        ShoppingcartBean removedBean = (ShoppingcartBean) msg.obj;
                        vecShoppingcartBean.removeElement(removedBean);
                        adapter.notifyDataSetChanged();
                        doStatistic();
                        deleteShoppingcartBean(removedBean);
                        break;

                    case Const.ACT$HOME_INFLATE_FAILD:
                        Tools.showToast(ActShoppingcart.this, msg.obj.toString());
                        break;
                    case Const.NETWORK_NOUSEFUL:
                        Tools.showToast(ActShoppingcart.this, getString(R.string.noUserfulNetworkHint));
                        break;
                    case Const.NETWORK_SERVERERROR:
                        Tools.showToast(ActShoppingcart.this, getString(R.string.serverConnectionError));
                        break;
                    case Const.DISMISS_LOADING_DIALOG: /*hide dialog*/
                        Tools.hideDialogLoading(dlgLoading);
                        break;
                    // Fires once the comment request ends the detail chain; the JSON fields
                    // gathered by inflateByJson are passed on as extras.
                    case Const.ACT$SHOPPINGCART_LOAD_DETAIL:/*show comment and detail activity*/
                        Intent next_intent = new Intent(ActShoppingcart.this, ActTreasureDetail.class);
                        next_intent.putExtra("detail_json", detailJson);
                        next_intent.putExtra("gallery_json", galleryJson);
                        next_intent.putExtra("comment_json", commentJson);
                        next_intent.putExtra("goodsIconUrl", goodsIconUrlSelected);
                        next_intent.putExtra("body_type", Const.BODY_SHOPPINGCART);
                        next_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(next_intent);
                        overridePendingTransition(0, 0);
                        break;

                    /*IMAGE CACHE*/
                    case Const.ACT$HELPABOUT_REFERSH_DETAIL: //allFileAmount, allFileSize
                        allFileAmount = msg.arg1;
                        allFileSize = Long.valueOf(String.valueOf(msg.obj));
                        txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
                        break;
                    // The Clear button is enabled only when the scan found at least one file with
                    // a nonzero total size.
                    case Const.ACT$HELPABOUT_REFERSH_END: //allFileAmount, allFileSize
                        allFileAmount = msg.arg1;
                        allFileSize = Long.valueOf(String.valueOf(msg.obj));
                        if (allFileAmount > 0 && allFileSize > 0) {
                            btnClear.setEnabled(true);
                        }
                        txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
                        txtImgCacheHint.setVisibility(View.VISIBLE);
                        // The hint shows free space and picks the word "保留" or "清除" depending on
                        // whether sdcardUsefulSize exceeds 52428800 bytes.
                        String tmp = getString(R.string.imageCacheHint, Tools
                                        .formatPhysicalSpace2Text(sdcardUsefulSize),
                                sdcardUsefulSize > 52428800L ? "保留" : "清除");
                        txtImgCacheHint.setTextColor(0xFF373737);
                        txtImgCacheHint.setText(tmp);
                        break;

                }
            }
        };
        initTitlebar();
        layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
        /*创建购物车统计条*/
        if (vecShoppingcartBean != null && vecShoppingcartBean.size() > 0) {
            createStatisticTitle();
            View view = getLayoutInflater().inflate(R.layout.listview_detail, null);
            listGoods = (ListView) view.findViewById(R.id.lvDetail);
            listGoods.setOnItemClickListener(this);
            listGoods.setDividerHeight(0);
            adapter = new ShoppingcartAdapter(this, handler, vecShoppingcartBean);
            listGoods.setCacheColorHint(Color.TRANSPARENT);
            listGoods.setAdapter(adapter);

            btnSettle = (Button) view.findViewById(R.id.myButton);
            btnSettle.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
                    R.drawable.btn_normal));
            btnSettle.setOnClickListener(this);
            layoutBody.addView(view);
            doStatistic();
        } else {
            // An empty cart with a detail_json extra means this screen was opened after placing an
            // order, so the order summary replaces the empty view.
            if (jsonStr == null) {
                showShoppingcartEmpty();
            } else {
                showOrderDetail(jsonStr, totalPay);
            }
        }
        // urlMap is taken last, so it is null while onCreate runs and is only used later by
        // onItemClick and inflateByJson.
        urlMap = application.getUrlMap();
    }

    /*下单成功之后显示的内容*/
    private void showOrderDetail(String jsonStr, String total) {
        // The body is cleared before parsing, so a JSONException leaves it empty because the
        // summary view is added only after all fields are read.
        layoutBody.removeAllViews();
        try {
            JSONObject obj = new JSONObject(jsonStr);
            // Expects an object under "results" whose "orderid" string is shown; total is the
            // payment extra passed in unchanged.
            JSONObject objJ2 = obj.getJSONObject("results");

            View view = getLayoutInflater().inflate(R.layout.shoppingcart_ordersuccessed, null);
            txtOrderId = (TextView) view.findViewById(R.id.txtOrderId);
            txtOrderId.setText(getString(R.string.orderIdTxt, objJ2.getString("orderid"), 1));
            txtPay = (TextView) view.findViewById(R.id.txtPay);
            txtPay.setText(getString(R.string.reachPay, total, 1));

            layoutBody.addView(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initTitlebar() {
        txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
        txtTitleView.setText(R.string.shoppingcart);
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

    private void showShoppingcartEmpty() {
        // Called both at start-up and when the last item is removed, so any existing totals bar
        // and list are cleared first.
        layoutBody.removeAllViews();
        /*add empty info*/
        ImageView imgEmpty = new ImageView(this);
        imgEmpty.setScaleType(ScaleType.CENTER);
        imgEmpty.setImageResource(R.drawable.shoppingcart_empty);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = 15;

        btnGo2Look = new Button(this);
        btnGo2Look.setText(R.string.go2see);
        btnGo2Look.setOnClickListener(this);
        btnGo2Look.setTextColor(0xFFFFFFFF);
        btnGo2Look.setTextSize(18f);
        btnGo2Look.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected));

        // Button width comes from Tools.getTreasureListHeight(), with the button centred under the
        // image.
        LinearLayout.LayoutParams layParams = new LayoutParams(Tools.getTreasureListHeight(), LayoutParams.WRAP_CONTENT);
        layParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layParams.topMargin = 15;

        layoutBody.addView(imgEmpty, params);
        layoutBody.addView(btnGo2Look, layParams);
    }

    private void createStatisticTitle() {

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        View viewStatistic = inflater.inflate(R.layout.shoppingcart_statistic_title, null);
        txtAllAmount = (TextView) viewStatistic.findViewById(R.id.statisticAllAmount);
        // allAmount and allFees are still 0 here; doStatistic fills in the real totals right after
        // the list is attached.
        txtAllAmount.setText(getString(R.string.goodsAmountValue, String.valueOf(allAmount), 1));
        txtAllFees = (TextView) viewStatistic.findViewById(R.id.statisticAllFees);
        txtAllFees.setText(Tools.formatePrice(allFees));

        layoutBody.addView(viewStatistic, layParams);
    }

    private void upgradeShoppingcartBean(ShoppingcartBean bean) {
        // Opens a writable database for this single update and closes it at once, matching how the
        // cart is read.
        dbHelper.openWritableDatabase();
        dbHelper.upgradeShoppingcartBean(bean);
        dbHelper.close();
    }

    private void deleteShoppingcartBean(ShoppingcartBean bean) {
        dbHelper.openWritableDatabase();
        dbHelper.deleteShoppingcartBean(bean);
        dbHelper.close();
    }

    @Override
    public void onClick(View v) {
        // The four tab buttons other than the cart start their screen with CLEAR_TOP and finish
        // this one; tapping the cart tab itself only suppresses the transition.
        if (v == btnHome) {
            Intent intent = new Intent(ActShoppingcart.this, ActHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnSearch) {
            Intent intent = new Intent(ActShoppingcart.this, ActSearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnTreasure) {
            Intent intent = new Intent(ActShoppingcart.this, ActTreasure.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnShoppingcart) {
            overridePendingTransition(0, 0);
        } else if (v == btnMore) {
            Intent intent = new Intent(ActShoppingcart.this, ActMore.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnSettle) {
            // A guest's cart is stored as a SettleBean with need2Settle set and the user is sent
            // to ActHome tagged with this screen as parent; a logged-in user goes straight to
            // ActShoppingcartSettle with the bean carrying their userID.
            if (!application.isLogin()) {
                SettleBean bean = SettleBean.initByShoppingcartBeans(vecShoppingcartBean);
                application.setSettleBean(bean);
                application.setNeed2Settle(true);

                Intent intent = new Intent(ActShoppingcart.this, ActHome.class);
                intent.putExtra("parent", Const.BODY_SHOPPINGCART);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                SettleBean bean = SettleBean.initByShoppingcartBeans(application.getAccountBean().userID,
                        vecShoppingcartBean);
                application.setSettleBean(bean);

                Intent intent = new Intent(ActShoppingcart.this, ActShoppingcartSettle.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } else if (v == btnGo2Look) {
            Intent intent = new Intent(ActShoppingcart.this, ActTreasure.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (v == btnClear) {
            // Clearing runs on its own thread and the dialog closes at once without waiting for it
            // to finish.
            clearImageThread = new ClearImageThread();
            clearImageThread.start();
            dlgImgCache.dismiss();
        } else if (v == btnClearCancel) {
            if (thread != null) {
                thread.stopRunning();
            }
            allFileAmount = 0;
            allFileSize = 0;
            dlgImgCache.dismiss();
        } else if (v instanceof TextView) {
            ShoppingcartBean bean = (ShoppingcartBean) v.getTag();
            if (bean != null) {
                DialogShoppingcartEdit dlg = new DialogShoppingcartEdit(this, R.style.AizhiguDialogStyle);
                // The dialog gets this activity's handler so its changes return as refresh or
                // delete messages.
                dlg.setShoppingcartBean$Handler(bean, handler);
                dlg.show();
            } else {
                Tools.showToast(this, getString(R.string.cannotEditThisGoods));
            }
        }
    }

    /*查看商品详情-注意没有清空 layoutBody*/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /*重写listview的 onItemClick,使得跳转至  ActTreasureDetail  */
        dlgLoading = Tools.showDialogLoading(dlgLoading, this);

        // good_id is stored in a field because the later image and comment requests in
        // inflateByJson reuse it.
        good_id = String.valueOf(vecShoppingcartBean.get(position).product_id);
        goodsIconUrlSelected = vecShoppingcartBean.get(position).goodsIconUrl;
        urlMap.put("bid", getString(R.string.bid));
        urlMap.put("goodsid", good_id);
        String url = Tools.getUrl(Tools.getAppend("goodsinfo.json"), urlMap);
        // Starts the chain detail, then images, then comments, each step launched from
        // inflateByJson when the previous reply arrives.
        startURLDataThread(url, Const.ACT$SHOPPINGCART_LOAD_DETAIL);
    }

    @Override
    public void inflateByJson(int type, String jsonStr, int what) {
        // View work is not done here; every outcome is sent to the handler as a message.
        if (type == TYPE_OK) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                String result = obj.getString("code");
                switch (what) {
                    /*根据商品的id查询商品的详细信息*/
                    case Const.ACT$SHOPPINGCART_LOAD_DETAIL:
                        // Only code "1" continues the chain; any other code ends it, hides the
                        // loading dialog and shows the server's results.message text.
                        if ("1".equals(result)) { //success
                            detailJson = jsonStr;
                            // a new goods: no gallery or comments of the one before
                            galleryJson = null;
                            commentJson = null;
                            /*go to get image paths*/
                            urlMap.put("bid", getString(R.string.bid));
                            urlMap.put("goodsid", good_id);
                            String url = Tools.getUrl(Tools.getAppend("goodsimage.json"), urlMap);
                            startURLDataThread(url, Const.ACT$HOME_DETAIL_GALLERY);
                        } else {
                            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
                            Message msg = new Message();
                            msg.what = Const.ACT$HOME_INFLATE_FAILD;
                            msg.obj = obj.getJSONObject("results").getString("message");
                            handler.sendMessage(msg);
                        }
                        break;

                    /*根据商品的id查询商品的预览图*/
                    case Const.ACT$HOME_DETAIL_GALLERY:
                        // A failed image lookup doesn't stop the chain; galleryJson simply stays
                        // null.
                        if ("1".equals(result)) {
                            galleryJson = jsonStr;
                        }
                        /*go to get comments*/
                        urlMap.put("bid", getString(R.string.bid));
                        urlMap.put("goodsid", good_id);
                        String url = Tools.getUrl(Tools.getAppend("goodscomment.json"), urlMap);
                        startURLDataThread(url, Const.ACT$TREASURE_GOODS_DETAIL_COMMENT);
                        break;
                    /*根据商品id查询用户对商品的评论信息*/
                    case Const.ACT$TREASURE_GOODS_DETAIL_COMMENT:
                        // The comment reply ends the chain, so the loading dialog is hidden and
                        // the detail screen opened whether or not comments were found.
                        handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
                        if ("1".equals(result)) {
                            commentJson = jsonStr;
                        }
                        /*show comment in treasure detail activity*/
                        handler.sendEmptyMessage(Const.ACT$SHOPPINGCART_LOAD_DETAIL);
                        break;
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON or lacks "code" is reported the same way as a
                // server error.
                e.printStackTrace();
                handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
                handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
            }
        } else if (type == TYPE_NETWORK_ERROR) {
            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
            handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
        } else if (type == TYPE_SERVER_ERROR) {
            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
            handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
        }

    }

    /*屏蔽back键*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { // double press 2 exit
            long now = System.currentTimeMillis();
            // Exits only when two presses fall within 1000 ms, e.g. press at 5000 shows the toast,
            // press at 5600 exits, while a press at 6500 would just toast again.
            if (now < lastBackTime + 1000) {
                finish();
                application.doAppExit();
                application.exitApp();
                application.setExit(true);
            } else {
                Toast.makeText(ActShoppingcart.this, R.string.exitPressAgain, Toast.LENGTH_SHORT).show();
            }
            // Updated on every press, so a slow second press restarts the window instead of
            // exiting.
            lastBackTime = now;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void startURLDataThread(String url, int what) {
        dlgLoading = Tools.showDialogLoading(dlgLoading, this);
        // A still-loading earlier request is marked to break, so only the newest request's thread
        // stays unmarked.
        if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
            currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
        }
        currentURLThread = new URLDataThread(this, this, url, what);
        currentURLThread.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing the loading dialog while a request is still loading marks that request to
        // break.
        if (dialog == dlgLoading && dlgLoading != null && currentURLThread != null
                && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
            currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCache:
                sdcardUsefulSize = Tools.getSdcardUsefulSize();
                // A return of -1 means no usable storage, so the cache dialog is not opened.
                if (sdcardUsefulSize != -1) {
                    checkImageCache();
                } else {
                    Tools.showToast(this, getString(R.string.imageCacheSDCardHint));
                }
                break;
            case R.id.menuExit:
                application.exitApp();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkImageCache() {
        // Counters are reset before the new scan so the dialog never starts with figures from an
        // earlier scan.
        allFileAmount = 0;
        allFileSize = 0;
        dlgImgCache = new Dialog(this, R.style.AizhiguDialogStyle);
        dlgImgCache.setContentView(R.layout.dialog_body_custom);
        dlgImgCache.setTitle(R.string.imageCacheDetail);
        txtImgCacheDetail = (TextView) dlgImgCache.findViewById(R.id.dialogBodyText);
        txtImgCacheDetail.setTextSize(20f);

        /*动态添加 txtImgCacheHint*/
        ViewGroup viewGroup = (ViewGroup) txtImgCacheDetail.getParent();
        txtImgCacheHint = new TextView(this);
        txtImgCacheHint.setVisibility(View.GONE);
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Inserted at index 1 of the detail text's parent and kept hidden until the scan-end
        // message fills it.
        viewGroup.addView(txtImgCacheHint, 1, layParams);

        btnClear = (Button) dlgImgCache.findViewById(R.id.dialogBtnOK);
        btnClear.setOnClickListener(this);
        btnClear.setText(R.string.imageCacheClear);
        // Stays disabled until the scan-end message reports files to clear.
        btnClear.setEnabled(false);
        btnClear.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected));
        btnClearCancel = (Button) dlgImgCache.findViewById(R.id.dialogBtnCancel);
        btnClearCancel.setText(R.string.cancel);
        btnClearCancel.setOnClickListener(this);
        btnClearCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected,
                R.drawable.btn_selected));

        dlgImgCache.show();
        // Started after the dialog is shown, because its progress messages write into the dialog's
        // text views.
        thread = new ScanImageCacheThread(handler);
        thread.start();
    }
}
