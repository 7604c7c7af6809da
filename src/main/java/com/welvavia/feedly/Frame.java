package com.welvavia.feedly;

/**
 * A window's place and size in pixels: the content size, and the outer size that adds the
 * shadow's room around it.
 */
public class Frame {
	/**
	 * width and height are the outer size including shadow room; contentWidth and contentHeight
	 * exclude it.
	 */
	public float left, top, width, height, contentWidth, contentHeight;

	@Override
	public String toString() {
		return "Frame[left=" + left + ", top=" + top + ", width=" + width + ", height=" + height
				+ ", content=" + contentWidth + "x" + contentHeight + "]";
	}
}
