/*
 * Shared constants for the app. The int codes are grouped in numeric blocks by screen or feature:
 * small numbers for general actions and body types, hundreds for home, treasure, search, cart,
 * account, order and later features, and the 10000 range for view codes. The file also holds
 * String names and one DecimalFormat with the pattern "0.0", which always prints one decimal
 * place, for example 3.14 as "3.1" and 5 as "5.0".
 */
package eltario.houmate.util;

import java.text.DecimalFormat;

public class Const {
	
	/** bundle的Tag字串 */
	public static final String TAG ="tag";
	public static final String ORDERID = "order_id";
	/**
	 * A long, unlike the int codes; -1 lies below every code in this class, all of which are zero
	 * or more.
	 */
	public static final long INVALIDE_TAG = -1;
	
	public static final String BODY_TYPE ="body_type";
	
	/** 初始化画面 */
	public static final int INIT_VIEW = 10001;
	/** 从more界面修改画面 */
	public static final int MODIFY_FROM_MORE = 10002;
	
	/**
	 * Holds 10001, the same value as INIT_VIEW, so the two names cannot be separate cases of one
	 * switch.
	 */
	public static final int ORDER_FROM_MORE = 10001;
	
	/** 请求登陆失败 */
	public static final int ACT$ACCOUNT_LOGIN_FAILD = 10000;
	
	
	/** 刷新网络图片 > set icon to ImageView */
	public static final int REFRESH_NETWORK_IMG = 0;
	/** 关闭加载提示框 */
	public static final int DISMISS_LOADING_DIALOG = 1;
	/** 显示加载提示框 */
	public static final int SHOW_LOADING_DIALOG = 2;
	/** 切换Body */
	public static final int CHANGE_LINEARBODY = 3;
	/** 数据加载失败，返回错误描述字串 */
	public static final int LOAD_DATA_FAIL = 4;
	
	/** 动画播放完成 */
	public static final int PERIOD2FINISH = 1000;
	
	/** Welcome Activity 动画*/
	public static final int ACT$WELCOMT_START_ANIMATION = 101;
	/**
	 * Follows ACT$WELCOMT_START_ANIMATION at 101 as the second welcome-screen code.
	 */
	public static final int ACT$WELCOMT_GO2_ACT$MAIN = 102;
	
	/**
	 * 16 and 17 take the numbers right after the body-type block 11–15, so a new body type cannot
	 * use them.
	 */
	public static final int ACT$MAIN_EXIT = 17;
	public static final int APP_CHECK_UPGRADE = 16;
	
	/** Body的Type */
	public static final int BODY_HOME = 11;
	/**
	 * Body types run 11 to 15 with no gaps, starting from BODY_HOME.
	 */
	public static final int BODY_TREASURE = 12;
	public static final int BODY_SHOPPINGCART = 13;
	public static final int BODY_SEARCH = 14;
	public static final int BODY_MORE = 15;
	
	/** 首页数据解析 */
	public static final int ACT$HOME_INFLATE = 201;
	/**
	 * The failure code is 207, placed after 202–206 rather than next to 201.
	 */
	public static final int ACT$HOME_INFLATE_FAILD = 207;
	public static final int ACT$HOME_LOAD_DATA = 202;
	public static final int ACT$HOME_DISMISS_LOADING_CIRCLE = 203;
	public static final int ACT$HOME_LOAD_DETAIL = 204;
	public static final int ACT$HOME_DETAIL_GALLERY = 205;
	public static final int ACT$HOME_TREASURE_DETAIL = 206;
	
	/** 宝贝 */
	public static final int ACT$TREASURE_FIRST_DATA = 300;
	public static final int ACT$TREASURE_SECONDARY_DATA = 301;
	public static final int ACT$TREASURE_UPDATE_LIST = 302;
	/**
	 * The empty-list case takes 306, the next free number after the 303–305 detail codes.
	 */
	public static final int ACT$TREASURE_UPDATE_LIST_EMPTY = 306;
	public static final int ACT$TREASURE_GOODS_DETAIL = 303;
	public static final int ACT$TREASURE_GOODS_DETAIL_GALLERY = 304;
	public static final int ACT$TREASURE_GOODS_DETAIL_COMMENT = 305;
	
	/** Child 第三级 */ 
	public static final int ACT$TREASUREITEM_THIRD_DATA = 402;
	/** parent */
	public static final String PARENT = "parent";
	/** Category ID */
	public static final String SECOND_SORT_ID = "second_sort_id";
	public static final String FIRST_SORT_ID = "first_sort_id";
	public static final String CAT_ID = "cat_id";
	
