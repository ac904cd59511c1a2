/*
 * Walks the top level of the image cache directory on a background thread, counting files and
 * summing their byte lengths, and posts running totals to the supplied Handler; stopRunning() from
 * another thread ends the loop early through the volatile flag.
 */
package eltario.houmate.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;

public class ScanImageCacheThread extends Thread{

	private Handler handler=null;
	private volatile boolean running=true;
	private int allFileAmount=0;
	private long allFileSize=0;
	
	public ScanImageCacheThread(Handler handler){
		this.handler=handler;
	}
	
	public void stopRunning(){
		running=false;
	}
	
	@Override
	public void run() {
		File root=new File(URLImageManager.FILENAME_IMGCACHE);
		if(root.exists()&&root.isDirectory()){
			File [] arr=root.listFiles();
			if(arr!=null&&arr.length>0){
				File tmp=null;
				for(int i=0,len=arr.length;i<len&&running;i++){
					tmp=arr[i];
					allFileAmount++;
					allFileSize+=tmp.length();
					// i%50==0 fires at i=0, 50, 100, so a 120-file folder sends three progress
					// messages before the end message.
					if(i%50==0){
						//每间隔50文件发送一次进度，减少消息数量
						Message msg=new Message();
						msg.arg1=allFileAmount;
						msg.obj=allFileSize;
						msg.what=Const.ACT$HELPABOUT_REFERSH_DETAIL;
						handler.sendMessage(msg);
					}
				}
			}
			//扫描完最后一个文件后，以扫描完毕事件告知
			Message msg=new Message();
			msg.arg1=allFileAmount;
			msg.obj=allFileSize;
			msg.what=Const.ACT$HELPABOUT_REFERSH_END;
			handler.sendMessage(msg);
		}
	}

}
