/*
 * Shows a list of publish settings in a popover pointing at the given view and reports the tapped
 * one to a listener. The bubble is 250dp wide and 48dp per row for at most six rows; the titles go
 * to a ListView through an ArrayAdapter in the same order as the settings, so a tapped position
 * maps straight back to its setting. A tap notifies the listener, then starts a fading dismissal.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UploadSettingsPopover {

    public interface UploadSettingsListener {
        void settingSelected(PublishOptionsResponse.IDTitle setting);
    }

    private static final int MAX_VISIBLE_ROWS = 6;

    public static PopoverView showPopover(BaseActivity activity, ViewGroup parentView, View view,
                                          final List<PublishOptionsResponse.IDTitle> settings, final UploadSettingsListener listener) {
        final PopoverView popoverView = new PopoverView(activity, R.layout.upload_settings_popover_layout);
        // Height follows the count up to six rows, so longer lists scroll inside the ListView: ten
        // settings still give 288dp. An empty list gives 0dp, leaving only the bubble's padding.
        int rows = Math.min(settings.size(), MAX_VISIBLE_ROWS);
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250f, activity), (int) Utils.convertDpToPixel(rows * 48f, activity)));
        popoverView.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        List<String> titles = new ArrayList<String>();
        for (PublishOptionsResponse.IDTitle setting : settings) {
            titles.add(setting.title);
        }
        ListView listView = (ListView) popoverView.findViewById(R.id.upload_settings_list_view);
        listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.upload_settings_list_item, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Position indexes the original list, which matches the titles' order; the
                // listener runs before the popover starts to fade.
                listener.settingSelected(settings.get(position));
                popoverView.dissmissPopover(true);
            }
        });

        return popoverView;
    }
}
