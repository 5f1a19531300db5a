/*
 * onCreateDialog builds the dialog from the fragment's arguments; the button has no listener, so
 * pressing it only closes the dialog.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.alvovan.lib.R;

/**
 * One-button alert (argument "message"), shown with the tag "Alert".
 */
public class AlertMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = null;
        final Bundle b = getArguments();
        // With no arguments, message stays null and the dialog shows no text.
        if (b != null)
            message = b.getString("message");
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .create();
    }

}
