/*
 * Static helpers shared across the app: building request URLs from parameter maps, state-dependent
 * backgrounds, dialogs and toasts, formatting of times, prices and byte sizes, input checks,
 * storage checks and density-scaled layout sizes. setDensityValue must run once with an Activity
 * before any size getter is used, because the getters only return static fields it fills and
 * otherwise yield 0. getUrl relies on both appendUrlParam overloads, and getImageCacheSummary
 * relies on formatPhysicalSpace2Text. The date and price formatters are single shared static
 * instances.
 */
package eltario.houmate.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltario.houmate.R;

/**网络工具，第三方工具*/
public class Tools {

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, computed in int and widened to long.
	 */
	public static final long CRITICAL_SIZE = 50 * 1024 * 1024;					//50M存储空间上限
	public static final String SERVER_URL = "http://client.api.shop.example/api/";
	public static final String NS_NEWSTAT_URL = "http://client.api.shop.example/newstatis.json";	//新建模式的用户类型统计
	public static final SimpleDateFormat simpleDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The pattern gives a fixed prefix character, at least one integer digit and exactly two
	 * decimals, so 12.5 becomes the prefix followed by "12.50".
	 */
	public static DecimalFormat decFormat = new DecimalFormat("\uffe50.00");
	/**
	 * Display density scale factor set by setDensityValue; every size below is a dp value
	 * multiplied by it and truncated to int.
	 */
	private static double myDensity;
	
	/*********************************/
	private static int homeGalleryHeight;
	private static int goodsDetailGalleryWidth;
	private static int goodsDetailGalleryHeight;
	private static int treasureListHeight;
	
	private static int collectionListImageWidth;
	private static int collectionListImageHeight;
	
	private static int threeWordsWidth;
	private static int fourWordsWidth;
	private static int twoWordsWidth;
	private static int fiveWordsWidth;
	
	private static int searchBackHeight;
	/**********************************/
	
	public static StateListDrawable newSelector(Context context, int idNormal,
			int idPressed, int idFocused) {
		// An id of -1 leaves that state's drawable null. StateListDrawable uses the first entry
		// whose state set matches the view, so a pressed, enabled view matches the first entry and
		// gets the pressed image instead of the later enabled-only entry.
		StateListDrawable bg = new StateListDrawable();
		Drawable normal = idNormal == -1 ? null : context.getResources()
				.getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null : context.getResources()
				.getDrawable(idPressed);
		Drawable focused = idFocused == -1 ? null : context.getResources()
				.getDrawable(idFocused);
		// Important 当两种状态图片差别情况下放在前面，否则多层状态下只能看到默认状态
		bg.addState(
				new int[] { android.R.attr.state_enabled,
						android.R.attr.state_pressed }, pressed);
		bg.addState(
				new int[] { android.R.attr.state_focused,
						android.R.attr.state_enabled }, focused);
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		// An empty state set matches every view, so this fallback has to stay last or it would
		// hide every entry after it.
		bg.addState(new int[] {}, normal);
		return bg;
	}

