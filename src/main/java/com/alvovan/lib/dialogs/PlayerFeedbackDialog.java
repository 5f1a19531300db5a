/*
 * Shows a dialog with four buttons, each of which runs a ShareUtils action for the host activity.
 * onCreateDialog inflates the layout, and setViews finds the buttons and makes this fragment their
 * shared click listener. onClick then picks the action by the clicked view's id. Only the share
 * button needs fragment arguments: it reads a game path stored under GAME_PATH and looks the game
 * up in the Repository singleton. It then opens a game share dialog, or shows an error toast if
 * the path is empty or no game is found.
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
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ShareUtils;

public class PlayerFeedbackDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key under which the caller stores the game path before showing the dialog; the
     * share branch reads it back through getArguments().
     */
    public static final String GAME_PATH = "";

    private View mRootView;
    private Button mFeedbackBtn;
    private Button mShareBtn;
    private Button mFacebookBtn;
    private Button mDownloadAlvoVanBtn;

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
        // setViews must run after this assignment because it looks up every button inside
        // mRootView.
        mRootView = inflater.inflate(R.layout.player_feedback_dialog_layout, null);
        setViews();
        alert.setView(mRootView);
        // Create the AlertDialog object and return it
        AlertDialog alertDialog = alert.create();
        // Setting the view again on the created dialog, with zero spacing on all four sides,
        // removes the padding AlertDialog normally puts around a custom view.
        alertDialog.setView(mRootView, 0, 0, 0, 0);
        return alertDialog;
    }

    private void setViews() {
        mFeedbackBtn = (Button) mRootView.findViewById(R.id.feedbackBtn);
        mShareBtn = (Button) mRootView.findViewById(R.id.shareBtnFromPlayer);
        mFacebookBtn = (Button) mRootView.findViewById(R.id.facebookBtn);
        mDownloadAlvoVanBtn = (Button) mRootView.findViewById(R.id.downloadAlvoVan);

        mFeedbackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mFacebookBtn.setOnClickListener(this);
        mDownloadAlvoVanBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id rather than on the button fields, so any view with one of
        // these ids that reaches this listener is handled the same way.
        if (view.getId() == R.id.downloadAlvoVan) {
            ShareUtils.downloadAlvoVan(getActivity());
        } else if (view.getId() == R.id.feedbackBtn) {
            ShareUtils.giveFeedback(getActivity());
        } else if (view.getId() == R.id.shareBtnFromPlayer) {
            String gamePath = getArguments().getString(GAME_PATH);
            // TextUtils.isEmpty treats a missing argument (null) and an empty path the same, and
            // both show the same toast as a lookup that finds no game.
            if (!TextUtils.isEmpty(gamePath)) {
                Game game = Repository.getInstance().getItem(gamePath);
                if (game != null) {
                    ShareUtils.showShareDialogWithGame(getActivity(), game);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.facebookBtn) {
            ShareUtils.visitFacebookPage(getActivity());
        }
    }
}
