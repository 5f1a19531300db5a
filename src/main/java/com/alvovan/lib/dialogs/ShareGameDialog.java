/*
 * Lets the user choose how to share a game (update, SMS invite or system share) and passes the
 * choice to a ShareInnerListener given to the constructor. onCreateDialog hides the SMS button
 * when the device cannot send SMS or the caller did not ask for it. It hides the update button
 * unless the user is logged in and the caller asked for it. onResume then skips the choice when
 * both stored flags are false, calling system share directly and closing.
 */
package com.alvovan.lib.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.listeners.ShareInnerListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.utils.DeviceUtils;

public class ShareGameDialog extends DialogFragment implements View.OnClickListener {

    private ShareInnerListener mShareInnerListener;
    private Boolean mShowUpdate = false;
    private Boolean mShowInviteBySms = false;

    /**
     * Leaves the listener null, which onResume handles by dismissing at once; this is also the
     * constructor the system uses when it recreates the fragment.
     */
    public ShareGameDialog() {

    }

    /**
     * Suppresses lint's ValidFragment check for this argument constructor; these values are kept
     * only in fields, not in fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public ShareGameDialog(final ShareInnerListener shareInnerListener, boolean showUpdate, boolean showInviteBySms) {
        mShareInnerListener = shareInnerListener;
        mShowUpdate = showUpdate;
        mShowInviteBySms = showInviteBySms;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_SHARE_GAME_DIALOG);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.share_game_dialog_layout, null);
        builder.setView(rootView);

        Button inviteBySmsBtn = (Button) rootView.findViewById(R.id.inviteBySmsBtn);
        inviteBySmsBtn.setOnClickListener(this);
        // Clears the flag itself, not just the button, so onResume's skip check also sees SMS as
        // unavailable.
        if (!DeviceUtils.canSendSms(getActivity())) {
            mShowInviteBySms = false;
        }
        if (!mShowInviteBySms) {
            inviteBySmsBtn.setVisibility(View.GONE);
        }

        Button updateBtn = (Button) rootView.findViewById(R.id.updateBtn);
        // The login check hides only the button and leaves mShowUpdate unchanged, so onResume
        // still counts update as wanted whenever the caller asked for it.
        if (!LoginManager.getInstance().isLoggedIn()) {
            updateBtn.setVisibility(View.GONE);
        }
        if (!mShowUpdate) {
            updateBtn.setVisibility(View.GONE);
        }

        ImageButton shareBtn = (ImageButton) rootView.findViewById(R.id.shareBtn);

        updateBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(rootView, 0, 0, 0, 0);
        return alertDialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mShareInnerListener == null) {
            dismiss();
            return;
        }
        // With both flags false, for example showUpdate false and a device that cannot send SMS,
        // only one choice is left: system share runs and the dialog closes.
        if (!mShowInviteBySms && !mShowUpdate) {
            mShareInnerListener.onSystemShare();
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        // Any id other than these two buttons, in practice the share image button, falls through
        // to system share.
        if (v.getId() == R.id.updateBtn) {
            mShareInnerListener.onUpdate();
        } else if (v.getId() == R.id.inviteBySmsBtn) {
            mShareInnerListener.onInviteBySms();
            AnalyticsManager.getInstance().sendEvent(AnalyticsEvent.FLURRY_SHARE_GAME_BY_SMS_PRESSED);
        } else {
            mShareInnerListener.onSystemShare();
            AnalyticsManager.getInstance().sendEvent(AnalyticsEvent.FLURRY_SHARE_GAME_BY_NATIVE_PRESSED);
        }
        dismiss();
    }
}
