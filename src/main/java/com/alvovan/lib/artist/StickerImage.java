/*
 * A view for one image on the Artist picture. The type fixes its layout: stickers wrap their
 * content and keep their aspect ratio, while backgrounds and foregrounds match the parent. Each
 * drawable change is reported to the OnImageChangeListner, if one is set. A text sticker draws its
 * string into a bitmap, and editText replaces that bitmap through a dialog.
 */
package com.alvovan.lib.artist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * One image on the Artist picture: a sticker (type 0, moved, scaled and turned by StickerLayout), a background
 * (type 1) or a foreground (type 3) filling the picture, or a text sticker made from a string (tap it to edit).
 */
public class StickerImage extends ImageView {

    public static final int TYPE_STICKER = 0;
    public static final int TYPE_BACKGROUND = 1;
    public static final int TYPE_FOREGROUND = 3;

    public interface OnImageChangeListner {
        void onImageChanged(StickerImage sticker);
    }

    private final int mStickerType;
    private String mText;
    private OnImageChangeListner mOnImageChangeListener;

    public StickerImage(Context context, int stickerType) {
        super(context);
        mStickerType = stickerType;
        // Stickers wrap their content and adjust bounds to keep the image's ratio; the other types
        // fill the picture.
        int size = stickerType == TYPE_STICKER ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
        setAdjustViewBounds(stickerType == TYPE_STICKER);
    }

    public StickerImage(Context context, String text) {
        // A text sticker is an ordinary sticker whose image is drawn from the text; no listener is
        // set yet, so this first drawing reports nothing.
        this(context, TYPE_STICKER);
        setText(text);
    }

    public int getStickerType() {
        return mStickerType;
    }

    public void setOnImageChangeListener(OnImageChangeListner listener) {
        mOnImageChangeListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // setImageBitmap goes through setImageDrawable, so redrawn text also reaches the listener.
        if (mOnImageChangeListener != null) {
            mOnImageChangeListener.onImageChanged(this);
        }
    }

    boolean isText() {
        return mText != null;
    }

    /** Draws the text into the sticker's image. */
    private void setText(String text) {
        mText = text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 32sp is converted to pixels with the display's metrics, so the text size scales with
        // density and the font-size setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // At least 1 pixel on each side, since Bitmap.createBitmap rejects a zero width or height,
        // for example for an empty string.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline sits at -ascent (ascent is negative), so glyph tops touch y 0; with ascent
        // -30 and descent 8, the height is 38 and the baseline is 30.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        setImageBitmap(bitmap);
    }

    /** Lets the user type the text of a text sticker. */
    void editText() {
        final EditText editText = new EditText(getContext());
        editText.setText(mText);
        editText.selectAll();
        new AlertDialog.Builder(getContext())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input keeps the old text and image.
                        if (editText.getText().length() > 0) {
                            setText(editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
