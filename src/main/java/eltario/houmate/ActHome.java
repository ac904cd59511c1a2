/*
 * Drives a shop client's home screen: it loads home.json into a goods gallery and swaps one body
 * layout between that gallery, a login form and a registration form. Every network call runs
 * through URLDataThread, which calls back inflateByJson with a result type, the raw JSON and the
 * what code the request started with. inflateByJson parses the reply, fills shared fields and
 * posts Const codes to the handler, and the handler's switch makes all view changes, toasts and
 * activity starts. Requests chain: a successful registration issues login.json at once, and a
 * successful login either continues to the screen named by the parent extra or returns to the
 * gallery. On launch it asks once for a desktop shortcut or else checks for an upgrade, and its
 * menu scans and clears the image cache on worker threads.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import eltario.houmate.adapter.GoodsListAdapter;
import eltario.houmate.bean.GoodsBean;
import eltario.houmate.db.AccountBean;
import eltario.houmate.ui.DialogFastRegisterMessage;
import eltario.houmate.util.ClearImageThread;
import eltario.houmate.util.Const;
import eltario.houmate.util.JsonInflater;
import eltario.houmate.util.ObfuseTableBase64;
import eltario.houmate.util.OtherThread;
import eltario.houmate.util.ScanImageCacheThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLDataThread;
import eltario.houmate.util.URLImageManager;

/**
 * Serves as its own callback for network replies (JsonInflater), gallery taps, dialog dismissal
 * and every button, so each of those entry points tells its source apart by comparing against the
 * view and dialog fields below.
 */
public class ActHome extends Activity implements JsonInflater, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener, View.OnClickListener {
	
	private RadioButton btnHome;
	private RadioButton btnSearch;
	private RadioButton btnTreasure;
	private RadioButton btnShoppingcart;
	private RadioButton btnMore;
	
	private TextView txtView;
	private LinearLayout layoutBody;
	
	// launch 1: home.json
	private Gallery gallery;
	/**
	 * Spinner shown in the body while home.json loads; ACT$HOME_DISMISS_LOADING_CIRCLE stops and
	 * hides it before the gallery replaces the body.
	 */
	private ImageView imgCircle;
	private TextView txtLogin;
	private GoodsListAdapter listAdapter;
	/**
	 * Request parameters, taken from application.getUrlMap() before most requests and filled with
	 * keys such as bid, username and pwd; the register-then-login path in inflateByJson adds its
	 * login keys to this same map without fetching it again.
	 */
	private HashMap<String, String> urlMap;
	private AnimationDrawable animDrawable;
	
	/**
	 * Goods from the last successful home.json, in reply order; the gallery adapter is built on
	 * this vector and onItemClick indexes it, so a tapped position maps straight to its bean.
	 */
	private Vector<GoodsBean> goodsBeans;
	/**
	 * Length of the results array, set just before goodsBeans is filled.
	 */
	private int size;
	
	/**
	 * True while the gallery is the body content; only in this state does the back key exit the
	 * app.
	 */
	private boolean isGallery;
	
	// register
	private AccountBean account;
	
	// login 1
	private EditText ext1Username;
	private EditText ext1Password;
	private CheckBox cbx1AutoLogin;
	private CheckBox cbx1ShowPassword;
	private Button btn1Login;
	private Button btn1Register;
	
	// register 2
	private EditText ext2PhoneNum;
	private Button btn2FastRegister;
	
	private EditText ext2Username;
	private EditText ext2Password;
	private EditText ext2PasswordConfirm;
	private CheckBox cbx2ShowPw;
	private Button btn2Register;
	
	private String userName;
	private String password;
	private String passwordConfirm;
	/**
	 * Set when a registration path issues the login, so the login reply stores the account with
	 * autoLogin forced to 1 whatever the checkbox shows; cleared by that reply and by a login from
	 * the form.
	 */
	private boolean loginByRegister;
	
	private String phoneNum;
	/**
	 * Set once a fast registration succeeds; returnBack then fetches the order list without
	 * showing the loading dialog.
	 */
	private boolean loginByFastRegister;
	
	/**
	 * Value of the parent extra, -1 for a plain launch; any other value opens the login form first
	 * and decides where returnBack and the back key lead.
	 */
	private int jumpParent = -1;
	
	// shortcut
	public static final String SHORTCUT = "shortcut";
	/**
	 * Values stored under SHORTCUT in the log preferences: noask is the default when nothing is
	 * saved and makes the launch ask, while agree or refuse stops the question for good.
	 */
	public static final String SHORTCUT_NOASK = "noask";
	public static final String SHORTCUT_AGREE = "agree";
	public static final String SHORTCUT_REFUSE = "refuse";
	private SharedPreferences pre;
	private Dialog dialogShortcut;
	private Button btnAddShortcut;
	private Button btnCancelShortcut;
	
	// upgrade
	private Dialog dlgUpgrade;
	private Button btnUpgrade;
	private Button btnCancel;
	/**
	 * Download address from the last upgrade reply whose version beat the installed one;
	 * btnUpgrade opens it with ACTION_VIEW.
	 */
	private String upgradeUrl;
	
	// image cache
	private Dialog dlgImgCache;
	private ScanImageCacheThread thread;
	private TextView txtImgCacheDetail, txtImgCacheHint;
	private Button btnClear, btnClearCancel;
	/**
	 * File count and total size reported by the scan thread through handler messages; Clear is
	 * enabled only when both end above zero.
	 */
	private int allFileAmount;
	/**
	 * sdcardUsefulSize is read when the cache menu item is chosen and compared with
	 * Tools.CRITICAL_SIZE to choose the hint's keep or clear word.
	 */
	private long allFileSize, sdcardUsefulSize;
	private ClearImageThread clearImageThread;
	
