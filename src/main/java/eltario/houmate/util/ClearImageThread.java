/*
 * When run, recreates the image cache folder empty, deleting whatever it held before.
 */
package eltario.houmate.util;

public class ClearImageThread extends Thread {
	
	@Override
	public void run() {
		// 建立缓存本地Image的文件夹
		try {
			FileUtil.mkdir(URLImageManager.FILENAME_IMGCACHE, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.run();
	}

}
