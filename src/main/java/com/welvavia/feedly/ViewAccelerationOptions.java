/*
 * Decides once per instance whether layer-type switching is allowed on this device. When it is,
 * the class remembers a default layer type and switches the view back to it on request. When
 * switching is disabled, every call does nothing and reports false.
 */
package com.welvavia.feedly;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import com.welvavia.feedly.utils.Logger;

public class ViewAccelerationOptions {
    private static final boolean IS_ICS = HackPredicates.INSTANCE.isIceCreamSandwitchDevice();

    private View fView;
    private final Logger fLog;
    private int fDefault;
    private boolean fEnabled;

    public ViewAccelerationOptions(String name, boolean enabled) {
        this(name, enabled, true);
    }

    public ViewAccelerationOptions(String name, boolean userEnabled, boolean requireIcs) {
        // layer control is used only below API 21; on ICS devices always,
        // otherwise from API 13 on unless requireIcs is set
        fEnabled = userEnabled
                && (IS_ICS || (!requireIcs && Build.VERSION.SDK_INT >= 13))
                && Build.VERSION.SDK_INT < 21;
        fLog = Logger.getLogger(name + ".vao");
    }

    /**
     * Must run before setDefault or restoreDefault when switching is enabled, because update reads
     * fView.
     */
    public void init(View view) {
        fView = view;
        if (fEnabled) {
            fDefault = fView.getLayerType();
        }
    }

    public void setDefault(int layerType) {
        fDefault = layerType;
        update(fDefault, null);
    }

    public boolean restoreDefault() {
        return update(fDefault, null);
    }

    /**
     * Changes the layer only when switching is enabled and the requested type differs from the
     * current one. It returns true exactly when a change was made.
     */
    private boolean update(int layerType, Paint paint) {
        if (fEnabled == false) return false;
        if (fView.getLayerType() != layerType) {
            fView.setLayerType(layerType, paint);
            return true;
        }
        return false;
    }

    /**
     * Maps layer constants to short labels; any other value is printed as its number, for example
     * 7 gives "7".
     */
    private String layerToString(int layerType) {
        switch (layerType) {
        case View.LAYER_TYPE_HARDWARE:
            return "h/w";
        case View.LAYER_TYPE_NONE:
            return "none";
        case View.LAYER_TYPE_SOFTWARE:
            return "s/w";
        default:
            return String.valueOf(layerType);
        }
    }

}
