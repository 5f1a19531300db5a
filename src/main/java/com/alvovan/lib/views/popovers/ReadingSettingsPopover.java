/*
 * Shows a small settings popover for a reading activity, anchored to a given view, with a
 * tap-to-continue checkbox and a thumbnail of the page the activity links to. showPopover builds
 * and shows the popover, wires the checkbox and the jump row, and registers delegates. The
 * checkbox value is written back to the activity only when the popover is about to dismiss.
 * Tapping the jump row opens a LinksPopover; after it closes, the chosen index is stored on the
 * activity and updateLinkView redraws the thumbnail from the links list at that index.
 */
package com.alvovan.lib.views.popovers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class ReadingSettingsPopover extends PopoverView {

    /**
     * Activity edited by this popover; updateLinkView reads it to decide whether to show a
     * thumbnail and which one.
     */
    MutableActivityType readingActivity;

    private ImageView linkImageView;
    private List<MutablePhoto> links;

    public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, View view, final MutableActivityType reading, final List<MutablePhoto> links) {
        // A null activity yields no popover, so callers must handle a null return.
        if (reading == null) {
            return null;
        }


        final ReadingSettingsPopover popoverView = new ReadingSettingsPopover(activity, R.layout.reading_settings_popover_layout);
        // Content is 300 by 160 dp, converted to pixels for the current display density.
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(300f, activity), (int) Utils.convertDpToPixel(160f, activity)));
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        final CheckBox checkbox = (CheckBox) popoverView.findViewById(R.id.tap_to_continue_check_box);
        // The checkbox is the inverse of the advance flag: checked means the activity waits for a
        // tap instead of going on after the question finishes playing.
        checkbox.setChecked(!reading.shouldGoNextAfterQuestionFinishPlaying());

        // Tapping anywhere on the row flips the checkbox, so the whole row acts as the hit target.
        popoverView.findViewById(R.id.tap_to_continue_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkbox.setChecked(!checkbox.isChecked());
            }
        });

        // These three fields are assigned before updateLinkView runs, because it reads all of
        // them.
        popoverView.readingActivity = reading;

        popoverView.links = links;
        popoverView.linkImageView = (ImageView) popoverView.findViewById(R.id.jump_to_page_image_view);
        popoverView.updateLinkView();

        final ReadingSettingsPopover readingPopover = popoverView;
        View jumpView = popoverView.findViewById(R.id.jump_to_page_layout);
        jumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The links popover is anchored on the tapped row and preselects the activity's
                // current link index.
                final LinksPopover popover = LinksPopover.showPopover(activity, parentView, v, links, reading.getLinkToPhoto());
                popover.setDelegate(new PopoverView.PopoverViewDelegate() {
                    @Override
                    public void popoverViewWillShow(PopoverView view) {

                    }

                    @Override
                    public void popoverViewDidShow(PopoverView view) {

                    }

                    @Override
                    public void popoverViewWillDismiss(PopoverView view) {

                    }

                    @Override
                    public void popoverViewDidDismiss(PopoverView view) {
                        // Stores the chosen index only once the links popover has fully closed,
                        // then redraws this popover's thumbnail from it.
                        reading.setLinkToOtherPhoto(popover.getSelectedPhotoIndex());

                        readingPopover.updateLinkView();
                    }
                });
            }

        });

        popoverView.setDelegate(new PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                // Saved on will-dismiss, inverting the checkbox back into the advance flag.
                reading.setAdvance(!checkbox.isChecked());
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {

            }
        });

        return popoverView;
    }

    public ReadingSettingsPopover(Context context, int resourceId) {
        super(context, resourceId);
    }

    private void updateLinkView() {

        if (readingActivity.shouldLinkToPhoto()) {
            linkImageView.setVisibility(View.VISIBLE);
            DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();

            // The thumbnail is taken from the photo at the activity's stored link index, rendered
            // for the screen density in dpi.
            Bitmap bmp = links.get(readingActivity.getLinkToPhoto()).getThumbImage(metrics.densityDpi);

            linkImageView.setImageBitmap(bmp);
        } else {
            // INVISIBLE rather than GONE, so the image keeps its space in the layout.
            linkImageView.setVisibility(View.INVISIBLE);
        }
    }

}
