/*
 * Wraps HttpURLConnection for the app's requests. openUrl, or its alias postUrl, returns an
 * unconnected connection, or null when no network is up. For a form post, call connectPost and
 * then postData before connect, because both shape the request before it goes out. connect returns
 * the status code or -1. fetchData_doClose and download2File read the body and close only the
 * input stream, so disconnect is still needed afterwards. Every failure is logged and turned into
 * null, -1, false or partial data instead of being thrown.
 */
package eltario.houmate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络连接工具：打开、发包、读取、下载、断开
 * */
public class NetworkTool {

	/**
	 * Milliseconds, applied separately to connecting and to each read, so a slow body can take
	 * longer than 15 seconds in all.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * 未检测到网络时返回null
	 * */
	public static HttpURLConnection openUrl(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// 图片按字节保存, 长度须与Content-Length一致
			conn.setRequestProperty("Accept-Encoding", "identity");
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns exactly what openUrl returns; the POST method and headers are set later by
	 * connectPost.
	 */
	public static HttpURLConnection postUrl(Context context, String url) {
		return openUrl(context, url);
	}

	/**
	 * 发包, 返回HTTP状态码; 失败或超时返回-1
	 * */
	public static int connect(HttpURLConnection conn) {
		if (conn == null) {
			return -1;
		}
		try {
			return conn.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void connectPost(HttpURLConnection conn) {
		try {
			// Must run before the connection is opened by postData or connect; on a connection
			// that is already open, the exception is only logged.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void postData(HttpURLConnection conn, String body) {
		try {
			// Getting the output stream opens the connection, so connectPost has to be called
			// before this.
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取返回数据到bean.data; bean.goon变为false时中断
	 * */
	public static void fetchData_doClose(HttpURLConnection conn, URLDataThread.URLDataBean bean) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = conn.getInputStream();
			byte[] buf = new byte[4096];
			int len;
			// goon is checked before every read, so clearing it from another thread stops the loop
			// at the next 4096-byte chunk at the latest.
			while (bean.goon && (len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		// Set even after an error, holding whatever was read so far, which may be zero bytes.
		bean.data = out.toByteArray();
	}

	public static byte[] fetchData_doClose(HttpURLConnection conn) {
		URLDataThread.URLDataBean bean = new URLDataThread.URLDataBean();
		fetchData_doClose(conn, bean);
		return bean.data;
	}

	/**
	 * 按字节写入文件; 读到结尾返回true
	 * */
	public static boolean download2File(HttpURLConnection conn, String filePath) {
		InputStream in = null;
		FileOutputStream out = null;
		boolean done = false;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(filePath);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Reached only once read returned -1; on any error the partly written file stays on
			// disk and the method returns false.
			done = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
		return done;
	}

	public static void disconnect(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
