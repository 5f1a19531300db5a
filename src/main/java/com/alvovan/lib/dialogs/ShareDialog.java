/*
 * Offers two ways to share a message: an SMS invite screen or the system share sheet. The message
 * comes from setMessage when that is called before the dialog is built. Otherwise onCreateDialog
 * fills in ShareUtils' default SMS text. Each button logs an analytics event and then closes the
 * dialog.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alvovan.lib.R;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.invitebysms.ContactsListActivity;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.utils.ShareUtils;

public class ShareDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The default message is used only while this is still empty when the dialog is built, so
     * calling setMessage with empty text also produces the default.
     */
    private String shareMsg = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_SHARE_TINY_TAP_APP_DIALOG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.share_dialog_layout, null);
        builder.setView(rootView);

        if (shareMsg.equals("")) {
            shareMsg = ShareUtils.getMessageForShareAlvoVanBySms(getActivity());
        }

        // Both buttons use this fragment as their listener, and onClick tells them apart by id.
        Button inviteBySmsBtn = (Button) rootView.findViewById(R.id.inviteBySmsBtn);
        inviteBySmsBtn.setOnClickListener(this);
        ImageButton shareBtn = (ImageButton) rootView.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);

        AlertDialog alertDialog = builder.create();
        alertDialog.setView(rootView, 0, 0, 0, 0);
        return alertDialog;
    }

    public void setMessage(String msg) {
        shareMsg = msg;

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.inviteBySmsBtn) {
            Intent intent = new Intent(getActivity(), ContactsListActivity.class);
            // The message reaches ContactsListActivity as the smsMessage extra.
            intent.putExtra("smsMessage", shareMsg);
            getActivity().startActivity(intent);
            AnalyticsManager.getInstance().sendEvent(AnalyticsEvent.FLURRY_SHARE_ALVOVAN_BY_SMS_PRESSED);
            dismiss();
        } else {
            ShareUtils.showSystemShareDialogForShareAlvoVan(getActivity(), shareMsg);
            AnalyticsManager.getInstance().sendEvent(AnalyticsEvent.FLURRY_SHARE_ALVOVAN_BY_NATIVE_PRESSED);
        }
        dismiss();
    }
}
