/*
 * Runs the "more" tab: onCreate fills layoutBody with an account list and six info rows, and swaps
 * in a detail page when an info row is tapped. Row taps go through listProcessing, which opens
 * another activity, asks for login, or starts a URLDataThread for the order list. The URL thread
 * reports through inflateByJson. The image-cache scan thread posts to handler. Both end as handler
 * messages, so views and dialogs change in handleMessage. The options menu opens an image-cache
 * dialog that the scan and clear threads feed, and the bottom radio bar swaps this activity for
 * the other tabs.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import eltario.houmate.util.ClearImageThread;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ScanImageCacheThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;

/**
 * Acts as the JsonInflater that startURLDataThread hands to each URLDataThread. It is also the
 * dismiss callback in onDismiss and the one click listener for the bottom bar and both image-cache
 * dialog buttons.
 */
public class ActMore extends Activity implements OnDismissListener, JsonInflater, OnClickListener {

    /**
     * Scan thread from the latest checkImageCache call, kept so the cancel button can stop it. It
     * is null until the cache menu item is first used.
     */
    private ScanImageCacheThread thread;

    private SoftApplication application;

    /**
     * Loading dialog for the order request. It is passed back into Tools.showDialogLoading on each
     * show and hidden by the DISMISS_LOADING_DIALOG message.
     */
    protected ProgressDialog dialogLoading;

    /**
     * Login prompt built by myShowDialog. Each call replaces it, and its buttons dismiss whatever
     * this field holds when clicked.
     */
    private Dialog dialog;

    /**
     * Image-cache dialog rebuilt by every checkImageCache call. The clear and cancel branches of
     * onClick dismiss it.
     */
    private Dialog dlgImgCache;
    private Handler handler;

    /**
     * Root of both inflated row lists. showList puts it back into layoutBody after a detail page.
     */
    private View listView;
    /**
     * Detail page inflated once in onCreate and reused. showDetail only swaps its two texts.
     */
    private ScrollView contentView;

    private TextView txtTitleView;
    private TextView txtDetailTitle;
    private TextView txtDetail;
    private TextView txtImgCacheDetail;
    private TextView txtImgCacheHint;

    private LinearLayout layoutBody;
    /**
     * Ten row views. Indices 0–3 are account rows and 4–9 are info rows, and each index is also
     * the number the row passes to listProcessing.
     */
    private View[] listViews;
    private LinearLayout layAccount;
    private LinearLayout layMore;

    // 底部的Button
    private RadioButton btnHome;
    private RadioButton btnSearch;
    private RadioButton btnTreasure;
    private RadioButton btnShoppingcart;
    private RadioButton btnMore;

    // 所有文件的数量
    private int allFileAmount;
    // 所有文件的大小
    private long allFileSize;

    private URLDataThread currentURLThread;
    private Button btnClear;
    private Button btnClearCancel;

    // 清除图片缓存的线程
    private ClearImageThread clearImageThread;

    /**
     * Free space from Tools.getSdcardUsefulSize, read when the cache menu item is chosen and later
     * used by the REFERSH_END message to word the hint. A value of -1 stops the menu action with a
     * toast.
     */
    private long sdcardUsefulSize;

    /**
     * Labels and icons pair up by index, so both arrays must keep four entries in the same order
     * for the account row loop.
     */
    public static final int[] itemsAccount = {R.string.accountMyOrder, R.string.accountMyFavorite, R.string.accountAddressManage, R.string.accountPasswordModify };
    public static final int[] iconsAccount = {R.drawable.account_my_order, R.drawable.account_favorite, R.drawable.account_address_manage, R.drawable.account_password_modify };

    /**
     * Six entries each, read at index i - 4 by the info row loop and by showDetail.
     */
    public static final int[] iconsMore = {R.drawable.more_guide, R.drawable.more_payment, R.drawable.more_delivery, R.drawable.more_service, R.drawable.more_help, R.drawable.more_support, };
    public static final int[] itemsMore = {R.string.moreFirst, R.string.moreSecond, R.string.moreThird, R.string.moreFourth, R.string.moreFiveth, R.string.moreSupport, };

    /**
     * Parameter map taken from the application for the order request. The bid, userid and from
     * keys are written into it before the URL is built.
     */
    private HashMap<String, String> urlMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (SoftApplication) getApplication();
        setContentView(R.layout.l_act_body);
        // Views must exist before the radio button is checked, because btnMore is only assigned
        // inside initBottomBar.
        initViews$Handler();
        btnMore.setChecked(true);

