package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvovan.lib.R;

/**
 * Note with a title and a text (arguments "title" and "note") and an OK button.
 */
public class NoteDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("note"))
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
