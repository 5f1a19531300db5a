/*
 * Builds the paints shared by the dimming and finger-animation views: one that erases pixels and
 * two dashed strokes, a shadow drawn under a foreground, all colored and sized from app resources.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.alvovan.lib.R;

class DashPaintContainer{
    /**
     * Erases wherever it draws, because the CLEAR transfer mode wipes the pixels beneath instead
     * of adding color.
     */
    Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * Black at alpha 100 of 255, so a fill with it darkens whatever lies behind by roughly 39
     * percent without hiding it.
     */
    int shadowColor = Color.argb(100,0,0,0);

    public DashPaintContainer(Context context) {
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintBM.setStrokeJoin(Paint.Join.ROUND);
        paintBM.setStrokeCap(Paint.Cap.ROUND);

        fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
        fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));


        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStyle(Paint.Style.STROKE);

        fgShadowPaintSel.setStrokeJoin(Paint.Join.ROUND);
        fgShadowPaintSel.setStrokeCap(Paint.Cap.ROUND);
        fgPaintSel.setStrokeJoin(Paint.Join.ROUND);
        fgPaintSel.setStrokeCap(Paint.Cap.ROUND);

        // Resource dimensions come back in pixels, already scaled for the screen density.
        float GAP = context.getResources().getDimension(R.dimen.dash_gap);
        float LENGTH = context.getResources().getDimension(R.dimen.dash_length);
        float width = context.getResources().getDimension(R.dimen.dash_width_thik);
        float width_shadow = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

        // Both strokes use the same dash length and gap with phase zero, so the shadow dashes line
        // up exactly under the foreground dashes.
        fgPaintSel.setPathEffect(new DashPathEffect(new float[]{LENGTH, GAP}, 0.0f));
        fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[]{LENGTH, GAP}, 0.0f));

        fgPaintSel.setStrokeWidth(width);
        // The shadow shows as an outline around each foreground dash only if its resource width is
        // larger.
        fgShadowPaintSel.setStrokeWidth(width_shadow);
    }
}
