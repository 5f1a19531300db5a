/*
 * Rows for the sticker packs: each row is a TextView whose text states the sticker count, with a
 * free or premium wording. The pack's thumbnail is loaded asynchronously and shown as the row's
 * left drawable.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.server.entities.StickerPack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

/**
 * The sticker packs: each row (a TextView) shows the pack's thumbnail, its sticker count and whether it is premium.
 */
public class StickerPackListAdapter extends ArrayAdapter<StickerPack> {

    private final int mResource;

    public StickerPackListAdapter(Context context, int resource, List<StickerPack> stickerPacks) {
        super(context, resource, stickerPacks);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false));
        StickerPack stickerPack = getItem(position);
        // A pack with a null sticker list is shown with a count of 0.
        int count = stickerPack.getStickerList() == null ? 0 : stickerPack.getStickerList().size();
        row.setText(getContext().getString(stickerPack.isFree() ? R.string.sticker_pack_free : R.string.sticker_pack_premium, count));

        final String thumbnail = stickerPack.getThumbnail();
        // The tag records which thumbnail this row now waits for, since a recycled row may still
        // have an earlier load pending.
        row.setTag(thumbnail);
        // The earlier pack's image is cleared so it does not show while the new one loads.
        row.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ImageLoader.getInstance().loadImage(thumbnail, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A load that finishes after the row was rebound to another pack has a different
                // URI from the tag and is dropped; a null thumbnail is never shown.
                if (thumbnail != null && thumbnail.equals(row.getTag())) {
                    row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(row.getResources(), loadedImage), null, null, null);
                }
            }
        });
        return row;
    }
}
