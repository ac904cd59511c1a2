package eltario.houmate.util;

/**
 * The callback gets a result type, the JSON text or a message, and the caller's tag.
 */
public interface JsonInflater {
	
	/** 网络原因 */
	public static final int TYPE_NETWORK_ERROR = 0;
	/** 服务器数据有问题 */
	public static final int TYPE_SERVER_ERROR = 1;
	/** 数据正常 */
	public static final int TYPE_OK = 2;

	/**
	 * Json -＞ java Object
	 * if type != OK , jsonStr will be Message.
	 * @param type
	 * @param jsonStr
	 * @param arg 一个标识 方便区分 使用。
	 */
	public abstract void inflateByJson(int type, String jsonStr, int arg);

}
