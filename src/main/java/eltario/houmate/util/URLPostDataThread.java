/*
 * Runs one HTTP POST on its own thread and hands the response body, decoded with the platform
 * charset, to a JsonInflater with the caller's what code. Calling setSmoothly(TYPE_BREAK) from
 * another thread cancels delivery; otherwise the state moves from TYPE_LOADING to TYPE_LOADED just
 * before inflateByJson is called.
 */
package eltario.houmate.util;

import android.content.Context;

import java.net.HttpURLConnection;

public class URLPostDataThread extends Thread{
	public static final int TYPE_LOADING = 1; // 正常加载模式, 联网正常结束
	public static final int TYPE_LOADED = 2; // 联网已经结束, 由其他类型 转换过来的, 此时不会 再考虑转型
	public static final int TYPE_BREAK = 3; // 强制停止模式

	private Context context;
	private JsonInflater jsonInflater;
	private String postUrl;
	private String attrUrl;
	private int what;
	public URLPostDataThread(Context context, JsonInflater jsonInflater, String postUrl, String attrUrl, int what){
		this.context = context;
		this.jsonInflater = jsonInflater;
		this.postUrl = postUrl;
		this.attrUrl = attrUrl;
		this.what = what;
		smoothly = TYPE_LOADING;
	}
	/**
	 * volatile so a TYPE_BREAK set by another thread is seen by run.
	 */
	private volatile int smoothly;
	@Override
	public void run() {
		String jsonStr = null;
		// 2: 已联网; 0: 无法建立连接
		int type = JsonInflater.TYPE_OK;
		HttpURLConnection httpConn = NetworkTool.postUrl(context, postUrl);
		if(httpConn == null){
			// Without a connection jsonStr stays null and the network-error type is passed on.
			type = JsonInflater.TYPE_NETWORK_ERROR;
		}else{
			NetworkTool.connectPost(httpConn);
			NetworkTool.postData(httpConn, attrUrl);
			
			byte[] data = NetworkTool.fetchData_doClose(httpConn);
			try{
				// If fetchData_doClose returns null, new String throws, the exception is printed,
				// and jsonStr stays null while type stays TYPE_OK.
				jsonStr = new String(data);
			}catch(Exception e){
				e.printStackTrace();
			}
			NetworkTool.disconnect(httpConn);
		}
		
		// If setSmoothly(TYPE_BREAK) is called before this point, the result is dropped and
		// inflateByJson is never called.
		if(smoothly != TYPE_BREAK){
			smoothly = TYPE_LOADED;
			jsonInflater.inflateByJson(type, jsonStr, what);
		}
	}

	public void setSmoothly(int type){
		this.smoothly = type;
	}
	public int getSmoothly(){
		return smoothly;
	}
}
