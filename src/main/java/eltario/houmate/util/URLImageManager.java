/*
 * Keeps a process-wide image cache for http URLs: a singleton holds decoded bitmaps in memory,
 * newest first, capped by total file bytes, and mirrors each download to a file whose name is
 * derived from the URL. loadImg checks the loading list, then memory and the file cache through
 * isUrlLoaded, and otherwise starts a LoadURLThread. That thread downloads to a temporary file,
 * renames it, adds it to memory and posts a REFRESH_NETWORK_IMG message carrying the view to the
 * caller's Handler. URLs that answered with a status from 400 to 415 are remembered and not
 * fetched again.
 */
package eltario.houmate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import org.apache.http.HttpStatus;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.LinkedList;

public class URLImageManager {
	/**
	 * 单例模式
	 */
	private static URLImageManager manager;

	/** 缓存已经加载的url和图片, 使用链表可以做到 时间性的管理 */
	private long usedCacheSize;
	/**
	 * Ordered newest first: add2Cache inserts at the head and evicts from the tail, and
	 * usedCacheSize holds the sum of the file sizes of its beans.
	 */
	private LinkedList<BitmapBean> listCacheBitmap;
	/** 保存404的url, 这些url不需要加载, 需要缓存起来, 以免频繁加载 */
	private LinkedList<String> list404URL;
	/** 保存正在加载的url, 以免同一时刻 开启过多的线程加载同一个图片 */
	private LinkedList<String> listLoadingURL;

	/** 缓存的总大小, 单位: 字节 */
	public static final long MAX_CACHE = 1024l * 1024 * 2;

	/** 缓存下来的图片放在哪个文件夹下 */
	public static final String FILENAME_IMGCACHE = File.separator + "sdcard"
			+ File.separator + "ns" + File.separator + "houmate"
			+ File.separator + "imgcache" + File.separator;
	/** http的url网址开头的字符串 */
	public static final String HTTP_HEAD = "http://";
	
	public static final String DOT_IMG = ".img";
	public static final String SEPARATOR = "~!#~";
	public static final String SEPARATOR_CHAR = "/";
	public static final String COLON = "~#!~";
	public static final String COLON_CHAR = ":";
	public static final String DOT = ".";
	
	private URLImageManager() {
		init();
	}

	private void init() {
		list404URL = new LinkedList<String>();
		listLoadingURL = new LinkedList<String>();

		File fileCache = new File(FILENAME_IMGCACHE);
		if (!fileCache.exists()) {
			fileCache.mkdirs();
		}
		if (listCacheBitmap == null) {
			listCacheBitmap = new LinkedList<BitmapBean>();
		}
	}

	/**
	 * Creates the singleton on the first call; later calls rerun init, which empties the 404 and
	 * loading lists and recreates the cache folder if missing, but keeps the bitmaps already in
	 * memory.
	 */
	public static URLImageManager initStaticInstance() {
		if (manager == null) {
			manager = new URLImageManager();
		} else {
			manager.init();
		}
		return manager;
	}

	/**
	 * 判断一个图片是否 已经加载过
	 * 
	 * @param urlImg
	 * @param add2cache 是否加入缓存
	 * 			true: 如果图片已经下载, 需要添加到缓存
	 * 			false: 如果图片已经下载, 不需要添加到缓存
	 * @return
	 */
	public synchronized BitmapDrawable isUrlLoaded(String urlImg, boolean add2cache) {
		BitmapDrawable ret = null;
		boolean found = false;

		int size = listCacheBitmap.size();
		if(urlImg!=null && urlImg.startsWith(HTTP_HEAD)){
			// Returns the first in-memory match; a hit does not move the bean to the head, so
			// eviction order stays by insertion time.
			for (int i = size - 1; i >= 0; i--) {
				BitmapBean bean = listCacheBitmap.get(i);
				if (bean.url.equals(urlImg)) {
					found = true;
					ret = bean.bitDrawable;
					break;
				}
			}
			
			//没有找到缓存, 但是文件存在
			if (!found) {
				// Uses the same URL-to-file-name mapping as LoadURLThread, so a finished download
				// is found here after a restart.
				String localImgFileName =  urlImg.substring(HTTP_HEAD.length());
				localImgFileName = FILENAME_IMGCACHE+ localImgFileName.replace(SEPARATOR_CHAR, SEPARATOR).replace(COLON_CHAR, COLON)+ DOT_IMG;
				File fileImg = new File(localImgFileName);
				// With add2cache false an existing file is ignored and null is returned, so only
				// memory hits count.
				if(fileImg.exists() && add2cache){
					BitmapBean bean = BitmapBean.createBean(urlImg, fileImg);
					add2Cache(bean);
					ret = bean.bitDrawable;
				}
			}
		}
		return ret;
	}

	private synchronized void modifyUsedCacheSize(long modify){
		usedCacheSize += modify;
	}
	/**
	 * 加入缓存, 如果缓存已经过大, 首先把最后面的元素去掉 
	 * @param bean
	 */
	private synchronized void add2Cache(BitmapBean bean){
		if (listCacheBitmap == null) {
			listCacheBitmap = new LinkedList<BitmapBean>();
			usedCacheSize = 0;
		}
		
		if(bean!=null){
			BitmapBean tmpBean;
			// Evicts from the tail until the new bean fits or the list is empty; e.g. with 1.8 MB
			// used and a 0.5 MB bean, beans go until at most 1.5 MB is used. A bean larger than
			// MAX_CACHE empties the cache and is still added.
			while (usedCacheSize + bean.size > MAX_CACHE && !listCacheBitmap.isEmpty()) {
				tmpBean = listCacheBitmap.removeLast();
				// 缓存所用的空间 也会减小
				modifyUsedCacheSize(-tmpBean.size);
			}
			listCacheBitmap.addFirst(bean);
			modifyUsedCacheSize(bean.size);
		}
	}
	

