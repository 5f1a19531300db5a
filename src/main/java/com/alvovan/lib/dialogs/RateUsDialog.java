/*
 * Asks the user for a star rating and, when they press OK, either thanks them or opens a second
 * dialog that asks them to rate on the store, logging the rating to analytics. The
 * RATED_THE_APP_ALREADY preference is set to true when the dialog is created, and again on OK,
 * cancel and dismiss, so it is true however the dialog ends. mRootView is inflated in
 * onCreateDialog but searched in onCreateView, which relies on the fragment building its dialog
 * before it asks for its view.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.enums.sharedPrefKey;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.SharedPrefManager;

import java.util.HashMap;
import java.util.Map;

public class RateUsDialog extends DialogFragment {

    private View mRootView;
    private RatingBar mRatingBar;
    private TextView mRatingText;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closing with back or an outside touch also sets the flag.
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_RATE_US_DIALOG);
        // Set before the user does anything, so merely showing the dialog sets the flag.
        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.dialog_rate_us, null);
        builder.setView(mRootView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A rating of 3 stars or fewer gets only a thanks toast; anything above 3,
                        // for example 3.5 or 4, opens RateUsOnPlayDialog.
                        if (mRatingBar.getRating() <= 3) {
                            Toast.makeText(getActivity(), getString(R.string.thanks), Toast.LENGTH_LONG).show();
                        } else {
                            RateUsOnPlayDialog rateUsOnPlayDialog = new RateUsOnPlayDialog();
                            rateUsOnPlayDialog.show(getFragmentManager(), "RateUsOnPlayDialog");
                        }
                        Map<String, String> params = new HashMap<>();
                        // The float rating is sent as text; for example, 4.0f becomes "4.0".
                        params.put(AnalyticsEvent.PARAM_RATE_APP_VALUE.getName(), String.valueOf(mRatingBar.getRating()));
                        AnalyticsManager.getInstance().sendEventWithParams(AnalyticsEvent.FLURRY_RATE_APP_PRESSED, params);
                        SharedPrefManager.getInstance().putBoolean(sharedPrefKey.RATED_THE_APP_ALREADY.getValue(), true);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view built in onCreateDialog instead of inflating a new one; returning the
        // base Fragment result (null) keeps the builder-set content as the dialog's view.
        mRatingBar = (RatingBar) mRootView.findViewById(R.id.rateUsRatingBar);
        mRatingText = (TextView) mRootView.findViewById(R.id.rateUsRatingText);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
