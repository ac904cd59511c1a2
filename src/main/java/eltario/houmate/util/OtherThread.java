/*
 * Runs one of three short background jobs, chosen by which constructor built the thread:
 * restarting an AnimationDrawable, opening another activity and finishing the current one, or
 * sending a one-shot statistics request through NetworkTool. run() tests the fields in that fixed
 * order, so only the first populated job runs; the other fields stay null, and type stays -1,
 * which keeps the statistics branch off. For install statistics the request repeats on each run
 * until one gets HTTP 200, which is then recorded in the private "log" SharedPreferences.
 */
package eltario.houmate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;

import java.net.HttpURLConnection;

/**
 * 专门处理较短时的始终分离线程运行的处理
 * */
public class OtherThread extends Thread{
	
	public static final int TYPE_INSTALL_STATISTIC=1;			//软件安装统计
	public static final int TYPE_REGISTER=2;					//用户注册统计
	public static final int TYPE_LOGIN=3;						//用户登陆统计
	public static final int TYPE_SALE=4;						//用户销售统计
	
	private AnimationDrawable animDrawable=null;				//处理动画模式的播放
	
	private Activity act=null;
	private Class<?> clazz=null;
	
	private Context context=null;
	private String url=null;
	private int type=-1;										//1-首次安装统计，2-注册统计，3-登陆统计，4-销售统计
	
	public OtherThread(AnimationDrawable aDrawable){
		animDrawable=aDrawable;
	}
	
	public OtherThread(Activity act,Class<?> clazz){
		this.act=act;
		this.clazz=clazz;
	}
	
	public OtherThread(Context context,String url,int type){
		this.context=context;
		this.url=url;
		this.type=type;
	}
	
	@Override
	public void run() {
		if(animDrawable!=null){
			// Stopping first makes start() replay the animation from its first frame even if it is
			// already running.
			animDrawable.stop();
			animDrawable.start();
		}else if((act!=null)&&(clazz!=null)){
			Intent toMain = new Intent(act, clazz);
			act.startActivity(toMain);
			act.finish();
		}else if(context!=null&&url!=null&&url.length()>0&&type>0){//处理统计请求
			HttpURLConnection urlConn=null;
			if(type==TYPE_INSTALL_STATISTIC){
				SharedPreferences pre=context.getSharedPreferences("log", Context.MODE_PRIVATE);
				boolean oldUser=pre.getBoolean("oldUser", false);
				// Once the flag is stored, later install-statistic threads skip the network
				// entirely.
				if(!oldUser){													//老用户已没有资格
					urlConn=NetworkTool.openUrl(context, url);
					int code=NetworkTool.connect(urlConn);
					if(code==HttpURLConnection.HTTP_OK){
						//将老用户标记
						SharedPreferences.Editor editor=pre.edit();
						editor.putBoolean("oldUser", true);
						editor.commit();
					}
					
					NetworkTool.disconnect(urlConn);
				}
				
			}else{
				//其他类型统计，不用处理返回结果
				urlConn=NetworkTool.openUrl(context, url);
				NetworkTool.connect(urlConn);
				NetworkTool.disconnect(urlConn);
			}
			
		}
	}
}
