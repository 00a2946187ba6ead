/*
 * Integer codes grouped by use. Values repeat across groups, such as MODUL_COMMON and BKBORROW
 * both 0, so a code has meaning only within its own group.
 */
package com.cx.constant;

/**
 * @Description 常量集合
 */
public interface ConstantValues {
	
	int _id=-1;
	int MODUL_COMMON=0;
	
	// 以下3个常量用于图书检索结果布局
	int BKBORROW = 0;
	int BKPREP = 1;
	int BKWEITUO = 2;
	
	// 以下3个常量用于点击图书布局引发不同的动作
	int BOOK_QUERY = 1;
	int BOOK_COLLECT = 2;
	int LECTURE_QUERY = 3;
	
	// Tab菜单序号定义
	int MODUL_INLINE = 4;
	int MY_TIPS = 5;
	int MY_BORROW = 6;
	int MY_BKPREP = 7;
	int MY_BKWEITUO = 8;
	int MODUL_OTHER = 9;
	int LOGOUT = 10;
	int ABOUT = 11;
}
