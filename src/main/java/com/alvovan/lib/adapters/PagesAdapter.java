/*
 * Lists Photo items as numbered page thumbnails, each with a description, for picking one page.
 * The selected index lives in the PagesAdapterListener, not in the adapter. A tap on a row or on
 * its thumbnail calls setPageSelectedIndex and then notifyDataSetChanged, so every row is bound
 * again. Rows are recycled through a PageViewWrapper kept in each view's tag. The frame bitmaps
 * and the font are loaded once, in the constructor.
 */
package com.alvovan.lib.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.UiUtils;

import java.util.List;

public class PagesAdapter extends ArrayAdapter<Photo> {

    /**
     * Supplies descriptions and holds the selected index; getView returns null while it is null.
     */
    PagesAdapterListener listener;
    BitmapDrawable frame;
    BitmapDrawable selectedFrame;
    Typeface normaltypeface;

    public PagesAdapter(Context context, List<Photo> objects, PagesAdapterListener listener) {
        // getView inflates page_item itself, so this adapter's getView does not use the -1
        // resource and field ids.
        super(context, -1, -1, objects);
        Log.d("Bitmap", "Bitmap creating frames for table");
        this.frame = new BitmapDrawable(ImageUtils.decodeResource(context.getResources(), R.drawable.frame));
        this.selectedFrame = new BitmapDrawable(ImageUtils.decodeResource(context.getResources(), R.drawable.frame_selcted));
        this.normaltypeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (parent == null || listener == null) {
            return null;
        }

        PageViewWrapper pageViewWrapper;
        View rootView = convertView;

        // Only a newly inflated row gets a wrapper and the font. A recycled view already carries
        // both, in its tag and in its text views.
        if (rootView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.page_item, null);

            pageViewWrapper = new PageViewWrapper(rootView);
            UiUtils.setTypefaceToAllObject(rootView, normaltypeface);
            rootView.setTag(pageViewWrapper);
        } else {
            pageViewWrapper = (PageViewWrapper) rootView.getTag();
        }

        Photo photo = this.getItem(position);

        if (listener.getSelectedPageIndex() == position) {
        }

        // The thumbnail is decoded for the screen density on every bind and shown as the
        // background. Clearing the image drawable keeps the foreground of a reused view empty.
        pageViewWrapper.pageImageView.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), photo.getThumbImage(getContext().getResources().getDisplayMetrics().densityDpi)));
        pageViewWrapper.pageImageView.setImageDrawable(null);
        pageViewWrapper.engineImageView.setImageResource(photo.getEngineBitmapResource());
        // Pages are numbered from 1, so position 0 shows 1.
        pageViewWrapper.pageTextView.setText("" + (position + 1));
        pageViewWrapper.questionTextView.setText(listener.getPageDescription(position));

        // A new listener is set on each bind so that it captures this row's current position, not
        // the one the recycled view last showed.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PagesAdapter.this.listener.setPageSelectedIndex(position);
                // Rebinding all rows lets each one read the new selection from the listener.
                PagesAdapter.this.notifyDataSetChanged();
            }
        });

        pageViewWrapper.pageImageView.setOnTouchListener(touchListenerForPosition(position));

        return rootView;
    }

    /**
     * Darkens the thumbnail while it is pressed, using black at alpha 25 of 255 (about 10%), and
     * selects the page only if the finger lifts inside the view. getX and getY are relative to the
     * view, while getHitRect is in parent coordinates, so the view's left and top are added. For a
     * view at left 10 and top 20, sized 100 by 80, a release at x 50, y 30 checks 60,50 and
     * selects the page. A release at x 120 checks 130 and does not.
     */
    private View.OnTouchListener touchListenerForPosition(final int position) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(Color.argb(25, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        Rect rect = new Rect();
                        v.getHitRect(rect);
                        v.invalidate();
                        if (rect.contains((int) event.getX() + v.getLeft(), (int) event.getY() + v.getTop())) {
                            PagesAdapter.this.listener.setPageSelectedIndex(position);
                            PagesAdapter.this.notifyDataSetChanged();
                        }
                        v.invalidate();
                        break;
                    // A cancelled gesture only removes the tint and selects nothing.
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                // Returning true consumes every event on the thumbnail, so selection there comes
                // from ACTION_UP rather than from the row's click listener.
                return true;
            }
        };
    }

    /**
     * Caches the child view lookups of one row, so a recycled row skips findViewById.
     */
    private static class PageViewWrapper {

        ImageView pageImageView;
        TextView pageTextView;
        TextView questionTextView;
        ImageView engineImageView;
        LinearLayout backgroundView;

        PageViewWrapper(View view) {
            pageImageView = (ImageView) view.findViewById(R.id.page_image_view);
            pageTextView = (TextView) view.findViewById(R.id.page_text_view);
            questionTextView = (TextView) view.findViewById(R.id.question_text_view);
            engineImageView = (ImageView) view.findViewById(R.id.engine_image_view);
            backgroundView = (LinearLayout) view.findViewById(R.id.background);
        }

    }

    /**
     * Implemented by the owner of the page list, which keeps the selection across rebinds.
     */
    public interface PagesAdapterListener {

        public String getPageDescription(int position);

        public int getSelectedPageIndex();

        public void setPageSelectedIndex(int index);
    }

}
