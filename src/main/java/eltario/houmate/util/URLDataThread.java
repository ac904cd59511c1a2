/*
 * Fetches one URL on a background thread and passes the result to a JsonInflater callback: a
 * status type, the response text with CR and LF removed (or null), and the caller's what code.
 * NetworkTool reads the body into the shared URLDataBean. Calling setSmoothly(TYPE_BREAK) from
 * another thread clears bean.goon and marks the thread broken. As a result, the text is not built
 * and the callback is skipped, so a screen being left ignores late results.
 */
package eltario.houmate.util;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * 专门处理较长时间的连接处理
 * */
public class URLDataThread extends Thread {

	public static final int TYPE_LOADING = 1;					// 下载状态
	public static final int TYPE_LOADED = 2;					// 下载完成状态
	public static final int TYPE_BREAK = 3;						// 下载中断状态
	
	private Context context = null; // 用于获取网络信息
	private JsonInflater jsonInflater = null; // 解析结果回调
	private String url = null; // 请求url

	/**
	 * 当前状态：TYPE_LOADING、TYPE_LOADED或TYPE_BREAK
	 * */
	private volatile int smoothly;
	private int what;
	private URLDataBean bean;

	public URLDataThread(Context context, JsonInflater jsonInflater,
			String url, int what) {
		this.context = context;
		this.jsonInflater = jsonInflater;
		this.url = url;
		this.what = what;
		this.bean = new URLDataBean();
		smoothly = TYPE_LOADING; // 初始化为下载状态
	}

	@Override
	public void run() {
		int type=JsonInflater.TYPE_OK;
		HttpURLConnection urlConn=null;
		String jsonStr=null;
		urlConn = NetworkTool.openUrl(context, url);
		
		if (urlConn == null) {
			// 未检测到网路，需要返回
			type=JsonInflater.TYPE_NETWORK_ERROR;
		} else {
			int code = NetworkTool.connect(urlConn);// 发包
			if (code == HttpURLConnection.HTTP_OK) {
				// 成功发包
				NetworkTool.fetchData_doClose(urlConn, bean);
				if (bean.goon) {
					// 此时，判定下载动作未结束
					jsonStr = new String(bean.data);
					
					jsonStr=jsonStr.replace("\n", "");
					jsonStr=jsonStr.replace("\r", "");
				}
			} else {
				// 此处是发包后，一定时間內，没有回应、或者是回应超时
				type=JsonInflater.TYPE_SERVER_ERROR;
			}
			NetworkTool.disconnect(urlConn);
		}

		/**
		 * 最后操作，双重检测，避免出现跳转时，各种界面已释放 但此时，后台线程尚在执行
		 * */
		if(smoothly!=TYPE_BREAK){
			smoothly=TYPE_LOADED;
			//下载完成状态
			jsonInflater.inflateByJson(type, jsonStr, what);
		}
	}
	
	/**
	 * 
	 *@param smoothly TYPE_BREAK:跳转等中断动作
	 *		   TYPE_LOADED:加载完成
	 */
	public void setSmoothly(int smoothly){
		this.smoothly=smoothly;
		if(this.smoothly==TYPE_BREAK){
			//跳转链接的对象，直接goon掉
			bean.goon=false;																	
		}
	}
	
	public int getSmoothly(){
		return smoothly;
	}

	/**
	 * 控制相互不能被干扰的对象，触发方，关闭连接
	 * */
	static class URLDataBean {
		byte[] data;
		volatile boolean goon = true;

		public URLDataBean() {}
	}

}
