/*
 * Shows a settings popover for a text input activity whose only control is a row showing the
 * thumbnail of the linked photo; tapping the row opens a LinksPopover to pick another photo. The
 * popover and the jump row are kept in static fields, so each call replaces what the previous call
 * stored, and updateLinkView always works on the latest popover. After a pick, the new index is
 * stored on the activity, and the thumbnail is redrawn only if that index falls inside the photo
 * list.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class TextInputSettingsPopover {

    /**
     * Set by showPopover and read by updateLinkView for its context, so updateLinkView must run
     * only after showPopover.
     */
    private static PopoverView msPopoverView;
    private static View mJumpView;

    public static PopoverView showPopover(final BaseActivity activity, final ViewGroup parentView, final View view, final MutableActivityType mutableActivityType, final List<MutablePhoto> photos) {
        // A null photo list yields no popover and a null return.
        if (photos == null) {
            return null;
        }


        msPopoverView = new PopoverView(activity, R.layout.text_input_settings_popover);
        msPopoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250f, activity), (int) Utils.convertDpToPixel(80f, activity)));
        msPopoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);
        mJumpView = msPopoverView.findViewById(R.id.jump_to_page);
        updateLinkView(mutableActivityType, photos);

        mJumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The links popover is anchored on the original view, not the tapped row, and
                // preselects the current link.
                final LinksPopover popover = LinksPopover.showPopover(activity, parentView, view, photos, mutableActivityType.getLinkToPhoto());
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
                        mutableActivityType.setLinkToOtherPhoto(popover.getSelectedPhotoIndex());
                        int selectedIndex = popover.getSelectedPhotoIndex();
                        // Redraws only for an index inside the list, for example 2 in a list of 5;
                        // a negative or too-large index leaves the old thumbnail on screen.
                        if (selectedIndex >= 0 && selectedIndex < photos.size()) {
                            updateLinkView(mutableActivityType, photos);
                        }
                    }

                });
            }
        });

        return msPopoverView;
    }


    protected static void updateLinkView(ActivityType activityType, List<MutablePhoto> photos) {
        // A null activity leaves the image untouched.
        if (null != activityType) {

            DisplayMetrics metrics = msPopoverView.getContext().getResources().getDisplayMetrics();
            int index = activityType.getLinkToPhoto();
            ImageView popoverLinkImage = (ImageView) mJumpView.findViewById(R.id.jump_to_page_image_view);

            // A negative link index means no linked photo, so the image is hidden but keeps its
            // layout space.
            if (activityType.getLinkToPhoto() >= 0) {
                popoverLinkImage.setVisibility(View.VISIBLE);

                Bitmap bitmap = photos.get(index).getThumbImage(metrics.densityDpi);

                popoverLinkImage.setImageBitmap(bitmap);
            } else {
                popoverLinkImage.setVisibility(View.INVISIBLE);
            }
        }
    }

}
