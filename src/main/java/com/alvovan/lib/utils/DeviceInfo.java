/*
 * Plain mutable holder for a width, a height and their full counterparts, exposed through getters
 * and setters with no validation; unset values stay zero.
 */
package com.alvovan.lib.utils;

public class DeviceInfo {

	int mWidth;
	int mFullWidth;
	int mHeight;
	int mFullHeight;

	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}
	public int getFullWidth() {
		return mFullWidth;
	}
	public void setFullWidth(int mFullWidth) {
		this.mFullWidth = mFullWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}
	public int getFullHeight() {
		return mFullHeight;
	}
	public void setFullHeight(int mFullHeight) {
		this.mFullHeight = mFullHeight;
	}
}
