/*
 * Shows a message that cannot be cancelled, with OK and Cancel buttons; the text is passed through
 * newInstanse as a fragment argument. Each button dismisses the dialog and then notifies the
 * listener set by setClickListener, if there is one.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alvovan.lib.R;

public class TwoButtonsAlertMessage extends DialogFragment {

	public static final String TAG = "Alert";
	
	private IOnclickListener mListener;
	private AlertDialog.Builder mBuilder;
	
	/**
	 * Callback for the two buttons: onPositiveClick for OK and onNegativeClick for Cancel.
	 */
	public static interface IOnclickListener{
		public abstract void onPositiveClick();
		public abstract void onNegativeClick();
	}
	
	public void setClickListener(IOnclickListener listener){
		mListener = listener;
	}
	
	public static TwoButtonsAlertMessage newInstanse(String message){
		final TwoButtonsAlertMessage alert = new TwoButtonsAlertMessage();
		final Bundle b = new Bundle();
		b.putString("message", message);
		alert.setArguments(b);
		return alert;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stays null when no arguments were set, for example when the dialog is created with the
		// constructor instead of newInstanse, and the dialog then shows no message.
		String message = null;
		final Bundle b = getArguments();
		if(b != null)
			message = b.getString("message");
		mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder.setMessage(message)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// dismissAllowingStateLoss lets the dialog close even after the activity has saved
				// its state, where plain dismiss would throw.
				dismissAllowingStateLoss();
				if(mListener != null)
					mListener.onPositiveClick();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAllowingStateLoss();
				if(mListener != null)
					mListener.onNegativeClick();
			}
		});
		// Back presses and outside touches are ignored, so the dialog closes only through the two
		// buttons or a dismiss called from code.
		this.setCancelable(false);
		return mBuilder.create(); 
	}

}