	/** Search */
	public static final int ACT$TREASURESEARCH_SEARCH = 601;
	public static final int ACT$TREASURESEARCH_EMPTY = 602;
	public static final int ACT$TREASURESEARCH_INFLATE = 603;
	public static final int ACT$TREASURESEARCH_NEWBODYVIEW = 604;
	/**
	 * Continues the 600 search block at 605 without the ACT$ prefix; 606 follows as
	 * ACT$TREASURE_DETAIL.
	 */
	public static final int TREASURESEARCH_TREASURE_DETAIL = 605;
	
	/** 宝贝详情 */
	public static final int ACT$TREASURE_DETAIL = 606;
	public static final String ACT$TREASURE_TITLE = "title";
	public static final String GOODSICONURL = "goodsIconUrl";
	
	/** URL 地址 */
	public static final String GOODS_ID = "goods_id";
	public static final String GOODS_URL = "goods_url";
	
	/** Json Bean */
	public static final String JSON_BEAN = "json_bean";
	
	/** Detail Form Home */
	public static final String DETAIL_JSON = "detail_json";
	/** Comment Form Treasure */
	public static final String COMMENT_JSON = "comment_json";
	
	/** Img Gallery */
	public static final String GALLERY_JSON = "gallery_json";
	/**
	 * Both gallery names use camel-case values, unlike the snake_case values above.
	 */
	public static final String GALLERY_IMGS = "galleryImgs";
	public static final String GALLERY_IDX = "galleryIdx";
	
	/** 购物车数目刷新 */
	public static final int ACT$SHOPPINGCART_REFRESH_AMOUNT = 701;
	/** 购物车物品删除 */
	public static final int ACT$SHOPPINGCART_DELETE = 702;
	/** 购物车详情 */
	public static final int ACT$SHOPPINGCART_LOAD_DETAIL = 703;
	/**
	 * Settlement codes 704–705 continue the 700 cart block, while the settle action itself uses
	 * 1301–1302.
	 */
	public static final int ACT$SHOPPINGCART_SETTLE_CHOICE_ADDRESS = 704;
	public static final int ACT$SHOPPING_SETTLE_SHIPPING = 705;
	/** 结算 */
	public static final int ACT$SHOPPING_SETTLE_DO = 1301;
	public static final int ACT$SHOPPING_SETTLE_DO_FAILE = 1302;
	
	/** 用户 */
	public static final int ACT$ACCOUNT_LOGIN = 801;
	public static final int ACT$ACCOUNT_MY_ORDER = 802;
	public static final int ACT$ACCOUNT_MY_ORDER_FAIL = 803;
	/**
	 * The account block 801–807 is declared out of numeric order: 806 comes before 804, and 807 is
	 * last.
	 */
	public static final int ACT$ACCOUNT_MY_ORDER_TYPE = 806;
	public static final int ACT$ACCOUNT_REGISTER = 804;
	public static final int ACT$ACCOUNT_REGISTER_FAIL = 805;
	public static final int ACT$ACCOUNT_REGISTER_FAST = 807;
	
	/** 订单详情 */
	public static final int ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL = 901;
	public static final int ACT$ACCOUNT_ORDER_DETAIL_LOAD_DETAIL_FAILD = 902;
	
	
	/** 收藏夹 */
	public static final int ACT$ACCOUNT_COLLECTION_DETAIL = 903;
	/**
	 * Uses 1001, although the line above holds 903; UPDATE_LIST follows at 1002.
	 */
	public static final int ACT$ACCOUNT_COLLECTION_LOAD_DETAIL = 1001;
	
	/** 更新列表 */
	public static final int UPDATE_LIST = 1002;
	
	/** 修改密码 */
	public static final int ACT$ACCOUNT_PASSWORD_MODIFY = 1101;
	public static final int ACT$ACCOUNT_PASSWORD_MODIFY_FAIL = 1102;
	
	/** 地址 */
	public static final int ACT$ACCOUNT_ADDRESS_ADD = 1201;
	/**
	 * The 1200 block also holds ACT$ACCOUNT_REGISTER_SUCCESS at 1203, after the address codes.
	 */
	public static final int ACT$ACCOUNT_ADDRESS_REMOVE = 1202;
	
	/** 注册 */
	public static final int ACT$ACCOUNT_REGISTER_SUCCESS = 1203;
	
	/** 取App信息 */
	public static final int ACT$HELPABOUT_REFERSH_DETAIL = 1403;
	public static final int ACT$HELPABOUT_REFERSH_END = 1404;
	/**
	 * 1405 continues the 1403–1404 about codes; the network codes below take 1401–1402 of the same
	 * block.
	 */
	public static final int NOMORE_LIST = 1405;
	
	
	
	public static final int NETWORK_NOUSEFUL = 1401;
	public static final int NETWORK_SERVERERROR = 1402;
	
	/** Json Maker Constant */
	public static final String PAYMENT = "payment";
	/**
	 * Its value is "fastpassword", so the name does not match the text it holds.
	 */
	public static final String PASSWORD = "fastpassword";
	
	/** 小数点格式化 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0"); 
}