	/**
	 * 加载图片地址, 根据图片地址, 加载图片, 加载完成后, 会去修改View上面的图片
	 * @param imgUrl 
	 * 			图片地址,  注意, 图片地址一定要是完全的, 要形如: http://...
	 * @param view
	 * 			需要修改背景图片的View
	 * @param handler
	 * 			Handler,  需要使用创建这个方法的线程的handler对象, 如果子线程调用, 要从主线程传递过来
	 * @param context
	 */
	public void loadImg(String imgUrl, View view, Handler handler, Context context){
		if (imgUrl != null && imgUrl.startsWith(HTTP_HEAD)) {
			boolean loading;
			// A URL already being downloaded starts no second thread, and in that case no refresh
			// message is sent.
			synchronized (listLoadingURL) {
				loading = listLoadingURL.contains(imgUrl);
			}

			// 这个url不在列表里, 说明列表里面没有正在加载的
			if (!loading) {
				Drawable drawable = isUrlLoaded(imgUrl, true);
				// 没有加载过这个图片
				if (drawable == null) {
					doLoadUrl(imgUrl, view, handler, context);
				} else {
					// On a cache hit the view's refresh is requested at once through the caller's
					// Handler.
					Message msg = new Message();
					msg.what = Const.REFRESH_NETWORK_IMG;
					msg.obj = view;
					handler.sendMessage(msg);
				}
			}
		}		
	}
	/**
	 * 执行 加载url操作
	 * @param imgUrl 图片的下载地址
	 * @param view View
	 * @param handler	Handler对象
	 * @param context
	 */
	private void doLoadUrl(String imgUrl, View view, Handler handler, Context context){
		boolean is404;
		synchronized (list404URL) {
			is404 = list404URL.contains(imgUrl);
		}

		// Without an SD card, or for a URL remembered as failed, no thread starts and loadImg
		// returns silently.
		if (Tools.hasSDCard()) {
			if (!is404) {
				LoadURLThread loadThread = new LoadURLThread(imgUrl, view, handler, context);
				loadThread.start();
			}
		}
	}
	/**
	 * 加载图片地址的 线程
	 */
	class LoadURLThread extends Thread {
		String imgUrl;
		View view;
		Handler handler;
		Context context;
		public LoadURLThread(String url, View view, Handler handler, Context context) {
			this.imgUrl = url;
			this.view = view;
			this.handler = handler;
			this.context = context;
		}
		@Override
		public void run() {
			HttpURLConnection httpConn;
			int respondCode;

			// 添加到"正在加载"链表中
			synchronized (listLoadingURL) {
				// The URL stays in this list until the end of run, so loadImg skips it meanwhile.
				listLoadingURL.addFirst(imgUrl);
			}

			httpConn = NetworkTool.openUrl(context, imgUrl);
			respondCode = NetworkTool.connect(httpConn);

			if (respondCode == HttpStatus.SC_OK) {
				long fileSize = httpConn.getContentLength();
				String localName = imgUrl.substring(HTTP_HEAD.length());
				localName = localName.replace(SEPARATOR_CHAR, SEPARATOR);
				localName = FILENAME_IMGCACHE + localName.replace(COLON_CHAR, COLON);
				localName += DOT_IMG;

				// Downloading to a .tmp file first keeps a partial file from ever appearing under
				// the name isUrlLoaded looks for.
				String tmpLocalName = localName + ".tmp";

				boolean done = NetworkTool.download2File(httpConn, tmpLocalName);
				File tmpLoadFile = new File(tmpLocalName);

				// 成功下载图片文件; 没有长度(-1, 如chunked)时以读到结尾为准
				if (tmpLoadFile.length() == fileSize || (fileSize == -1 && done)) {
					File loadFile = new File(localName);
					tmpLoadFile.renameTo(loadFile);

					// 加入缓存
					try {
						BitmapBean bitBean = BitmapBean.createBean(imgUrl, loadFile);
						add2Cache(bitBean);

						// 判断 视图当前的Tag 和 图片的URL 是否相同,
						// 如果相同, 更新显示图片数据
						if (view != null && imgUrl.equals(String.valueOf(view.getTag()))) {
							Message msg = new Message();
							msg.what = Const.REFRESH_NETWORK_IMG;
							msg.obj = view;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (respondCode >= HttpStatus.SC_BAD_REQUEST && respondCode <= HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE) {
				synchronized (list404URL) {
					list404URL.add(imgUrl);
				}
			}

			// 从列表中移除
			synchronized (listLoadingURL) {
				listLoadingURL.remove(imgUrl);
			}
			NetworkTool.disconnect(httpConn);
		}
	}
	
	/**
	 * Pairs a URL with its decoded drawable and the cache file's length, which is the size counted
	 * against MAX_CACHE rather than the bitmap's memory.
	 */
	static class BitmapBean {
		BitmapDrawable bitDrawable;
		long lastModify;
		long size;
		String url;

		/**
		 * Returns null when the file is missing; add2Cache skips a null bean.
		 */
		public static BitmapBean createBean(String imgUrl, File fileImg) {
			BitmapBean ret = null;
			if (fileImg.exists()) {
				Bitmap bit = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
				ret = new BitmapBean();
				ret.bitDrawable = new BitmapDrawable(bit);
				ret.lastModify = fileImg.lastModified();
				ret.size = fileImg.length();
				ret.url = imgUrl;
			}
			return ret;
		}
	}
}
