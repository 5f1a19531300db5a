/*
 * Keeps a soundboard shape positioned but invisible: alpha is 0, no touch listener is set and
 * there is no downward shift.
 */
package com.alvovan.lib.newdrawing.shapes;

import android.content.Context;
import android.view.View;

import com.alvovan.lib.repository.model.ShapeState;

public class SoundboardShapeTop extends ShapeTop {

    public SoundboardShapeTop(Context context, ShapeState state, float scale){
        super(context, state, scale);

        setAlpha(0);
    }

    @Override
    protected OnTouchListener getOnTouchListener() {
        return null;
    }

    @Override
    public int getAdditionalSize() {
        return 0;
    }
}
