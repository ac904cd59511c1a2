/*
 * Holds app-wide state for the shopping client. onCreate resolves the distribution channel, device
 * identifier and version code, then starts an install statistic request. doAppPreparation must run
 * later: it builds the image manager and loads the stored account, and that account sets the login
 * flag. Account, settlement, search-paging and treasure data are kept here so screens can pass
 * them to each other, and login changes are written to the "account" database. getBaseUrlParams
 * and getUrlMap hand out shared maps that are cleared on every call, so a caller must finish with
 * one map before the next call.
 */
package eltario.houmate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import eltario.houmate.bean.GoodsBean;
import eltario.houmate.bean.SettleBean;
import eltario.houmate.bean.TreasureItemBean;
import eltario.houmate.db.AccountBean;
import eltario.houmate.db.DBHelper;
import eltario.houmate.util.ObfuseTableBase64;
import eltario.houmate.util.OtherThread;
import eltario.houmate.util.Tools;
import eltario.houmate.util.URLImageManager;

public class SoftApplication extends Application {
	public static final String SHAREDPREFERENCE = "log"; 
	private String channel, imei, packageName;
	private int versionCode;
	private HashMap<String, String> map = new HashMap<String, String>();
	private HashMap<String, String> urlMap = new HashMap<String, String>();
	private TreasureItemBean[] treasureItemBean;
	private URLImageManager urlImgMag;
	private AccountBean accountBean;
	private SettleBean settleBean;
	private boolean isLogin, isExit, hasMore;
	private boolean need2Settle;
	private View currentView;
	private String searchKeyword;
	private Vector<GoodsBean> searchGoodsBeans;
	private int searchPage;
	private List<Activity> activities = new ArrayList<Activity>();
    
