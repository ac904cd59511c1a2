/*
 * Holds one product comment; GoodsDetailBean.initComments fills every field except title.
 */
package eltario.houmate.bean;

public class CommentBean {
	public String author;// 发布者
	public String time;// 发布时间
	public String title;
	public String comment;// 简单评论
}
