/*
 * Grid cells for a pack's stickers: each cell is the inflated item layout, cast to ImageView, with
 * the sticker's thumbnail loaded through ImageManager.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.alvovan.lib.managers.ImageManager;
import com.alvovan.lib.server.entities.Sticker;

import java.util.List;

/**
 * The stickers of one pack as thumbnails; the item layout is an ImageView.
 */
public class StickerPackGridAdapter extends ArrayAdapter<Sticker> {

    private final int mResource;

    public StickerPackGridAdapter(Context context, int resource, List<Sticker> stickers) {
        super(context, resource, stickers);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; the layout's root must be an ImageView, or the cast fails.
        ImageView imageView = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResource, parent, false));
        ImageManager.getInstance().loadImage(getItem(position).getThumbnail(), imageView);
        return imageView;
    }
}
