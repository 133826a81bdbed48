package com.elrira.xiaoer.until;

/**
 * 下拉刷新和上拉加载时视图逻辑的处理
 * 
 */
public   interface Pullable {
	/**
	 * 是否可以下拉
	 * @return
	 */
		boolean canPullDown();
		/**
		 * 判断是否可以上拉
		 * @return
		 */
		boolean canPullUp();
		
}
