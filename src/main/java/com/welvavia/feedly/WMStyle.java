package com.welvavia.feedly;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvavia.feedly.style.PullStyle;
import com.welvavia.feedly.style.VisibilityAnimationType;

import org.json.JSONObject;

public class WMStyle {
	public static int BOUNCES_HORIZONTAL = 0x01;
	public static int BOUNCES_VERTICAL = 0x02;
	final WMDim landscape = new WMDim();
	final WMDim portrait = new WMDim();
	double borderRadius = 0;
	double borderWidth = 0;
	int borderColor = Color.WHITE;
	double shadowOpacity = .8f;
	int shadowOffset = 5;
	int shadowRadius = 10;
	int zIndex;
	int notifyKeyboard = 0;
	int shadowColor = Color.WHITE;
	double effectDuration = 0;
	ViewGroup view;
	int gravity;
	int bounces;
	VisibilityAnimationType effect = VisibilityAnimationType.FADE;
	PullStyle topPullStyle;
	boolean topPullEnabled;
	boolean hideGestureEnabled;
	boolean closeGestureEnabled;
	private String fGivenName;
	
	/**
	 * Both orientations start with both bounce directions, but updateStyle replaces this with 0
	 * when "bounces" is absent.
	 */
	public WMStyle() {
		// Portrait and landscape share a back reference to the overall style
		// information.
		portrait.style = this;
		landscape.style = this;
		bounces = BOUNCES_HORIZONTAL | BOUNCES_VERTICAL;
	}
	
	/**
	 * Takes the data contained in the given JSON object, and overwrites the
	 * style information in the style object.
	 * @param obj
	 */
	public void updateStyle(JSONObject obj) {
		// Only shadow and border fields fall back to their current values. zIndex, colors,
		// bounces, gravity and effectDuration reset to defaults when their key is absent.
		VisibilityAnimationType named = VisibilityAnimationType.fromName(obj.optString("effectName", null));
		if (named != null) {
			effect = named;
		}
		// "topPull": "refresh" or "close" (or {type: ...}); "topPullEnabled" turns it off
		topPullStyle = PullStyle.parse(obj.opt("topPull"));
		topPullEnabled = obj.optBoolean("topPullEnabled", topPullStyle != null);
		hideGestureEnabled = obj.optBoolean("hideGesture", false);
		closeGestureEnabled = obj.optBoolean("closeGesture", false);
		zIndex = obj.optInt("zIndex", 0);
		shadowColor = parseWebColor(obj.optString("shadowColor", null));
		shadowOpacity = obj.optDouble("shadowOpacity", shadowOpacity);
		shadowOffset = obj.optInt("shadowOffset", shadowOffset);
		shadowRadius = obj.optInt("shadowRadius", shadowRadius);
		borderRadius = obj.optDouble("borderRadius", borderRadius);
		borderWidth = obj.optDouble("borderWidth", borderWidth);
		borderColor = parseWebColor(obj.optString("borderColor", null));
		bounces = parseBounces(obj.optString("bounces", null));
		gravity = Utils.parseGravity(obj.optString("gravity", "left|bottom"));
		
		// Gravity is copied before the orientation updates, so a "gravity" key in the JSON can
		// still override it per orientation.
		portrait.gravity = gravity;
		landscape.gravity = gravity;
	
		// Read top level first
		landscape.updateStyle(obj);
		portrait.updateStyle(obj);
		
		// Then the orientation specific values
		JSONObject sl = obj.optJSONObject("landscape");
		if (sl != null) {
			landscape.updateStyle(sl);
		}
		sl = obj.optJSONObject("portrait");
		if (sl != null) {
			portrait.updateStyle(sl);
		}
		
		effectDuration = obj.optDouble("effectDuration", 0);
	}
	
	/**
	 * Convenience method that attempts to parse a web color into
	 * an integer.
	 * @param webColor A string representing a color, e.g. "#RRGGBB" or "#AARRGGBB"
	 * @return white (-1) if null, or the parsed integer
	 */
	int parseWebColor(String webColor) {
		if (webColor == null) {
			return Color.WHITE;
		}
		// Color.parseColor throws IllegalArgumentException on an unknown color string.
		return Color.parseColor(webColor);
	}
	
	/**
	 * Parse the bounces string in the form "bounce1|bounce2|..." 
	 * @param bounces String flags to parse.  Current values are "horizontal" 
	 * 				  and "vertical"
	 * @return An int containing the bounce flags.
	 */
	int parseBounces(String bounces) {
		if (bounces == null || bounces.length() == 0) {
			return 0;
		}
		
		String[] tokens = bounces.split("\\|");
		int res = 0;
		for (final String b : tokens) {
			// Only "horizontal" ignores case; "vertical" must match exactly. Unknown tokens are
			// skipped.
			if ("horizontal".equalsIgnoreCase(b)) {
				res |= BOUNCES_HORIZONTAL;
			} else if ("vertical".equals(b)) {
				res |= BOUNCES_VERTICAL;
			}
		}
		return res;
	}
	
	public void apply(View view, boolean landscape) {
		// borderColor is the background only when a colour was given (white marks an unset one,
		// as for the shadow). A shadow below replaces that background with the drop drawable.
		if (borderColor != Color.WHITE) {
			view.setBackgroundColor(borderColor);
			int padding = (int)borderWidth;
			view.setPadding(padding, padding, padding, padding);
		}
		if (shadowColor != Color.WHITE) {
			// If the shadow color is not white, then we have actual shadow
			// information to apply.
			view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.drop));
		}
	}
	
	public void applyToFrameLayout(FrameLayout.LayoutParams lp, boolean landscape) {
		if (borderWidth > 0) {
			int inset = (int)borderWidth;
			lp.setMargins(inset, inset, inset, inset);
		}
		// This 20 must match the shadow padding in WMDim.frame(). Margins move out by the same
		// amount so the content stays in place while the shadow gets room.
		int pad = shadowColor == Color.WHITE ? 0 : 20;
		if (landscape) {
			lp.topMargin = (int)this.landscape.marginTop - pad;
			lp.leftMargin = (int)this.landscape.marginLeft - pad;
			lp.bottomMargin = (int)this.landscape.marginBottom - pad;
			lp.rightMargin = (int)this.landscape.marginRight - pad;
			lp.gravity = this.landscape.gravity;
		} else {
			lp.topMargin = (int)portrait.marginTop - pad;
			lp.leftMargin = (int)portrait.marginLeft - pad;
			lp.bottomMargin = (int)portrait.marginBottom - pad;
			lp.rightMargin = (int)portrait.marginRight - pad;
			lp.gravity = portrait.gravity;
		}
	}

	public VisibilityAnimationType getEffect() {
		return effect;
	}

	public void setEffect(VisibilityAnimationType effect) {
		this.effect = effect;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
		portrait.gravity = gravity;
		landscape.gravity = gravity;
	}

	public WMDim getLandscapeStyle() {
		return landscape;
	}

	public WMDim getPortraitStyle() {
		return portrait;
	}

	public PullStyle getTopPullStyle() {
		return topPullStyle;
	}

	public boolean getTopPullEnabled() {
		return topPullEnabled;
	}

	public boolean getHideGestureEnabled() {
		return hideGestureEnabled;
	}

	public boolean getCloseGestureEnabled() {
		return closeGestureEnabled;
	}

	public String getGivenName() {
		return fGivenName;
	}

	public void setGivenName(String name) {
		fGivenName = name;
		landscape.setGivenName(name);
		portrait.setGivenName(name);
	}
}