	public static StateListDrawable newSelector(Context context, int idNormal,
			int idPressed, int idFocused, int idUnable) {
		StateListDrawable bg = new StateListDrawable();
		Drawable normal = idNormal == -1 ? null : context.getResources()
				.getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null : context.getResources()
				.getDrawable(idPressed);
		Drawable focused = idFocused == -1 ? null : context.getResources()
				.getDrawable(idFocused);
		Drawable unablefocused = idUnable == -1 ? null : context.getResources()
				.getDrawable(idUnable);
		
		// Important 当两种状态图片差别情况下放在前面，否则多层状态下只能看到默认状态
		bg.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		bg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		// A negative attribute means "not enabled", so disabled views get the idUnable drawable;
		// enabled-only entries above cannot match a disabled view.
		bg.addState(new int[] { -android.R.attr.state_enabled }, unablefocused);
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	/**
	 * Appends the listed keys first, in this fixed order, removing each from the caller's map,
	 * then appends whatever keys remain in HashMap iteration order. Keys absent from the map are
	 * skipped. Values are appended exactly as given, with no URL encoding.
	 */
	public static String getUrl(String url, HashMap<String, String> map) {
		url = appendUrlParam(url, "cid", map, true);
		url = appendUrlParam(url, "imei", map, true);
		url = appendUrlParam(url, "ua", map, true);
		url = appendUrlParam(url, "area", map, true);
		url = appendUrlParam(url, "pkg", map, true);
		url = appendUrlParam(url, "vCode", map, true);
		url = appendUrlParam(url, "type", map, true);
		url = appendUrlParam(url, "cert", map, true);
		url = appendUrlParam(url, "flag", map, true);
		url = appendUrlParam(url, "auto", map, true);
		url = appendUrlParam(url, "orderid", map, true);
		url = appendUrlParam(url, "price", map, true);
		url = appendUrlParam(url, "methodpayment", map, true);
		url = appendUrlParam(url, "status", map, true);
		url = appendUrlParam(url, "bid", map, true);
		url = appendUrlParam(url, "sortid", map, true);
		url = appendUrlParam(url, "secondid", map, true);
		url = appendUrlParam(url, "goodsid", map, true);
		url = appendUrlParam(url, "keyword", map, true);
		url = appendUrlParam(url, "size", map, true);
		url = appendUrlParam(url, "page", map, true);
		url = appendUrlParam(url, "email", map, true);
		url = appendUrlParam(url, "pwd", map, true);
		url = appendUrlParam(url, "qrpwd", map, true);
		url = appendUrlParam(url, "username", map, true);
		url = appendUrlParam(url, "from", map, true);

		// Only keys outside the fixed list are left at this point, so none is appended twice.
		return  appendUrlParam(url, map);
	}

	/**
	 * 拼接url上参数<参数名，参数值>对
	 * 
	 * @param url
	 * @param key
	 * @param map
	 *            包含参数对
	 * @param needRemove
	 *            拼接完成后remove掉此参数
	 * */
	public static String appendUrlParam(String url, String key,
			HashMap<String, String> map, boolean needRemove) {
		// The separator is '?' until the url contains one, then '&': "list.json" with page=2 gives
		// "list.json?page=2", then size=10 gives "list.json?page=2&size=10". A missing key leaves
		// both url and map unchanged.
		String value = map.get(key);

		if (value != null) {
			String append = "?";
			if (url.contains("?")) {
				append = "&";
			}
			url += (append + key + "=" + value);
			if (needRemove) {
				map.remove(key);
			}
		}
		return url;
	}

	/**
	 * 将map中所有参数拼接
	 * 
	 * @param url
	 * @param map
	 *            包含参数对
	 * */
	public static String appendUrlParam(String url, HashMap<String, String> map) {

		Set<String> set = map.keySet();

		for (String key : set) {
			// needRemove is false here because removing entries while iterating keySet would throw
			// ConcurrentModificationException.
			url = Tools.appendUrlParam(url, key, map, false);
		}
		return url;
	}

	/**
	 * 将相对路径上url，拼接成完整的路径
	 * 
	 * @param url
	 *            ，待拼接的相对路径
	 * */
	public static String getAppend(String url) {
		// Plain concatenation; SERVER_URL already ends with '/', so a relative path starting with
		// '/' would produce a double slash.
		return SERVER_URL + url;
	}

	public static void showDialog(Activity context, String strTitle,
			String strText, int icon) {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(context);
		tDialog.setIcon(icon);
		tDialog.setTitle(strTitle);
		tDialog.setMessage(strText);
		// A null listener means the button only dismisses the dialog.
		tDialog.setPositiveButton(R.string.ensure, null);
		tDialog.show();
	}
	
	/**返回yyyy-MM-dd HH:mm:ss形式时间*/
	public static String formateTime(long time){
		// Epoch milliseconds, formatted in the device's default time zone.
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return Tools.simpleDF.format(calendar.getTime());
	}
	
	/**返回带人民币货币形式的价格 */
	public static String formatePrice(double price){
		return decFormat.format(price);
	}
	
	public static void showToast(Context context,String toast){
		/* 吐出Toast讯息 */
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 给定字符串删除指定的<key/>与<key></key>等字符
	 * */
	public static String cutError(String jsonData,String key){
		// Repeatedly finds the first "<key" and removes either a self-closing tag ending at "/>"
		// or a span through the closing tag written with an escaped slash, as it appears inside
		// JSON text; it stops when neither is found. replace removes every copy of the matched
		// text at once. Example: key "br" on "a<br/>b" finds start 1 and "/>" at 4, removes
		// "<br/>" and returns "ab".
		String jsonStr=jsonData;
		int idxStart,idxEnd1,idxEnd2;
		String keyPre="<"+key;
		String keySuf1="/>";
		String keySuf2="<\\/"+key+">";
		while(true){
			idxStart=jsonStr.indexOf(keyPre);
			idxEnd1=jsonStr.indexOf(keySuf1, keyPre.length()+idxStart);
			idxEnd2=jsonStr.indexOf(keySuf2, keyPre.length()+idxStart);
			
			// The first '>' after the start must be the one in "/>", so an ordinary opening tag is
			// not mistaken for a self-closing one because of a "/>" further on.
			if(idxEnd1!=-1&&idxStart!=-1&&jsonStr.indexOf(">", idxStart)==idxEnd1+1){//单个标签对
				String tmpStrError=jsonStr.substring(idxStart, keySuf1.length()+idxEnd1);
				jsonStr=jsonStr.replace(tmpStrError, "");
				continue;
			}else if(idxEnd2!=-1&&idxStart!=-1&&idxStart<idxEnd2){//成对标签
				String tmpStrError=jsonStr.substring(idxStart, keySuf2.length()+idxEnd2);
				jsonStr=jsonStr.replace(tmpStrError, "");
				continue;
			}else{
				break;
			}
		}
		return jsonStr;
	}
	
	/** 
	 *将存储空间大小由long型数字表示转换为最合适的文字化描述 
	 *
	 *@param size long型byte为单位的存储空间大小
	 *@return 转换后的形式如 52.9MB
	 */
	public static String formatPhysicalSpace2Text(long size) {
		// Picks the largest unit that the size strictly exceeds: 1536 bytes is over 1024, so 1.5
		// is formatted with Const.DECIMAL_FORMAT plus "KB". Exactly 1024 stays in bytes. Zero and
		// negative sizes, such as the -1 from getSdcardUsefulSize, return "0.0B".
		String line="0.0B";
		if(size>1073741824L){
			line=Const.DECIMAL_FORMAT.format(size*1.d/1073741824L) + "GB";
		}else if(size>1048576L){
			line=Const.DECIMAL_FORMAT.format(size*1.d/1048576L) + "MB";
		}else if(size>1024L){
			line=Const.DECIMAL_FORMAT.format(size*1.d/1024L) + "KB";
		}else if(size>0){
			line=Const.DECIMAL_FORMAT.format(size) + "B";
		}
		return line;
	}

	/**
	 * 校验邮箱是否合法
	 *@param email
	 *@return if true：合法， else :not
	 */
	public static boolean checkEmail(String email) {
		Pattern p = Pattern
				.compile("^\\w+([-.]\\w+)*@\\w+([-]\\w+)*\\.(\\w+([-]\\w+)*\\.)*[a-z]{2,3}$");
		Matcher m = p.matcher(email);
		return m.matches();
	}
	
	/**
	 * 校验手机号码
	 *@param phone String
	 *@return boolean
	 */
	public static boolean checkPhone(String phone) {
		// With matches(), the string must be exactly 11 digits beginning 13, 14, 15 or 18:
		// "13812345678" passes and "17012345678" fails.
		Pattern p = Pattern
				.compile("^13\\d{9}|14\\d{9}|15\\d{9}|18\\d{9}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	/**
	 * 显示加载对话框，为空时新建
	 *@param loadingDialog 加载对话框
	 *@param owner 目前activity
	 *@return ProgressDialog
	 */
	public static final ProgressDialog showDialogLoading(
			ProgressDialog loadingDialog, Activity owner) {
		// Reuses a non-null dialog and calls show() only if it is hidden. A new dialog is
		// indeterminate and cancelable, and uses owner as its dismiss listener, so owner must
		// implement DialogInterface.OnDismissListener or the cast throws ClassCastException.
		// Callers must keep the returned reference to reuse it.
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(owner, "", "loading...",
					true, true);
			loadingDialog
					.setOnDismissListener((DialogInterface.OnDismissListener) owner);
		}

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		return loadingDialog;
	}

	/**
	 * 关闭正在显示的加载对话框
	 *@param loadingDialog
	 */
	public static final void hideDialogLoading(ProgressDialog loadingDialog) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * 输入法隐藏
	 *@param owner
	 */
	public static void hideKeyboard(Activity owner) {
		// Acts only when some view in owner has focus, because that view's window token is needed;
		// any exception is printed and swallowed.
		try {
			InputMethodManager imm = (InputMethodManager) owner
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = owner.getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 判断SDCard是否已挂载
     * */
    public static boolean hasSDCard(){
    	boolean result=false;
    	// A read-only mount is a different state, so it returns false.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ){
    		result=true;
    	}
    	return result;
    }
    
    /**
     * Each size is a dp value times density, truncated to int: at density 1.5, homeGalleryHeight
     * is 450 and treasureListHeight is 150.
     */
    public static void setDensityValue(Activity act){
    	DisplayMetrics metric = new DisplayMetrics(); 
		act.getWindowManager().getDefaultDisplay().getMetrics(metric); 
		myDensity= metric.density;  // 屏幕密度
		
		//设置首页头部图片视图的高度
		homeGalleryHeight=(int) (myDensity*300);
		
		//设置商品详情图片视图的宽度和高度
		goodsDetailGalleryWidth=(int) (myDensity*175);
		goodsDetailGalleryHeight=(int) (myDensity*175);
		
		treasureListHeight=(int) (myDensity*100);
		
		threeWordsWidth=(int) (myDensity*100);
		fourWordsWidth=(int) (myDensity*120);
		twoWordsWidth=(int) (myDensity*80);
		collectionListImageWidth=(int) (myDensity*120);
		collectionListImageHeight=(int) (myDensity*120);
		fiveWordsWidth=(int) (myDensity*150);
		searchBackHeight=(int) (myDensity*70);
    }

	public static int getGoodsDetailGalleryWidth() {
		return goodsDetailGalleryWidth;
	}

	public static int getGoodsDetailGalleryHeight() {
		return goodsDetailGalleryHeight;
	}

	public static int getHomeGalleryHeight() {
		return homeGalleryHeight;
	}

	public static int getCollectionListImageWidth() {
		return collectionListImageWidth;
	}

	public static int getCollectionListImageHeight() {
		return collectionListImageHeight;
	}

	public static int getTreasureListHeight() {
		return treasureListHeight;
	}
	
	/**
	 * Order list images share the collection list image size.
	 */
	public static int getOrderListImageWidth(){
		return collectionListImageWidth;
	}
	public static int getOrderListImageHeight(){
		return collectionListImageHeight;
	}
	public static int getTwoWordsWidth(){
		return twoWordsWidth;
	}
	public static int getThreeWordsWidth(){
		return threeWordsWidth;
	}
	public static int getFourWordsWidth(){
		return fourWordsWidth;
	}
	public static int getFiveWordsWidth(){
		return fiveWordsWidth;
	}
	public static int getSearchBackHeight(){
		return searchBackHeight;
	}
	
	/**
	 * 计算Sdcard卡上有用空间大小
	 * */
	public static long getSdcardUsefulSize(){
		// Available blocks times block size, multiplied as longs: 1000 blocks of 4096 bytes gives
		// 4,096,000. Returns -1 when external storage is not mounted.
		long blockSize = 0;
		long size=-1;
		String sdcardState=Environment.getExternalStorageState();
		
		if(sdcardState.equals(Environment.MEDIA_MOUNTED)){
			File sdcardDir=Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());  
		    blockSize = sf.getBlockSize();  
		    long availCount=sf.getAvailableBlocks();
		    size=availCount*blockSize;
		}
		return size;
	}
	
	/**
	 * 将结果转换为string消息返回
	 *@param allFileAmount 文件数量
	 *@param allFileSize 文件占用空间大小（Byte为单位）
	 *@return String
	 */
	public static String getImageCacheSummary(int allFileAmount,long allFileSize){
		// Builds two newline-terminated lines, the file count and the size text, matching the
		// count and byte total that ScanImageCacheThread reports.
		String line="";
		line+="文件数量："+allFileAmount + "\n";
		line+="占用空间："+Tools.formatPhysicalSpace2Text(allFileSize) + "\n";
		return line;
	}
}
