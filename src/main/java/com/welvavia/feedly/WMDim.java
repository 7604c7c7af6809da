package com.welvavia.feedly;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import org.json.JSONObject;

public class WMDim {
	Frame frame = new Frame();
	WMStyle style;
	int gravity;
	float marginTop,  marginBottom, marginLeft, marginRight;
	private String fGivenName;
	
	/**
	 * Converts a size to pixels. Null and "auto" give 0. A number or plain string is scaled by
	 * screen density, so "12" at density 2 gives 24. A "%" string gives a fraction, so "50%" gives
	 * 0.5. Any other type gives 1.
	 */
	public float parseSize(Object value) {
		if (value == null) {
			return 0;
		} else if (value instanceof Number) {
			// Explicit size in density independent pixels.
			return ((Number)value).floatValue() * Utils.dm.density;
		} else if (value instanceof String) {
			// String is "auto", a percentage or a size in density
			// independent pixels.
			String str = (String)value;
			if ("auto".equals(str)) {
				return 0;
			} else {
				int strLen = str.length() - 1;
				// strLen > 0 needs at least one character before the '%', so a lone "%" goes to
				// Float.parseFloat and throws.
				if (strLen > 0 && str.charAt(strLen) == '%') {
					float percentage = Float.parseFloat(str.substring(0, strLen));
					return percentage / 100;
				} else {
					return Float.parseFloat(str) * Utils.dm.density;
				}
			}
		}
		return 1;
	}
	
	/**
	 * Update the style based on the values contained in the given JSON object.
	 * @param obj A JSON object containing keys to use as the style.
	 */
	public void updateStyle(JSONObject obj) {
		String str = obj.optString("gravity", null);
		if (str != null) {
			gravity = Utils.parseGravity(str);
		}
		
		Object o = obj.opt("gravityX");
		if (o != null) {
			// gravityX and gravityY set both margins on their axis, and are read first so the
			// explicit margin keys below can override one side.
			marginLeft = marginRight = parseSize(o);
		}
		o = obj.opt("gravityY");
		if (o != null) {
			marginTop = marginBottom = parseSize(o);
		}
		o = obj.opt("marginTop");
		if (o != null) {
			marginTop = parseSize(o);
		}
		o = obj.opt("marginBottom");
		if (o != null) {
			marginBottom = parseSize(o);
		}
		o = obj.opt("marginLeft");
		if (o != null) {
			marginLeft = parseSize(o);
		}
		o = obj.opt("marginRight");
		if (o != null) {
			marginRight = parseSize(o);
		}
		
		o = obj.opt("left");
		if (o != null) {
			frame.left = parseSize(o);
		}
		o = obj.opt("top");
		if (o != null) {
			frame.top = parseSize(o);
		}
		o = obj.opt("width");
		if (o != null) {
			frame.contentWidth = parseSize(o);
		}
		o = obj.opt("height");
		if (o != null) {
			frame.contentHeight = parseSize(o);
		}
	}
	
	/**
	 * Any value in (0, 1] counts as a fraction of the parent, so a pixel size of 1 or less is read
	 * as 100% or less.
	 */
	boolean isPercentage(float x) {
		return x <= 1.0 && x > 0;
	}
	
	/**
	 * Assumes style and style.view are set and the view has a parent; the parent's current width
	 * and height are the bounds.
	 */
	Frame frame() {
		// Take this opportunity to update the frame state, measured against
		// the parent of the style's view.
		Frame f = frame;
		final View parent = (View) style.view.getParent();
		Frame bounds = new Frame();
		bounds.width = parent.getWidth();
		bounds.height = parent.getHeight();
		
		// Resolve the percentages into pixels.
		if (isPercentage(f.contentWidth)) {
			f.contentWidth = f.contentWidth * bounds.width;
		}
		if (isPercentage(f.contentHeight)) {
			f.contentHeight = f.contentHeight * bounds.height;
		}
		
		// Now process the gravity
		if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
			f.left = (bounds.width - f.contentWidth) / 2;
			f.top = (bounds.height - f.contentHeight) / 2;
		}
		if ((gravity & Gravity.TOP) == Gravity.TOP) {
			// A fractional margin is a share of the parent, e.g. 0.1 of a 600 px height gives top
			// 60.
			f.top = (int)(isPercentage(marginTop) ? bounds.height * marginTop : marginTop);
		}
		if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			f.left = (int)(isPercentage(marginLeft) ? bounds.width * marginLeft : marginLeft); 
		}
		if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			f.left = (int)(bounds.width - f.contentWidth - (isPercentage(marginRight) ? bounds.width * marginRight : marginRight));
		}
		if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			f.top = (int)(bounds.height - f.contentHeight - (isPercentage(marginBottom) ? bounds.height * marginBottom : marginBottom));
		}
		
		// White marks an unset shadow color; a shadow needs room around the content.
		int pad = style.shadowColor == Color.WHITE ? 0 : 20;
		// Total size is content plus padding on both sides, e.g. 100 + 20 + 20 = 140.
		f.width = f.contentWidth + (pad + pad);
		f.height = f.contentHeight + (pad + pad);
		
		Log.i("WMDim." + fGivenName, f.toString());
		
		return f;
	}
	/** content width in pixels */
	public void setWidth(int width) {
		frame.contentWidth = width;
	}

	/** content height in pixels */
	public void setHeight(int height) {
		frame.contentHeight = height;
	}

	public String getGivenName() {
		return fGivenName;
	}
	public void setGivenName(String name) {
		fGivenName = name;
	}
}
