package com.welvavia.feedly.style;

import android.view.View;

import com.welvavia.feedly.HackPredicates;
import com.welvavia.feedly.ViewAccelerationOptions;

/**
 * Picks the layer type of a web view: hardware, unless the device predicates say to keep off
 * the GPU. Built on ViewAccelerationOptions, which changes layers only where that helps.
 */
public class LayerStyle {

	private final ViewAccelerationOptions fOptions;

	private LayerStyle(View view) {
		fOptions = new ViewAccelerationOptions("layer", true);
		fOptions.init(view);
	}

	public static LayerStyle forView(View view) {
		return new LayerStyle(view);
	}

	public void update() {
		// avoidGPU() is read on every call, so calling update again picks up a changed predicate.
		// Only the default is set here; ViewAccelerationOptions applies it.
		fOptions.setDefault(HackPredicates.INSTANCE.avoidGPU() ? View.LAYER_TYPE_SOFTWARE
				: View.LAYER_TYPE_HARDWARE);
	}
}