    @Override
    public void onCreate(){
    	// This default is kept only when the bundled channel resource is missing or empty.
    	channel = "AndroidClient";
		String tmpChannel = fetchChannel();
		
		if (tmpChannel != null && tmpChannel.length() > 0)
		{
			channel = tmpChannel;
		}
		
		// The fallback identifier is built from the channel, for example "unknown-AndroidClient",
		// so the channel has to be resolved before this point.
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		if (imei == null || imei.length() == 0)
		{
			imei = "unknown-" + channel;
		}
		
		// If NameNotFoundException is thrown, packageName is already set but versionCode stays 0,
		// and the statistic request is still sent.
		try {
			PackageManager pm = getPackageManager();
			packageName = getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// This must come after imei, channel and versionCode are set, because getBaseUrlParams
		// reads all three.
		doInstallStatistic();
    
    }
    
    public String getIMEI()
    {
    	return imei;
    }
    
    
    public int getVersionCode()
    {
    	return versionCode;
    }
    
    
    public String getPackage()
    {
    	return packageName;
    }
    
    private void doInstallStatistic()
    {
		// The returned map is the shared field map, and flag "3" is added on top of the base
		// parameters.
		HashMap<String, String> map = getBaseUrlParams();
		map.put("flag", "3");

		String url = Tools.getUrl("http://client.api.example/newstatis.json", map);
		// The request runs on its own thread, so onCreate does not wait for the network.
		new OtherThread(this, url, OtherThread.TYPE_INSTALL_STATISTIC).start();
    }
    
    public URLImageManager getURLImageManager()
    {
    	return urlImgMag;
    }
    
    /**
     * Creates the image manager and restores the single stored account; getURLImageManager returns
     * null until this has run. isLogin becomes true only when an account exists and its autoLogin
     * is nonzero. For example, a saved account with autoLogin 0 still leaves the user logged out.
     */
    public void doAppPreparation()
    {
    	urlImgMag = URLImageManager.initStaticInstance();
    	DBHelper helper = new DBHelper(this, "account");
		helper.openReadableDatabase();
		accountBean = helper.queryOnlyAccountBean();
		helper.close();
		if (accountBean == null) //not login
		{
			isLogin = false;
		}
		else //logined
		{
			if (accountBean.autoLogin == 0) //设置了不自动登入
			{
				isLogin = false;
			}
			else //有帐号并且自动登入
			{
				isLogin = true;
			}
		}
		
		// Only an automatic login sends the flag "5" request with auto=true, run as a login job on
		// a background thread.
		if (isLogin)
		{
			HashMap<String, String> map = getBaseUrlParams();
			map.put("flag", "5");
			map.put("auto", "true");
			String url = Tools.getUrl("http://client.api.example/newstatis.json", map);
			new OtherThread(this, url, OtherThread.TYPE_LOGIN).start();
		}

    }
    
    public boolean isLogin()
    {
    	return isLogin;
    }
  
    public void setNeed2Settle(boolean need2Settle)
	{
		this.need2Settle = need2Settle;
	}
	
	public boolean getNeed2Settle()
	{
		return need2Settle;
	}

	/**
	 * Sets the user id on the current settle bean, so setSettleBean must first have stored a
	 * non-null bean.
	 */
	public void complementUserIDofSettleBean(long u_id){
		settleBean.u_id = u_id;
	}
	
	
	public AccountBean getAccountBean()
	{
		return accountBean;
	}
    
    /**
     * Only the flag is cleared here; the account bean and the stored record stay, unlike in
     * clearAccount.
     */
    public void doAppExit()
    {
    	isLogin = false;
    }
    
    /**
     * A null argument is ignored and login state does not change. Otherwise the account becomes
     * current and is added to the account database.
     */
    public void setAccountBean(AccountBean obj)
	{
		if (obj != null)
		{
			isLogin = true;
			accountBean = obj;
			DBHelper helper = new DBHelper(this, "account");
			helper.openWritableDatabase();
			helper.addUserAccount(obj);
			helper.close();
		}
	}
    
    /**
     * Logs out and deletes every stored account record, so the next doAppPreparation finds no
     * account and leaves isLogin false.
     */
    public void clearAccount()
    {
    	isLogin = false;
    	accountBean = null;
		DBHelper helper = new DBHelper(this, "account");
		helper.openWritableDatabase();
		helper.clearAllRecord();
		helper.close();	
    }
    
    /**
     * Setting a null bean also resets need2Settle to false; a non-null bean leaves the flag as it
     * was.
     */
    public void setSettleBean(SettleBean settleBean)
    {
    	this.settleBean = settleBean;
		if (this.settleBean==null)
		{
			setNeed2Settle(false);
		}
    }
    
    public SettleBean getSettleBean()
    {
    	return settleBean;
    }
    
    public View getCurrentView()
    {
    	return currentView;
    }
    
    public void setExit(boolean exit)
    {
    	isExit = exit;
    }
    
    public boolean getExit()
    {
    	return isExit;
    }
    

    public HashMap<String, String> getBaseUrlParams()
	{
    	// One map instance is reused: it is cleared and refilled on each call, so a map returned
    	// earlier changes when this is called again.
    	HashMap<String, String> map = this.map;
    	map.clear();
    	map.put("cid", channel);
    	map.put("imei", imei);
    	// Spaces in the product name become underscores, so "my phone" is sent as "my_phone".
    	map.put("ua", Build.PRODUCT.replace(' ', '_'));
    	map.put("area", "unknown");
    	map.put("pkg", getPackageName());
    	map.put("vCode", String.valueOf(versionCode));
    	
    	map.put("type", "1");
		// The cert value is the encoding of the imei bytes in the platform default charset.
		map.put("cert", new String(ObfuseTableBase64.encode(imei.getBytes())));
    	
    	return map;
	}
    
	public HashMap<String, String> getUrlMap() {
		
		// Uses the same reuse pattern as getBaseUrlParams: the caller gets the shared map,
		// emptied.
		HashMap<String, String> urlMap =this.urlMap;
		urlMap.clear();
		
		return urlMap;
	}

    public void setTreasureItemBeans(TreasureItemBean[] treasureItemBean)
    {
    	this.treasureItemBean = treasureItemBean;
    }
    
    public TreasureItemBean[] getTreasureItemBeans()
    {
    	return treasureItemBean;
    }
    
    /**
     * Reads the "/assets/ch" classpath resource one byte at a time into a string. It returns null
     * when the resource is absent or reading fails, and onCreate treats that the same as an empty
     * channel.
     */
    private String fetchChannel(){
		String fileChannel = null;
		
    	InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();

			is = SoftApplication.class.getResourceAsStream("/assets/ch");

			if (is != null) {
				int i;

				while ((i = is.read()) != -1) {
					baos.write(i);
				}

				fileChannel = new String(baos.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, so the resource stream is released even after a
			// read error.
			try {
				if (is != null) {
					is.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return fileChannel;
    }
    
    public String getChannel(){
    	return channel;
    }
    
    /**
     * Stores one search state (keyword, current page, whether more pages exist, and the results so
     * far) so it can be read back later through the getters below.
     */
    public void setSearchStruct(String keyword, int page, boolean hasMore, Vector<GoodsBean> beans)
    {
    	this.searchKeyword = keyword;
    	this.searchPage =page;
    	this.hasMore = hasMore;
    	this.searchGoodsBeans =beans;
    }

    public int getSearchPage()
    {
    	return searchPage;
    }
    
    public Vector<GoodsBean> getSearchBeans()
    {
    	return searchGoodsBeans;
    }
    
    public String getSearchKeyword()
    {
    	return searchKeyword;
    }
    
    public boolean hasMore()
    {
    	return hasMore;
    }
    
    public void addActivity(Activity act) {
        this.activities.add(act);
    }
    
    /**
     * Finishes each registered activity and skips null entries; the list itself is not emptied.
     */
    public void exitApp() {
        int size = this.activities.size();
        for (int i=0; i<size; i++) {
            if (this.activities.get(i) != null) {
                this.activities.get(i).finish();
            }
        }
    }

    
}
