/*
 * Shows a two-button question dialog whose title, question and button labels come from fragment
 * arguments stored under the DIALOG_ keys. onCreateDialog inflates the layout and calls setViews.
 * setViews fills in the text and replaces the button labels and the negative button's background
 * only when the arguments supply values. Clicking either button calls the matching method on the
 * listener given to setSelectionListener, if there is one, and then dismisses the dialog. The
 * listener lives only in a field, not in the arguments.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvovan.lib.R;

public class QuestionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys; setViews reads every value through getArguments(), so the caller must set
     * arguments before the dialog is shown.
     */
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_QUESTION = "question";
    public static final String DIALOG_POSITIVE_BTN_TEXT = "positiveBtnText";
    public static final String DIALOG_NEGATIVE_BTN_TEXT = "negativeBtnText";
    public static final String DIALOG_POSITIVE_BTN_COLOR = "positiveBtnColor";
    public static final String DIALOG_NEGATIVE_BTN_COLOR = "negativeBtnColor";

    private View mRootView;
    private TextView mTitleTextView;
    private TextView mQuestionTextView;
    private Button mPositiveBtn;
    private Button mNegativeBtn;

    /**
     * Optional; when it is null, a click only dismisses the dialog.
     */
    private OnDialogSelectionListener mDialogSelectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRootView = inflater.inflate(R.layout.question_dialog_layout, null);
        setViews();
        alert.setView(mRootView);
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = alert.create();
        // Zero spacing on all sides removes the default padding AlertDialog puts around a custom
        // view.
        alertDialog.setView(mRootView, 0, 0, 0, 0);
        return alertDialog;
    }

    private void setViews() {
        mTitleTextView = (TextView) mRootView.findViewById(R.id.title);
        mQuestionTextView = (TextView) mRootView.findViewById(R.id.question);
        mPositiveBtn = (Button) mRootView.findViewById(R.id.positiveBtn);
        mNegativeBtn = (Button) mRootView.findViewById(R.id.negativeBtn);

        // If a key is absent, getString returns null and the text view is left empty.
        mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
        mQuestionTextView.setText(getArguments().getString(DIALOG_QUESTION));

        mPositiveBtn.setOnClickListener(this);
        mNegativeBtn.setOnClickListener(this);

        String positiveBtnText = getArguments().getString(DIALOG_POSITIVE_BTN_TEXT);
        String negativeBtnText = getArguments().getString(DIALOG_NEGATIVE_BTN_TEXT);
        // getInt returns 0 for a missing key, and the check below treats 0 as "keep the layout's
        // background".
        int positiveBtnColor = getArguments().getInt(DIALOG_POSITIVE_BTN_COLOR);
        int negativeBtnColor = getArguments().getInt(DIALOG_NEGATIVE_BTN_COLOR);

        // Labels are replaced only for non-empty text, so otherwise the layout's default labels
        // stay.
        if (!TextUtils.isEmpty(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        }

        if (!TextUtils.isEmpty(negativeBtnText)) {
            mNegativeBtn.setText(negativeBtnText);
        }

        // The value is used as a drawable resource id: any positive id replaces the negative
        // button's background.
        if (negativeBtnColor > 0) {
            mNegativeBtn.setBackgroundResource(negativeBtnColor);
        }
    }

    @Override
    public void onClick(View view) {
        // The listener runs before dismiss, so its callback executes while the dialog is still
        // showing.
        if (view.getId() == R.id.positiveBtn) {
            if (mDialogSelectionListener != null) {
                mDialogSelectionListener.onPositiveSelection();
            }
            dismiss();
        } else if (view.getId() == R.id.negativeBtn) {
            if (mDialogSelectionListener != null) {
                mDialogSelectionListener.onNegativeSelection();
            }
            dismiss();
        }
    }

    public void setSelectionListener(OnDialogSelectionListener dialogSelectionListener) {
        mDialogSelectionListener = dialogSelectionListener;
    }

    /**
     * Callback for the two buttons; each click calls exactly one of these methods.
     */
    public interface OnDialogSelectionListener {
        public void onPositiveSelection();

        public void onNegativeSelection();
    }
}
