/*
 * A single static flag that every screen in the process reads and writes.
 */
package com.dalrolor.app.ui;

/**
 * 翻页开关：图片放大拖动时关闭翻页，到达边缘时打开
 */
public class ScrollLayout {

	public static boolean isScrollerable = true;
}
