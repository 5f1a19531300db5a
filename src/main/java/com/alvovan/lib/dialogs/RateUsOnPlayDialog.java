/*
 * Shows a follow-up dialog that logs a screen event when it is built. Its single positive button
 * asks ShareUtils to open the app's store listing URL for the host activity.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.utils.ShareUtils;

public class RateUsOnPlayDialog extends DialogFragment {

    private View mRootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_RATE_US_DIALOG_ON_PLAY);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.dialog_rate_us_on_market, null);
        builder.setView(mRootView)
                .setPositiveButton(R.string.lets_do_it, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button is wired; closing the dialog any other way just
                        // dismisses it.
                        ShareUtils.openExternalUrl(getActivity(), "https://play.google.com/store/apps/details?id=it.alvovan.market");
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