        application.addActivity(this);
    }

    // 初始化界面，包括底部导航栏
    private void initViews$Handler() {
        // Built inside onCreate, so it is bound to the main thread's looper. Messages from the URL
        // callback and the scan thread are handled there, where views may be changed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Const.DISMISS_LOADING_DIALOG:// 取消加载数据的Dialog
                        Tools.hideDialogLoading(dialogLoading);
                        break;
                    // 没有网络
                    case Const.NETWORK_NOUSEFUL:
                        Tools.showToast(ActMore.this, getString(R.string.noUserfulNetworkHint));
                        break;
                    // 服务器连接失败
                    case Const.NETWORK_SERVERERROR:
                        Tools.showToast(ActMore.this, getString(R.string.serverConnectionError));
                        break;
                    case Const.ACT$ACCOUNT_MY_ORDER:
                        Intent intent = new Intent(ActMore.this, ActMoreOrder.class);
                        // msg.obj is the raw JSON string that inflateByJson posts when code is
                        // "1". The order screen receives it whole as detail_json.
                        intent.putExtra("detail_json", msg.obj.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        break;
                    // 没有订单
                    case Const.ACT$ACCOUNT_MY_ORDER_FAIL:
                        // Opens the same screen without the detail_json extra when the server's
                        // code is not "1".
                        intent = new Intent(ActMore.this, ActMoreOrder.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        break;
                    case Const.ACT$HELPABOUT_REFERSH_DETAIL:
                        // Progress update from the scan: only the summary text changes, and the
                        // clear button stays disabled.
                        allFileAmount = msg.arg1;
                        // arg1 carries the file count and obj the total size. String.valueOf
                        // followed by Long.valueOf accepts obj as a number or as digit text;
                        // anything else throws NumberFormatException.
                        allFileSize = Long.valueOf(String.valueOf(msg.obj));
                        txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
                        break;
                    case Const.ACT$HELPABOUT_REFERSH_END:
                        allFileAmount = msg.arg1;
                        allFileSize = Long.valueOf(String.valueOf(msg.obj));
                        // Clear is enabled only when the finished scan found at least one file and
                        // a nonzero total. An empty result leaves it disabled as checkImageCache
                        // set it.
                        if (allFileAmount > 0 && allFileSize > 0) {
                            btnClear.setEnabled(true);
                        }
                        txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));

                        // The hint view was inserted hidden by checkImageCache and shows only once
                        // the scan ends.
                        txtImgCacheHint.setVisibility(View.VISIBLE);

                        // 可用空间大于50MB时建议保留缓存
                        String tmp = getString(R.string.imageCacheHint, Tools.formatPhysicalSpace2Text(sdcardUsefulSize), sdcardUsefulSize > 52428800L ? "保留" : "清除");
                        txtImgCacheHint.setTextColor(0xff373737);
                        txtImgCacheHint.setText(tmp);
                        break;
                    default:
                        break;
                }
            }
        };

        txtTitleView = (TextView) findViewById(R.id.titlebarTitle);
        txtTitleView.setText(R.string.more);

        layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
        initBottomBar();

        // Inflated without a parent, so showList and showDetail can add and remove it from
        // layoutBody repeatedly.
        listView = getLayoutInflater().inflate(R.layout.l_act_more, null);
        listViews = new View[10];
        layAccount = (LinearLayout) listView.findViewById(R.id.layAccount);
        for (int i = 0; i < 4; i++) {
            // Per-iteration copy of i for the listener, so each row reports its own index rather
            // than the loop's final value.
            int num = i;
            listViews[i] = getLayoutInflater().inflate(R.layout.list_item_treasure, null);
            listViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listProcessing(num);
                }
            });

            LinearLayout layout = (LinearLayout) listViews[i].findViewById(R.id.layout);
            layout.setBackgroundDrawable(null);

            ImageView tmpImageView = (ImageView) listViews[i].findViewById(R.id.listItemIcon);
            tmpImageView.setImageResource(iconsAccount[i]);

            TextView tmpTextView = (TextView) listViews[i].findViewById(R.id.listItemTxt);
            tmpTextView.setText(getString(itemsAccount[i]));

            layAccount.addView(listViews[i]);
            // Separators follow only the first three rows. Four rows plus three 2-pixel lines give
            // seven children.
            if (i < 3) {
                View line = new View(this);
                line.setBackgroundColor(0xffffe5b8);
                layAccount.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
            }
        }
        // The exit row exists only if the user was logged in when the screen was created. Logging
        // in later does not add it on this instance.
        if (application.isLogin()) {

            View line = new View(this);
            line.setBackgroundColor(0xffffe5b8);
            layAccount.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
            View view = getLayoutInflater().inflate(R.layout.list_item_treasure, null);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A local dialog, separate from the dialog field used by myShowDialog.
                    final Dialog dialog = new Dialog(ActMore.this, R.style.AizhiguDialogStyle);
                    dialog.setTitle("确定退出吗");
                    View view = getLayoutInflater().inflate(R.layout.l_act_yes_no_message_dialog, null);
                    TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
                    txtContent.setText(R.string.exitConfirm);
                    Button btnOk = (Button) view.findViewById(R.id.btnOk);
                    btnOk.setBackgroundDrawable(Tools.newSelector(ActMore.this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
                    btnOk.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The account is cleared first, then the dialog closes and the exit
                            // row is removed.
                            application.clearAccount();
                            dialog.dismiss();
                            dialog.cancel();
                            System.out.println(layAccount.getChildCount());
                            // 移除退出账号项及其上方的分隔线
                            layAccount.removeViewAt(7);
                            layAccount.removeViewAt(7);

                        }
                    });
                    Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                    btnCancel.setBackgroundDrawable(Tools.newSelector(ActMore.this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
                    btnCancel.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(view);
                    dialog.show();
                }
            });

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            layout.setBackgroundDrawable(null);

            ImageView tmpImageView = (ImageView) view.findViewById(R.id.listItemIcon);
            tmpImageView.setImageResource(R.drawable.more_exit);

            TextView tmpTextView = (TextView) view.findViewById(R.id.listItemTxt);
            tmpTextView.setText(getString(R.string.exitAccount));

            layAccount.addView(view);
        }

        layMore = (LinearLayout) listView.findViewById(R.id.layMore);
        // Fills listViews slots 4–9, continuing from the account rows, so listProcessing can tell
        // the groups apart by num > 3.
        for (int i = 4; i < 10; i++) {
            int num = i;
            listViews[i] = getLayoutInflater().inflate(R.layout.list_item_treasure, null);
            listViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listProcessing(num);
                }
            });

            LinearLayout layout = (LinearLayout) listViews[i].findViewById(R.id.layout);
            layout.setBackgroundDrawable(null);

            ImageView tmpImageView = (ImageView) listViews[i].findViewById(R.id.listItemIcon);
            tmpImageView.setImageResource(iconsMore[i - 4]);

            TextView tmpTextView = (TextView) listViews[i].findViewById(R.id.listItemTxt);
            tmpTextView.setText(getString(itemsMore[i - 4]));

            layMore.addView(listViews[i]);

            // i > 3 is always true in this loop. i < 9 leaves out a line after the last row, so
            // six rows get five separators.
            if (i > 3 && i < 9) {
                View line = new View(this);
                line.setBackgroundColor(0xffffe5b8);
                layMore.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
            }
        }

        layoutBody.addView(listView);

        // Inflated now, but only added to layoutBody by showDetail.
        contentView = (ScrollView) getLayoutInflater().inflate(R.layout.more_detail, null);
        txtDetailTitle = (TextView) contentView.findViewById(R.id.moreDetailTitle);
        txtDetail = (TextView) contentView.findViewById(R.id.moreDetailContent);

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

    // 处理列表项点击
    private void listProcessing(int num) {
        // num is the listViews index: 0 orders, 1 favorites, 2 addresses, 3 password, and 4–9 info
        // pages shown in place.
        if (num == 0) {
            if (application.isLogin()) {
                dialogLoading = Tools.showDialogLoading(dialogLoading, ActMore.this);
                urlMap = application.getUrlMap();
                urlMap.put("bid", getString(R.string.bid));
                urlMap.put("userid", String.valueOf(application.getAccountBean().userID));
                urlMap.put("from", "3");
                // Builds the myorder.json request from the shared map, with bid, the logged-in
                // userid and a from value of 3.
                String url = Tools.getUrl(Tools.getAppend("myorder.json"), urlMap);

                startURLDataThread(url, Const.ACT$ACCOUNT_MY_ORDER);
            } else {
                // Not logged in: the prompt's OK button forwards ORDER_FROM_MORE to ActHome as the
                // parent extra.
                myShowDialog(R.string.needLoginToGetOrder, Const.ORDER_FROM_MORE);
            }
        } else if (num == 1) {
            // Favorites and addresses open without a login check here.
            Intent intent = new Intent(ActMore.this, ActMoreCollection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (num == 2) {
            Intent intent = new Intent(ActMore.this, ActMoreAddress.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (num == 3) {
            if (application.isLogin()) {
                // 跳转到密码修改页面
                Intent intent = new Intent(ActMore.this, ActMorePasswordModify.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } else {
                myShowDialog(R.string.needLoginToModifyPassword, Const.MODIFY_FROM_MORE);
            }

        } else if (num > 3) {
            showDetail(num);
        }
    }

    /**
     * Shows a yes/no prompt with text strId. Confirming opens ActHome with type as the int extra
     * parent; cancelling only closes it.
     */
    private void myShowDialog(int strId, final int type) {
        dialog = new Dialog(this, R.style.AizhiguDialogStyle);
        dialog.setTitle(R.string.hint);
        View view = getLayoutInflater().inflate(R.layout.l_act_yes_no_message_dialog, null);
        TextView txtContent = (TextView) view.findViewById(R.id.txtContent);
        txtContent.setText(getString(strId));
        Button btnOk = (Button) view.findViewById(R.id.btnOk);
        LayoutParams params = (LayoutParams) btnOk.getLayoutParams();
        params.width = Tools.getTwoWordsWidth();
        btnOk.setLayoutParams(params);
        btnOk.setBackgroundDrawable(Tools.newSelector(ActMore.this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActMore.this, ActHome.class);
                intent.putExtra("parent", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);

                dialog.dismiss();
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // Reuses the OK button's params object, so both buttons get the same two-word width.
        btnCancel.setLayoutParams(params);
        btnCancel.setBackgroundDrawable(Tools.newSelector(ActMore.this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_normal));
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
        // Set as soon as the prompt shows, whichever button is pressed afterwards.
        application.setNeed2Settle(true);
    }

    /**
     * True while the row lists are shown and false on a detail page. onKeyDown uses it to choose
     * between exiting and returning to the list.
     */
    private boolean isTop = true;
    /**
     * Time in ms of the previous back press on the list; 0 means no press yet.
     */
    private long lastBackTime = 0;

    // 展示主页面
    private void showList() {
        isTop = true;
        layoutBody.removeAllViews();
        layoutBody.addView(listView);
    }

    // 展示详情页面
    private void showDetail(int position) {
        isTop = false;
        layoutBody.removeAllViews();
        int titleDetailID = -1;
        int detailID = -1;
        // Maps row indices 4–9 to 0–5. listProcessing only calls this with num 4–9, so one branch
        // always matches and the -1 IDs are never passed to setText.
        position -= 4;
        if (position == 0) {
            titleDetailID = itemsMore[0];
            detailID = R.string.moreFirstDetail;
        } else if (position == 1) {
            titleDetailID = itemsMore[1];
            detailID = R.string.moreSecondDetail;
        } else if (position == 2) {
            titleDetailID = itemsMore[2];
            detailID = R.string.moreThirdDetail;
        } else if (position == 3) {
            titleDetailID = itemsMore[3];
            detailID = R.string.moreFourthDetail;
        } else if (position == 4) {
            titleDetailID = itemsMore[4];
            detailID = R.string.moreFivethDetail;
        } else if (position == 5) {
            // itemsMore[5] is also moreSupport, so this matches the other branches.
            titleDetailID = R.string.moreSupport;
            detailID = R.string.moreSupportDetail;
        }
        txtDetailTitle.setText(titleDetailID);
        txtDetail.setText(detailID);

        layoutBody.addView(contentView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the default finish never runs. On a detail page it
        // returns to the list; on the list it takes two quick presses.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTop) {
                long now = System.currentTimeMillis();
                // Presses less than 1000 ms apart exit. A press at 5000 shows the toast and stores
                // 5000. A press at 5600 is below 6000 and exits; one at 6200 would toast again.
                if (now < (lastBackTime + 1000L)) {
                    finish();
                    application.doAppExit();
                    application.exitApp();
                    application.setExit(true);
                } else {
                    Toast.makeText(this, R.string.exitPressAgain, Toast.LENGTH_SHORT).show();
                }
                // Stored on every press, so each slow press resets the window for the next one.
                lastBackTime = now;
            } else {
                showList();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 根据URL和消息int值开启URLDataThread
    private void startURLDataThread(String url, int what) {
        dialogLoading = Tools.showDialogLoading(dialogLoading, ActMore.this);

        // The older thread is flagged TYPE_BREAK before its reference is overwritten, because
        // afterwards it can no longer be reached from here.
        if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
            currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
        }
        // The thread gets this activity as its JsonInflater, so the result returns through
        // inflateByJson with the same what value.
        currentURLThread = new URLDataThread(this, ActMore.this, url, what);
        currentURLThread.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reacts only to the loading dialog. Dismissing it while the order request is still
        // loading flags that thread TYPE_BREAK, just as a new request does.
        if (dialog == dialogLoading && dialogLoading != null) {
            if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
                currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
            }
        }
    }

    @Override
    // 根据线程得到的Json格式的字符串加载数据
    public void inflateByJson(int type, String jsonStr, int what) {
        // No views are touched here; each outcome is posted to handler. DISMISS_LOADING_DIALOG is
        // sent first, so the dialog hides before the toast or the next screen.
        if (type == TYPE_OK) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // A missing code key, or text that is not a JSON object, throws JSONException and
                // is reported as a server error.
                String resultCode = jsonObj.getString("code");
                // Only the order request is handled; for any other what value nothing is posted.
                if (what == Const.ACT$ACCOUNT_MY_ORDER) {
                    // 取消加载数据的dialogLoading
                    handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);

                    // Code "1" forwards the whole JSON string; any other code opens the order
                    // screen without data.
                    if ("1".equals(resultCode)) {
                        Message msg = new Message();
                        msg.what = what;
                        msg.obj = jsonStr;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(Const.ACT$ACCOUNT_MY_ORDER_FAIL);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
                handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
            }
        } else if (type == TYPE_NETWORK_ERROR) {
            // 取消加载数据的dialogLoading
            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
            handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
        } else if (type == TYPE_SERVER_ERROR) {
            // 取消加载数据的dialogLoading
            handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
            handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab button replaces this screen. setFlags sets CLEAR_TOP and addFlags adds
        // NO_ANIMATION to it. finish removes this activity, and overridePendingTransition(0, 0)
        // suppresses the transition.
        if (v == btnHome) {
            Intent intent = new Intent(ActMore.this, ActHome.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnSearch) {
            Intent intent = new Intent(ActMore.this, ActSearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnTreasure) {
            Intent intent = new Intent(ActMore.this, ActTreasure.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnShoppingcart) {
            Intent intent = new Intent(ActMore.this, ActShoppingcart.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (v == btnMore) {
            // 当前页面，无需跳转
        } else if (v == btnClear) {
            // Clearing runs on its own thread, and the dialog closes at once without waiting for
            // it.
            clearImageThread = new ClearImageThread();
            clearImageThread.start();
            dlgImgCache.dismiss();
        } else if (v == btnClearCancel) {
            // thread is null if no scan was started. The counters reset so no stale totals carry
            // over.
            if (thread != null) {
                thread.stopRunning();
            }
            allFileAmount = 0;
            allFileSize = 0;
            dlgImgCache.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCache:
                sdcardUsefulSize = Tools.getSdcardUsefulSize();
                // A result of -1 skips the scan dialog and shows the SD-card hint instead.
                if (sdcardUsefulSize != -1) {
                    checkImageCache();
                } else {
                    Tools.showToast(this, getString(R.string.imageCacheSDCardHint));
                }
                break;
            case R.id.menuExit:
                // Exit from the menu only calls exitApp; unlike a double back press, it calls
                // neither finish nor doAppExit.
                application.exitApp();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // 扫描图片缓存
    private void checkImageCache() {
        // Counters start at zero for each scan, and the handler overwrites them from the thread's
        // messages.
        allFileAmount = 0;
        allFileSize = 0;

        dlgImgCache = new Dialog(this, R.style.AizhiguDialogStyle);
        dlgImgCache.setContentView(R.layout.dialog_body_custom);
        dlgImgCache.setTitle(R.string.imageCacheDetail);

        txtImgCacheDetail = (TextView) dlgImgCache.findViewById(R.id.dialogBodyText);
        txtImgCacheDetail.setTextSize(20);

        // The hint TextView is inserted right after the detail text, at index 1 of its parent, and
        // stays hidden until REFERSH_END fills it.
        ViewGroup viewGroup = (ViewGroup) txtImgCacheDetail.getParent();
        txtImgCacheHint = new TextView(this);
        txtImgCacheHint.setVisibility(View.GONE);

        LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        viewGroup.addView(txtImgCacheHint, 1, layParams);

        btnClear = (Button) dlgImgCache.findViewById(R.id.dialogBtnOK);
        btnClear.setOnClickListener(this);
        btnClear.setText(R.string.imageCacheClear);
        // Disabled until the REFERSH_END message reports files to clear.
        btnClear.setEnabled(false);
        btnClear.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));

        btnClearCancel = (Button) dlgImgCache.findViewById(R.id.dialogBtnCancel);
        btnClearCancel.setText(R.string.cancel);
        btnClearCancel.setOnClickListener(this);
        btnClearCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));

        dlgImgCache.show();

        // The handler's REFERSH_DETAIL and REFERSH_END cases write txtImgCacheDetail,
        // txtImgCacheHint and btnClear, so all of them are created before the scan thread starts.
        thread = new ScanImageCacheThread(handler);
        thread.start();
    }
}
