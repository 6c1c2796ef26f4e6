/*
 * Keeps the last child view of a float-text layer, captured when built, so undo() can remove it,
 * clear the layer's focused text and report the new child count.
 */
package com.vallenor.mobile.util.image.contruct;

import android.view.View;

import com.vallenor.mobile.util.view.FloatTextsView;

public class FloatTextData {
    View conView;
    FloatTextsView layer;

    public void undo() {
        this.layer.removeView(this.conView);
        this.layer.setFocusTextView(null);
        this.layer.callChildCountChange();
    }

    public FloatTextData() {
    }

    public FloatTextData(FloatTextsView txtLayer) {
        if (txtLayer != null && txtLayer.getChildCount() != 0) {
            this.layer = txtLayer;
            this.conView = this.layer.getChildAt(this.layer.getChildCount() - 1);
        }
    }
}
