/*
 * Shows a list of pages as a popover so the user can pick the page a shape links to, and keeps the
 * choice in selectedPhotoIndex. A caller reads getSelectedPhotoIndex after dismissal; tapping a
 * page, tapping the chosen page again, or pressing delete all close the popover.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.adapters.PagesAdapter;
import com.alvovan.lib.dialogs.NoteDialog;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LinksPopover extends PopoverView {

    /**
     * Means no page is linked.
     */
    public static final int DEFAULT_INDEX = -1;
    private int selectedPhotoIndex = DEFAULT_INDEX;

    public LinksPopover(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public int getSelectedPhotoIndex() {
        return selectedPhotoIndex;
    }

    public static LinksPopover showPopover(final BaseActivity activity, final ViewGroup parentView, View view, final List<MutablePhoto> photos, final int selectedPhotoIndex) {
        final LinksPopover popoverView = new LinksPopover(activity, R.layout.links_popover_layout);

        // The height fits up to three rows of 140 dp plus 40 dp; five pages gives 3 × 140 + 40 =
        // 460 dp, and none gives 40 dp.
        int cellsCount = photos.size();
        if (cellsCount > 3)
            cellsCount = 3;
        int height = (cellsCount * 140) + 40;
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(240, activity), (int) Utils.convertDpToPixel(height,
                activity)));
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);
        popoverView.setDissmissOnTouch(true);
        popoverView.selectedPhotoIndex = selectedPhotoIndex;

        final View deleteButton = popoverView.findViewById(R.id.delete_link_button);
        // Delete is offered only if a page was already linked, or after any tap in the list.
        deleteButton.setVisibility(selectedPhotoIndex >= 0 ? View.VISIBLE : View.INVISIBLE);
        ListView listView = (ListView) popoverView.findViewById(R.id.pagesListView);

        // Copied into a List<Photo> because a List<MutablePhoto> cannot be passed where a
        // List<Photo> is expected.
        final List<Photo> photosIm = new ArrayList<Photo>(photos);

        listView.setAdapter(new PagesAdapter(activity, photosIm, new PagesAdapter.PagesAdapterListener() {
            @Override
            public void setPageSelectedIndex(int index) {
                deleteButton.setVisibility(View.VISIBLE);
                // Tapping the current selection clears it back to no link.
                if (popoverView.selectedPhotoIndex == index)
                    popoverView.selectedPhotoIndex = -1;
                else {
                    Photo photo = photosIm.get(index);
                    // A page that is not ready can still be chosen; the user only gets a note
                    // saying it needs an activity.
                    if(!photo.isReady()) {
                        NoteDialog noteDialog = new NoteDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("title", activity.getString(R.string.add_activity));
                        bundle.putString("note", activity.getString(R.string.please_add_an_activity_to_the_selected_page_otherwise_the_game_will_continue_to_the_following_page));
                        noteDialog.setArguments(bundle);
                        noteDialog.show(activity.getSupportFragmentManager(), "NoteDialog");
                    }
                    popoverView.selectedPhotoIndex = index;

                }
                popoverView.dissmissPopover(true);
            }

            @Override
            public int getSelectedPageIndex() {
                return popoverView.selectedPhotoIndex;
            }

            @Override
            public String getPageDescription(int index) {
                return photos.get(index).getPhotoDescription();
            }
        }));

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the link and closes, leaving the caller to store no link.
                popoverView.selectedPhotoIndex = -1;
                popoverView.dissmissPopover(true);
            }
        });

        // Applies the bundled medium font to every view in the popover.
        UiUtils.setTypefaceToAllObject(popoverView, Typeface.createFromAsset(activity.getAssets(), "font-medium.ttf"));

        return popoverView;
    }
}
