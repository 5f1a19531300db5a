/*
 * Shows a titled list of strings and passes the tapped string to a ChoiceListener. newInstance
 * packs the title, the values and the listener into the fragment arguments, and onCreateDialog
 * unpacks them to build the list. The listener is stored with putSerializable, which compiles only
 * because ChoiceListener is Serializable.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.alvovan.lib.listeners.ChoiceListener;

import java.util.ArrayList;

public class SingleChoiceDialog extends DialogFragment {

    public  static final String DIALOG_TITLE = "title";
    public  static final String DIALOG_VALUES = "values";
    public  static final String DIALOG_CHOICE_LISTENER = "choiceListener";


    /**
     * Use this instead of the constructor, because onCreateDialog reads all three values from the
     * arguments and converts the values list without a null check.
     */
    public static SingleChoiceDialog newInstance(String dialogTitle, ArrayList<String> dialogValues, ChoiceListener choiceListener) {
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, dialogTitle);
        args.putStringArrayList(DIALOG_VALUES, dialogValues);
        args.putSerializable(DIALOG_CHOICE_LISTENER, choiceListener);
        singleChoiceDialog.setArguments(args);
        return singleChoiceDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogTitle = getArguments().getString(DIALOG_TITLE);
        final ArrayList<String> dialogValuesArrayList = getArguments().getStringArrayList(DIALOG_VALUES);
        // The builder takes CharSequence items, so the list is copied into an array in the same
        // order, and each tapped position maps back to the same string.
        CharSequence[] dialogValuesCharSequence = dialogValuesArrayList.toArray(new CharSequence[dialogValuesArrayList.size()]);
        final ChoiceListener choiceListener = (ChoiceListener) getArguments().getSerializable(DIALOG_CHOICE_LISTENER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle)
                .setItems(dialogValuesCharSequence, new DialogInterface.OnClickListener() {
                    // which is the tapped item's position; for example, 1 selects the second
                    // value.
                    public void onClick(DialogInterface dialog, int which) {
                        choiceListener.onChoiceSelected(dialogValuesArrayList.get(which));
                    }
                });

        return builder.create();

    }

}