	private SoftApplication application;
	private URLImageManager urlImgMag;
	
	/**
	 * Latest request started by startURLDataThread, kept so a newer request or the loading
	 * dialog's dismissal can flag it with TYPE_BREAK; the home.json and upgrade threads are
	 * started directly and never stored here.
	 */
	private URLDataThread currentURLThread;
	private ProgressDialog dlgLoading;
	
	private Animation shake;
	private Handler handler;
	/**
	 * Time in milliseconds of the previous back press on the gallery, used for the double-press
	 * exit.
	 */
	private long lastBackTime = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_body);
		
		// The preferences must be open before createDesktopShortcut reads the saved SHORTCUT
		// answer from them.
		pre = this.getSharedPreferences("log", MODE_PRIVATE);
		
		application = (SoftApplication)getApplication();
		urlImgMag = application.getURLImageManager();
		
		loginByRegister = false;
		// -1 when the starting intent carries no parent extra, which selects the gallery branch in
		// initViews$Handler.
		jumpParent = getIntent().getIntExtra("parent", -1);
		
		createDesktopShortcut();
		initViews$Handler();
		// Marks Home as the current tab; onClick does nothing for a tap on it.
		btnHome.setChecked(true);
		
		application.addActivity(this);
		
	}
	
	/**
	 * Builds the handler that applies every network result on the main thread where onCreate runs,
	 * wires the title and bottom bar and stretches the body; then either starts the home.json
	 * request behind a spinner or, when a parent was given, shows the login form.
	 */
	private void initViews$Handler() {
		
		account = application.getAccountBean();
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case Const.REFRESH_NETWORK_IMG:
						ImageView imgView = (ImageView)msg.obj;
						String tagStr = String.valueOf(imgView.getTag());
						// String.valueOf turns a missing tag into the text null, which is four
						// characters long, so the length check skips untagged views as well as
						// very short tags.
						if (tagStr != null && tagStr.length() > 4) {
							Drawable drawable = urlImgMag.isUrlLoaded(tagStr, true);
							imgView.setImageDrawable(drawable);
						} break;
					case Const.DISMISS_LOADING_DIALOG:
						Tools.hideDialogLoading(dlgLoading);
						break;
					case Const.APP_CHECK_UPGRADE:
						showUpgradeDialog();
						break;
					// Posted by inflateByJson only after goodsBeans holds every parsed item.
					case Const.ACT$HOME_INFLATE:
						// home.json
						inflateGallery();
						break;
					case Const.ACT$HOME_DISMISS_LOADING_CIRCLE:
						animDrawable.stop();
						imgCircle.setVisibility(View.GONE);
						break;
					case Const.ACT$HOME_INFLATE_FAILD:
						Tools.showToast(ActHome.this, msg.obj.toString());
						break;
					// Failure of a goods-detail request; this literal code is the one set in
					// inflateByJson's ACT$TREASUREITEM_THIRD_DATA branch, not a Const.
					case 306:
						Tools.showToast(ActHome.this, msg.obj.toString());
						break;
					// Hands the whole detail reply to the list screen as text, with home as its
					// parent.
					case Const.ACT$TREASUREITEM_THIRD_DATA:
						Intent thirdIntent = new Intent(ActHome.this, ActTreasureList.class);
						thirdIntent.putExtra("detail_json", msg.obj.toString());
						thirdIntent.putExtra("parent", "home");
						thirdIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(thirdIntent);
						overridePendingTransition(0, 0);
						break;
					// A successful login: when the application reports a pending settle step,
					// returnBack continues to the screen named by jumpParent; otherwise the
					// gallery is rebuilt so its greeting shows the account name.
					case Const.ACT$ACCOUNT_LOGIN:
						// login
						if (application.getNeed2Settle()) {
							returnBack(jumpParent);
						} else {
							inflateGallery();
						} break;
					case Const.ACT$ACCOUNT_MY_ORDER:
						// more.order()
						Intent orderIntent = new Intent(ActHome.this, ActMoreOrder.class);
						// obj is null when the order reply's code was not 1, and the order screen
						// is then opened without detail_json.
						if (msg.obj != null) {
							orderIntent.putExtra("detail_json", msg.obj.toString());
						}
						orderIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(orderIntent);
						overridePendingTransition(0, 0);
						break;
					case Const.ACT$ACCOUNT_REGISTER_FAIL:
						Tools.showToast(ActHome.this, msg.obj.toString());
						break;
					case Const.ACT$ACCOUNT_REGISTER_FAST:
						// obj carries the phone number; the dialog also receives the password
						// field, which here holds the generated password, and this handler.
						new DialogFastRegisterMessage(ActHome.this, 
								R.style.AizhiguDialogStyle, handler, msg.obj.toString(), password).show();
						break;
					case Const.ACT$ACCOUNT_PASSWORD_MODIFY:
						Intent intent = new Intent(ActHome.this, ActMorePasswordModify.class);
						// After a fast registration the password field holds the generated
						// password, which is passed on as fastpassword.
						intent.putExtra("fastpassword", password);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						overridePendingTransition(0, 0);
						break;
					case Const.ACT$ACCOUNT_REGISTER_SUCCESS:
						// 注册成功
						Tools.showToast(ActHome.this, "\t注册成功！\n祝您购物愉快！！");
						break;
					case Const.NETWORK_NOUSEFUL:
						Tools.showToast(ActHome.this, getString(R.string.noUserfulNetworkHint));
						break;
					case Const.NETWORK_SERVERERROR:
						Tools.showToast(ActHome.this, getString(R.string.serverConnectionError));
						break;
					case Const.ACT$HELPABOUT_REFERSH_DETAIL:
						// Progress from ScanImageCacheThread: arg1 is the file count and obj the
						// total size, parsed back from its text form.
						allFileAmount = msg.arg1;
						allFileSize = Long.valueOf(String.valueOf(msg.obj));
						txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
						break;
					case Const.ACT$HELPABOUT_REFERSH_END:
						allFileAmount = msg.arg1;
						allFileSize = Long.valueOf(String.valueOf(msg.obj));
						// Clear stays disabled when either total is zero, for example 0 files or 0
						// bytes, so an empty cache cannot be cleared.
						if (allFileAmount > 0 && allFileSize > 0) {
							btnClear.setEnabled(true);
						}
						
						txtImgCacheDetail.setText(Tools.getImageCacheSummary(allFileAmount, allFileSize));
						txtImgCacheHint.setVisibility(View.VISIBLE);
						// The hint shows the free space and picks 保留 (keep) when it exceeds
						// Tools.CRITICAL_SIZE, else 清除 (clear).
						String tmp = getString(R.string.imageCacheHint, 
								Tools.formatPhysicalSpace2Text(sdcardUsefulSize), 
								(sdcardUsefulSize > Tools.CRITICAL_SIZE ? "保留" : "清除"));
						txtImgCacheHint.setTextColor(0xff373737);
						txtImgCacheHint.setText(tmp);
						break;
					case Const.ACT$ACCOUNT_LOGIN_FAILD:
						Tools.showToast(ActHome.this, msg.obj.toString());
						break;
				}
			}
		};
		
		txtView = (TextView)findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.yuexiangHome);
		
		initBottomBar();
		
		layoutBody = (LinearLayout)findViewById(R.id.layoutBody);
		// The cast requires the body's parent to use LinearLayout params; the body then fills its
		// parent and centres its content.
		LayoutParams layParams = (LayoutParams)layoutBody.getLayoutParams();
		layParams.gravity = Gravity.CENTER;
		layParams.width = LayoutParams.FILL_PARENT;
		layParams.height = LayoutParams.FILL_PARENT;
		layoutBody.setLayoutParams(layParams);
		
		// Plain launch: request home.json and show an animated spinner in the body until the reply
		// arrives.
		if (jumpParent == -1) {
			isGallery = true;
			urlMap = application.getUrlMap();
			// bid comes from string resources and is added to every request this class builds.
			urlMap.put("bid", getString(R.string.bid));
			String url = Tools.getUrl(Tools.getAppend("home.json"), urlMap);
			new URLDataThread(this, this, url, Const.ACT$HOME_INFLATE).start();
			
			imgCircle = new ImageView(this);
			imgCircle.setImageResource(R.anim.loading);
			animDrawable = (AnimationDrawable)imgCircle.getDrawable();
			LayoutParams layParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			layParams1.gravity = Gravity.CENTER;
			imgCircle.setLayoutParams(layParams1);
			layoutBody.addView(imgCircle, layParams1);
			
			// OtherThread is posted to run on this handler after 20 ms, given the spinner's
			// AnimationDrawable.
			handler.postDelayed(new OtherThread(animDrawable), 20);
		} else {
			inflateLogin();
		}
		
	}
	
	/**
	 * All five tabs share onClick, where every tab but Home starts its activity with CLEAR_TOP and
	 * finishes this one.
	 */
	private void initBottomBar() {
		
		btnHome = (RadioButton)findViewById(R.id.btnA);
		btnHome.setOnClickListener(this);
		btnSearch = (RadioButton)findViewById(R.id.btnB);
		btnSearch.setOnClickListener(this);
		btnTreasure = (RadioButton)findViewById(R.id.btnC);
		btnTreasure.setOnClickListener(this);
		btnShoppingcart = (RadioButton)findViewById(R.id.btnD);
		btnShoppingcart.setOnClickListener(this);
		btnMore = (RadioButton)findViewById(R.id.btnE);
		btnMore.setOnClickListener(this);
		
	}
	
	/**
	 * Routes after a login the application marks as needing a settle step, by the parent code: the
	 * shopping cart settles with the new user id, treasure detail just closes, the order list
	 * refetches myorder.json, password change opens its screen, and any other value falls back to
	 * the gallery.
	 */
	private void returnBack(int type) {
		
		if (type == Const.BODY_SHOPPINGCART) {
			// The pending settle bean takes the userID the login reply just stored, so this only
			// works after setAccountBean has run.
			application.complementUserIDofSettleBean(application.getAccountBean().userID);
			Intent intent = new Intent(ActHome.this, ActShoppingcartSettle.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else if (type == Const.ACT$TREASURE_DETAIL) {
			finish();
			overridePendingTransition(0, 0);
		} else if (type == Const.ORDER_FROM_MORE) {
			// After a fast registration the loading dialog stays hidden for this fetch.
			if (!loginByFastRegister) {
				System.out.println("dialog show");
				dlgLoading = Tools.showDialogLoading(dlgLoading, null);
			}
			urlMap = application.getUrlMap();
			urlMap.put("bid", getString(R.string.bid));
			urlMap.put("userid", String.valueOf(application.getAccountBean().userID));
			urlMap.put("from", "3");
			String url = Tools.getUrl(Tools.getAppend("myorder.json"), urlMap);
			startURLDataThread(url, Const.ACT$ACCOUNT_MY_ORDER);
		} else if (type == Const.MODIFY_FROM_MORE) {
			Intent intent = new Intent(ActHome.this, ActMorePasswordModify.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else {
			inflateGallery();
		}
		
	}
	
	/**
	 * Receives every URLDataThread reply: type says whether the call succeeded, and what is the
	 * code the request started with, which picks the parsing branch. Each TYPE_OK reply needs a
	 * code key; 1 means success and any other value sends results.message to a failure toast.
	 * Views are never touched here, each outcome becomes a handler message, and any exception,
	 * such as a missing key, ends as the server-error toast.
	 */
	public void inflateByJson(int type, String jsonStr, int what) {
		
		try {
			if (type == TYPE_OK) {
				// 解析JSON数据；
				JSONObject obj = new JSONObject(jsonStr);
				String result = obj.getString("code");
				if (what == Const.ACT$HOME_INFLATE) {
					// home.json
					handler.sendEmptyMessage(Const.ACT$HOME_DISMISS_LOADING_CIRCLE);
					if ("1".equals(result)) {
						JSONArray jsonArr = obj.getJSONArray("results");
						size = jsonArr.length();
						goodsBeans = new Vector<GoodsBean>();
						for (int i = 0; i < size; ++i) {
							JSONObject obj1 = jsonArr.getJSONObject(i);
							GoodsBean bean = new GoodsBean();
							String goodsUrl = obj1.getString("url");
							bean.url = goodsUrl;
							// The goods id is the text after specialid= in the item url: for a url
							// ending specialid=42, indexOf finds the marker, +10 skips its ten
							// characters and parseInt gives 42; anything but digits after the
							// marker makes parseInt throw and the whole list is dropped in the
							// catch.
							bean.goods_id = Integer.parseInt(goodsUrl.substring(goodsUrl.indexOf("specialid=") + 10));
							bean.imgPath = obj1.getString("image");
							bean.name = obj1.getString("name");
							bean.price = obj1.getDouble("price");
							goodsBeans.add(bean);
						} handler.sendEmptyMessage(Const.ACT$HOME_INFLATE);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$HOME_INFLATE_FAILD;
						JSONObject obj1 = obj.getJSONObject("results");
						msg.obj = obj1.getString("message");
						handler.sendMessage(msg);
					}
				} else if (what == Const.ACT$ACCOUNT_LOGIN) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					if ("1".equals(result)) {
						AccountBean bean = new AccountBean();
						bean.name = userName;
						bean.password = password;
						// autoLogin follows the checkbox for a login from the form.
						bean.autoLogin = cbx1AutoLogin.isChecked() ? 1 : 0;
						if (loginByRegister) {
							bean.autoLogin = 1;
							loginByRegister = false;
						}
						
						JSONObject obj2 = obj.getJSONObject("results");
						bean.userID = obj2.getLong("userid");
						application.setAccountBean(bean);
						// Re-posts the login code so the handler runs the settle-or-gallery step.
						handler.sendEmptyMessage(what);
					} else {
						Message msg = new Message();
						msg.what = Const.ACT$ACCOUNT_LOGIN_FAILD;
						JSONObject obj2 = obj.getJSONObject("results");
						msg.obj = obj2.getString("message");
						handler.sendMessage(msg);
					}
				} else if (what == Const.ACT$ACCOUNT_REGISTER) {
					// A successful registration stores no account; it logs in with the same name
					// and password marked auto, and that login reply stores it.
					if ("1".equals(result)) {
						handler.sendEmptyMessage(Const.ACT$ACCOUNT_REGISTER_SUCCESS);
						loginByRegister = true;
						// 走登录流程 1
						urlMap.put("bid", getString(R.string.bid));
						urlMap.put("username", userName);
						urlMap.put("cid", application.getChannel());
						urlMap.put("pwd", password);
						urlMap.put("from", "3");
						urlMap.put("auto", "true");
						String url = Tools.getUrl(Tools.getAppend("login.json"), urlMap);
						startURLDataThread(url, Const.ACT$ACCOUNT_LOGIN);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$ACCOUNT_REGISTER_FAIL;
						JSONObject obj2 = obj.getJSONObject("results");
						msg.obj = obj2.getString("message");
						handler.sendMessage(msg);
					}
				} else if (what == Const.ACT$ACCOUNT_REGISTER_FAST) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					// Fast registration stores the account straight from the register reply's
					// userid and shows the number and password dialog. It then fires login.json
					// with what -1, which no branch here matches, so only a network or server
					// failure of that call shows up. ACT$ACCOUNT_LOGIN is posted at once instead
					// of waiting for that reply.
					if ("1".equals(result)) {
						loginByFastRegister = true;
						AccountBean bean = new AccountBean();
						bean.name = userName;
						bean.password = password;
						bean.autoLogin = 1;
						
						JSONObject obj3 = obj.getJSONObject("results");
						bean.userID = obj3.getLong("userid");
						application.setAccountBean(bean);
						
						loginByRegister = true;
						Message msg = new Message();
						msg.obj = phoneNum;
						msg.what = what;
						handler.sendMessage(msg);
						
						// 走登录流程 2
						urlMap.put("bid", getString(R.string.bid));
						urlMap.put("username", userName);
						urlMap.put("cid", application.getChannel());
						urlMap.put("pwd", password);
						urlMap.put("from", "3");
						urlMap.put("auto", "true");
						String url = Tools.getUrl(Tools.getAppend("login.json"), urlMap);
						startURLDataThread(url, -1);
						
						handler.sendEmptyMessage(Const.ACT$ACCOUNT_LOGIN);
					} else {
						handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
						Message msg = new Message();
						msg.what = Const.ACT$ACCOUNT_REGISTER_FAIL;
						JSONObject obj3 = obj.getJSONObject("results");
						msg.obj = obj3.getString("message");
						handler.sendMessage(msg);
					}
				} else if (what == Const.ACT$ACCOUNT_MY_ORDER) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					Message msg = new Message();
					msg.what = what;
					// A code other than 1 still opens the order screen, just without detail data.
					if ("1".equals(result)) {
						msg.obj = jsonStr;
					} else {
						msg.obj = null;
					}
					handler.sendMessage(msg);
				} else if (what == Const.ACT$TREASUREITEM_THIRD_DATA) {
					handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
					if (result.equals("1")) {
						Message msg = new Message();
						msg.what = what;
						msg.obj = jsonStr;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 306;
						JSONObject obj4 = obj.getJSONObject("results");
						msg.obj = obj4.getString("message");
						handler.sendMessage(msg);
					}
				} else if (what == Const.APP_CHECK_UPGRADE && jsonStr != null) {
					JSONObject obj1 = new JSONObject(jsonStr);
					if (obj1.isNull("version") || obj1.isNull("downurl")) {
						return;
					}
					
					int version = obj1.getInt("version");
					String url = obj1.getString("downurl");
					if (version > application.getVersionCode()) {
						upgradeUrl = url;
						handler.sendEmptyMessage(what);
					}
				}
			} else if (type == TYPE_NETWORK_ERROR) {
				// Both error types also close any loading dialog before their toast.
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_NOUSEFUL);
			} else if (type == TYPE_SERVER_ERROR) {
				// 服务器故障
				handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
				handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
			handler.sendEmptyMessage(Const.NETWORK_SERVERERROR);
		}
		
	}
	
	/**
	 * The tapped position indexes goodsBeans directly, since the gallery's adapter was built from
	 * that same vector; the detail reply comes back under ACT$TREASUREITEM_THIRD_DATA.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		dlgLoading = Tools.showDialogLoading(dlgLoading, this);
		
		String url = goodsBeans.elementAt(position).url;
		startURLDataThread(url, Const.ACT$TREASUREITEM_THIRD_DATA);
		
	}
	
	/**
	 * Back is always consumed here, and its effect depends on what the body shows and on
	 * jumpParent; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isGallery) {
				long currTime = System.currentTimeMillis();
				// Exit needs two presses within one second: a press at 5000 ms only shows the
				// hint, and one at 5600 ms is below 6000 and exits. lastBackTime is updated on
				// every press, so a slow press starts a new window.
				if (currTime < lastBackTime + 1000) {
					ActHome.this.finish();
					application.doAppExit();
					application.exitApp();
					
					// With the exit flag set, showUpgradeDialog ignores an upgrade reply that
					// arrives afterwards.
					application.setExit(true);
				} else {
					Toast.makeText(this, R.string.exitPressAgain, Toast.LENGTH_SHORT).show();
				} lastBackTime = currTime;
			} else if (jumpParent == -1) {
				// isTop is true on the login form and false on the registration form, so back
				// steps from register to login to gallery.
				if (isTop) {
					inflateGallery();
				} else {
					inflateLogin();
				}
			} else if (jumpParent == Const.BODY_SHOPPINGCART) {
				ActHome.this.finish();
				overridePendingTransition(0, 0);
			} else if (jumpParent == Const.MODIFY_FROM_MORE || jumpParent == Const.ORDER_FROM_MORE) {
				// These parents are returned to by starting ActMore, without finishing this
				// activity.
				Intent intent = new Intent(ActHome.this, ActMore.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else if (jumpParent == Const.ACT$TREASURE_DETAIL) {
				ActHome.this.finish();
				overridePendingTransition(0, 0);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		} return result;
		
	}
	
	/**
	 * Tracks one request at a time: a previous thread still loading is flagged TYPE_BREAK, and the
	 * field then points to the new thread.
	 */
	private void startURLDataThread(String url, int what) {
		
		if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
		}
		currentURLThread = new URLDataThread(this, this, url, what);
		currentURLThread.start();
		
	}
	
	/**
	 * Only the loading dialog's dismissal counts: once it is no longer showing, a request still
	 * loading is flagged TYPE_BREAK, as a newer request would do.
	 */
	public void onDismiss(DialogInterface dialog) {
		
		if (dialog == dlgLoading) {
			if (dlgLoading != null && !dlgLoading.isShowing()) {
				if (currentURLThread != null && currentURLThread.getSmoothly() == URLDataThread.TYPE_LOADING) {
					currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds the home body from goodsBeans on each call, so a return from login shows the
	 * greeting with the account name without fetching home.json again.
	 */
	private void inflateGallery() {
		
		isGallery = true;
		layoutBody.removeAllViews();
		isTop = true;
		
		txtView = (TextView)findViewById(R.id.titlebarTitle);
		txtView.setText(R.string.yuexiangHome);
		
		View view = getLayoutInflater().inflate(R.layout.r_lay_home, null);
		
		gallery = (Gallery)view.findViewById(R.id.goods_gallery);
		listAdapter = new GoodsListAdapter(this, handler, goodsBeans, GoodsListAdapter.TYPE_HOME);
		gallery.setAdapter(listAdapter);
		gallery.setOnItemClickListener(this);
		
		txtLogin = (TextView)view.findViewById(R.id.txtHome);
		// When logged in, tapping the greeting opens ActMore; otherwise it opens the login form
		// (see onClick).
		if (application.isLogin()) {
			account = application.getAccountBean();
			txtLogin.setText(getString(R.string.homeTextLogin, account.name, 1));
		} else {
			txtLogin.setText(getString(R.string.homeTextDef));
		} txtLogin.setOnClickListener(this);
		
		layoutBody.addView(view);
		
	}
	
	/**
	 * Replaces the body with the login form. Auto-login starts checked, and the show-password box
	 * switches the field between visible and masked text input.
	 */
	private void inflateLogin() {
		
		layoutBody.removeAllViews();
		isGallery = false;
		isTop = true;
		
		txtView.setText(getString(R.string.actionAizhiguAccount, getString(R.string.login), 1));
		
		View view = getLayoutInflater().inflate(R.layout.account_state_logout, null);
		
		btn1Login = (Button)view.findViewById(R.id.actAccountBtnLogin);
		btn1Login.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btn1Login.setOnClickListener(this);
		btn1Register = (Button)view.findViewById(R.id.actAccountBtnRegister);
		btn1Register.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btn1Register.setOnClickListener(this);
		
		ext1Username = (EditText)view.findViewById(R.id.actAccountExtUsername);
		ext1Password = (EditText)view.findViewById(R.id.actAccountExtPassword);
		
		cbx1AutoLogin = (CheckBox)view.findViewById(R.id.actAccountCbxAutologin);
		cbx1AutoLogin.setChecked(true);
		cbx1ShowPassword = (CheckBox)view.findViewById(R.id.actAccountCbxShowPassword1);
		cbx1ShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && buttonView == cbx1ShowPassword) {
					ext1Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ext1Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		layoutBody.addView(view);
		
	}
	
	/**
	 * True on the gallery and login form, false on the registration form; the back key reads it
	 * when the activity had no parent.
	 */
	private boolean isTop;
	
	/**
	 * Replaces the body with the registration form: a phone-number quick register plus a full name
	 * and password form. Both buttons share one LayoutParams object sized by
	 * Tools.getFourWordsWidth, so they come out the same width.
	 */
	private void inflateRegister() {
		
		layoutBody.removeAllViews();
		isTop = false;
		
		txtView.setText(getString(R.string.actionAizhiguAccount, getString(R.string.register), 1));
		
		View view = getLayoutInflater().inflate(R.layout.account_state_register, null);
		
		ext2PhoneNum = (EditText)view.findViewById(R.id.actAccountExtPhoneNum);
		
		btn2FastRegister = (Button)view.findViewById(R.id.actAccountBtnOkFast);
		ViewGroup.LayoutParams params = btn2FastRegister.getLayoutParams();
		params.width = Tools.getFourWordsWidth();
		btn2FastRegister.setLayoutParams(params);
		btn2FastRegister.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btn2FastRegister.setOnClickListener(this);
		
		btn2Register = (Button)view.findViewById(R.id.actAccountBtnRegister);
		btn2Register.setLayoutParams(params);
		btn2Register.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btn2Register.setOnClickListener(this);
		
		ext2Username = (EditText)view.findViewById(R.id.actAccountExtUsername);
		ext2Password = (EditText)view.findViewById(R.id.actAccountExtPassword);
		ext2PasswordConfirm = (EditText)view.findViewById(R.id.actAccountExtPasswordConfirm);
		
		cbx2ShowPw = (CheckBox)view.findViewById(R.id.actAccountExtShowPassword);
		cbx2ShowPw.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && buttonView == cbx2ShowPw) {
					ext2Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					ext2PasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ext2Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					ext2PasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		
		layoutBody.addView(view);
		
	}
	
	public void onClick(View v) {
		
		if (v == btnHome) {
			// already on the home page
		} else if (v == btnSearch) {
			Intent intent = new Intent(this, ActSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnTreasure) {
			Intent intent = new Intent(this, ActTreasure.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnShoppingcart) {
			Intent intent = new Intent(this, ActShoppingcart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if (v == btnMore) {
			Intent intent = new Intent(this, ActMore.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			
			finish();
			overridePendingTransition(0, 0);
		} else if (v == txtLogin) {
			if (application.isLogin()) {
				Intent intent = new Intent(this, ActMore.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else {
				inflateLogin();
			}
		} else if (v == btn1Login) {
			userName = ext1Username.getText().toString();
			password = ext1Password.getText().toString();
			// Name and password must each be 1 to 16 characters: a 17-character name gets the
			// wrongUserName toast and a shake, and no request is sent.
			if (userName.equals("") || userName.length() > 16) {
				Tools.showToast(this, getString(R.string.wrongUserName));
				ext1Username.startAnimation(shake);
			} else if (password.equals("") || password.length() > 16) {
				Tools.showToast(this, getString(R.string.wrongPassword));
				ext1Password.startAnimation(shake);
			} else {
				dlgLoading = Tools.showDialogLoading(dlgLoading, this);
				
				Tools.hideKeyboard(this);
				
				// 走登录流程 3: a login of the form's own, whatever a registration's login left in the flag
				loginByRegister = false;
				urlMap = application.getUrlMap();
				urlMap.put("bid", getString(R.string.bid));
				urlMap.put("username", userName);
				urlMap.put("cid", application.getChannel());
				urlMap.put("pwd", password);
				urlMap.put("from", "3");
				// A login from the form sends auto=false; the registration paths send true.
				urlMap.put("auto", "false");
				String url = Tools.getUrl(Tools.getAppend("login.json"), urlMap);
				startURLDataThread(url, Const.ACT$ACCOUNT_LOGIN);
			}
		} else if (v == btn1Register) {
			inflateRegister();
		} else if (v == btn2FastRegister) {
			phoneNum = ext2PhoneNum.getText().toString();
			// A quick registration uses the phone number as the user name.
			userName = phoneNum;
			if (phoneNum.equals("") || !Tools.checkPhone(phoneNum)) {
				Tools.showToast(this, getString(R.string.phoneNumHint) + "!");
				ext2PhoneNum.startAnimation(shake);
			} else {
				// a random six-digit password; the dialog shows it and OK opens the password change
				password = String.valueOf(100000 + new SecureRandom().nextInt(900000));
				Tools.hideKeyboard(this);
				
				// 走注册流程
				dlgLoading = Tools.showDialogLoading(dlgLoading, this);
				urlMap = application.getUrlMap();
				urlMap.put("bid", getString(R.string.bid));
				urlMap.put("imei", application.getIMEI());
				// cert is the IMEI's bytes passed through ObfuseTableBase64.encode and turned back
				// into a String.
				urlMap.put("cert", new String(ObfuseTableBase64.encode(application.getIMEI().getBytes())));
				urlMap.put("username", userName);
				urlMap.put("pwd", password);
				// qrpwd repeats the generated password, since the quick form has no confirm field.
				urlMap.put("qrpwd", password);
				urlMap.put("cid", application.getChannel());
				urlMap.put("from", "3");
				String url = Tools.getUrl(Tools.getAppend("register.json"), urlMap);
				startURLDataThread(url, Const.ACT$ACCOUNT_REGISTER_FAST);
			}
		} else if (v == btn2Register) {
			userName = ext2Username.getText().toString();
			password = ext2Password.getText().toString();
			passwordConfirm = ext2PasswordConfirm.getText().toString();
			if (userName.equals("") || userName.length() > 16) {
				Tools.showToast(this, getString(R.string.wrongUserName));
				ext2Username.startAnimation(shake);
			} else if (password.equals("") || password.length() > 16) {
				Tools.showToast(this, getString(R.string.wrongPassword));
				ext2Password.startAnimation(shake);
			} else if (passwordConfirm.equals("") || passwordConfirm.length() > 16) {
				Tools.showToast(this, getString(R.string.wrongConfirmPassword));
				ext2PasswordConfirm.startAnimation(shake);
			} else if (!passwordConfirm.equals(password)) {
				Tools.showToast(this, getString(R.string.wrongConfirm));
				ext2Password.startAnimation(shake);
				ext2PasswordConfirm.startAnimation(shake);
			} else {
				Tools.hideKeyboard(this);
				
				dlgLoading = Tools.showDialogLoading(dlgLoading, this);
				urlMap = application.getUrlMap();
				urlMap.put("bid", getString(R.string.bid));
				urlMap.put("imei", application.getIMEI());
				urlMap.put("cert", new String(ObfuseTableBase64.encode(application.getIMEI().getBytes())));
				urlMap.put("username", userName);
				urlMap.put("pwd", password);
				// Here qrpwd comes from the confirm field, already checked equal to the password.
				urlMap.put("qrpwd", passwordConfirm);
				urlMap.put("cid", application.getChannel());
				urlMap.put("from", "3");
				String url = Tools.getUrl(Tools.getAppend("register.json"), urlMap);
				startURLDataThread(url, Const.ACT$ACCOUNT_REGISTER);
			}
		} else if (v == btnAddShortcut) {
			dialogShortcut.dismiss();
			// The answer is saved before addShortcut runs, so the question is not asked again even
			// if no launcher activity is found.
			Editor editor = pre.edit();
			editor.putString(SHORTCUT, SHORTCUT_AGREE);
			editor.commit();
			addShortcut(this, this.getPackageName());
		} else if (v == btnCancelShortcut) {
			dialogShortcut.dismiss();
			Editor editor = pre.edit();
			editor.putString(SHORTCUT, SHORTCUT_REFUSE);
			editor.commit();
		} else if (v == btnUpgrade) {
			Uri upgradeUri = Uri.parse(upgradeUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, upgradeUri);
			startActivity(intent);
			if (dlgUpgrade != null) {
				dlgUpgrade.dismiss();
			}
		} else if (v == btnCancel) {
			if (dlgUpgrade != null) {
				dlgUpgrade.dismiss();
			}
		} else if (v == btnClear) {
			// Clearing runs on its own thread, which is given no handler, and the dialog closes at
			// once without waiting for it.
			clearImageThread = new ClearImageThread();
			clearImageThread.start();
			dlgImgCache.dismiss();
		} else if (v == btnClearCancel) {
			if (thread != null) {
				// Cancelling stops a running scan and zeroes the totals it had reported.
				thread.stopRunning();
			}
			allFileAmount = 0;
			allFileSize = 0;
			dlgImgCache.dismiss();
		}
		
	}
	
	/**
	 * Asks once whether to add a desktop shortcut: with no saved answer it shows a dialog whose
	 * buttons are handled in onClick; with any saved answer it checks for an upgrade instead, so
	 * the launch that asks skips that check.
	 */
	private void createDesktopShortcut() {
		
		String status = pre.getString(SHORTCUT, SHORTCUT_NOASK);
		if (SHORTCUT_NOASK.equals(status)) {
			dialogShortcut = new Dialog(this, R.style.AizhiguDialogStyle);
			dialogShortcut.setContentView(R.layout.dialog_body_custom);
			dialogShortcut.setTitle(R.string.hint);
			TextView txtHint = (TextView)dialogShortcut.findViewById(R.id.dialogBodyText);
			txtHint.setTextSize(20);
			txtHint.setText(R.string.askAddShortcut);
			
			btnAddShortcut = (Button)dialogShortcut.findViewById(R.id.dialogBtnOK);
			btnAddShortcut.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
			btnCancelShortcut = (Button)dialogShortcut.findViewById(R.id.dialogBtnCancel);
			btnCancelShortcut.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
			
			btnAddShortcut.setText(R.string.add);
			btnCancelShortcut.setText(R.string.cancel);
			btnAddShortcut.setOnClickListener(this);
			btnCancelShortcut.setOnClickListener(this);
			dialogShortcut.show();
		} else {
			checkUpgrade();
		}
		
	}
	
	/**
	 * Finds the first launcher activity of pkg through PackageManager and broadcasts
	 * INSTALL_SHORTCUT with its label, a main-action intent for it and, when a package context is
	 * available, its icon. Returns false without broadcasting when pkg has no launcher activity,
	 * otherwise true.
	 */
	public boolean addShortcut(Context context, String pkg) {
		
		String title = "unknown";
		String mainAct = null;
		int iconIdentifier = 0;
		
		PackageManager pkgMag = context.getPackageManager();
		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
		List<ResolveInfo> list = pkgMag.queryIntentActivities(queryIntent, PackageManager.GET_ACTIVITIES);
		for (int i = 0; i < list.size(); ++i) {
			ResolveInfo info = list.get(i);
			if (info.activityInfo.packageName.equals(pkg)) {
				title = info.loadLabel(pkgMag).toString();
				mainAct = info.activityInfo.name;
				iconIdentifier = info.activityInfo.applicationInfo.icon;
				break;
			}
		}
		
		if (mainAct == null) {
			return false;
		} else {
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			
			ComponentName comp = new ComponentName(pkg, mainAct);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
			
			Context pkgContext = null;
			
			// The app's own package uses the given context; another package needs
			// createPackageContext, and if that fails the shortcut is still sent, only without an
			// icon.
			if (context.getPackageName().equals(pkg)) {
				pkgContext = context;
			} else {
				try {
					pkgContext = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY 
							| Context.CONTEXT_INCLUDE_CODE);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			if (pkgContext != null) {
				ShortcutIconResource iconRes = ShortcutIconResource.fromContext(pkgContext, iconIdentifier);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			} context.sendBroadcast(shortcut);
		}
		
		return true;
		
	}
	
	/**
	 * Sends the base parameters plus flag 0 to newstatis.json; the reply comes back through
	 * inflateByJson's APP_CHECK_UPGRADE branch, which decides whether to show the upgrade dialog.
	 */
	private void checkUpgrade() {
		
		HashMap<String, String> map = application.getBaseUrlParams();
		
		map.put("flag", "0");
		String url = Tools.getUrl("http://client.api.example/newstatis.json", map);
		new URLDataThread(this, this, url, Const.APP_CHECK_UPGRADE).start();
		
	}
	
	/**
	 * Builds a new dialog each time it is posted, unless the application is marked as exiting; its
	 * buttons are handled in onClick, where confirming opens upgradeUrl.
	 */
	public void showUpgradeDialog() {
		
		if (!application.getExit()) {
			dlgUpgrade = new Dialog(this, R.style.AizhiguDialogStyle);
			dlgUpgrade.setContentView(R.layout.dialog_body_custom);
			dlgUpgrade.setTitle(R.string.hint);
			TextView txtBody = (TextView)dlgUpgrade.findViewById(R.id.dialogBodyText);
			txtBody.setText(R.string.upgradeHint);
			txtBody.setTextSize(20);
			
			btnUpgrade = (Button)dlgUpgrade.findViewById(R.id.dialogBtnOK);
			btnUpgrade.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
			btnCancel = (Button)dlgUpgrade.findViewById(R.id.dialogBtnCancel);
			btnCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
			
			btnUpgrade.setOnClickListener(this);
			btnUpgrade.setText(R.string.ensure);
			btnCancel.setOnClickListener(this);
			btnCancel.setText(R.string.cancel);
			dlgUpgrade.show();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The cache item reads the SD card's free size first, and -1 means no scan, only a toast;
        // the exit item asks the application to close. The default result is returned in every
        // case.
        switch (item.getItemId()) {
        	case R.id.menuCache:
        		sdcardUsefulSize = Tools.getSdcardUsefulSize();
        		if (sdcardUsefulSize != -1) {
        			checkImageCache();
        		} else {
        			Tools.showToast(this, getString(R.string.imageCacheSDCardHint));
        		}
        		break;
        	case R.id.menuExit:
        		application.exitApp();
        		break;
        	default:
        		break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Opens the cache dialog with Clear disabled and starts ScanImageCacheThread, which reports
	 * progress and final totals to the handler. The counters are zeroed first so totals from an
	 * earlier scan cannot enable Clear.
	 */
	private void checkImageCache() {
		
		allFileAmount = 0;
		allFileSize = 0;
		
		dlgImgCache = new Dialog(this, R.style.AizhiguDialogStyle);
		dlgImgCache.setContentView(R.layout.dialog_body_custom);
		dlgImgCache.setTitle(R.string.imageCacheDetail);
		txtImgCacheDetail = (TextView)dlgImgCache.findViewById(R.id.dialogBodyText);
		txtImgCacheDetail.setTextSize(20);
		ViewGroup viewGroup = (ViewGroup)txtImgCacheDetail.getParent();
		txtImgCacheHint = new TextView(this);
		txtImgCacheHint.setVisibility(View.GONE);
		LayoutParams layParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The hint view is inserted at index 1 of the body text's parent and stays hidden until
		// the scan ends.
		viewGroup.addView(txtImgCacheHint, 1, layParams);
		
		btnClear = (Button)dlgImgCache.findViewById(R.id.dialogBtnOK);
		btnClear.setOnClickListener(this);
		btnClear.setText(R.string.imageCacheClear);
		btnClear.setEnabled(false);
		btnClear.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		btnClearCancel = (Button)dlgImgCache.findViewById(R.id.dialogBtnCancel);
		btnClearCancel.setText(R.string.cancel);
		btnClearCancel.setOnClickListener(this);
		btnClearCancel.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, R.drawable.btn_selected, R.drawable.btn_selected));
		
		dlgImgCache.show();
		
		// 开启线程遍历文件
		thread = new ScanImageCacheThread(handler);
		thread.start();
		
	}
	
}
