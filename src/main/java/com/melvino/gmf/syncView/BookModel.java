package com.melvino.gmf.syncView;

/**
 * Every field is a public String, so ids and update_time stay text, null until assigned.
 */
public class BookModel {
	
	public String book_id;         //书ID
	public String book_name;          // 书名
	
	public String author;         //作者
	public String book_state_s;          // 状态
	
	public String out_book_pic;           // 区外占位图
	public String out_book_url;          // 区外目录
	
	public String sort_id;             //分类ID
	public String update_time;     //最后更新
	
	public String last_update_section_url; //最后更新章节URL
	public String last_update_section_title;        //更新章节名
	
	public String leading_role;    //主角	
	public String  introduction;	//简介
	

}
