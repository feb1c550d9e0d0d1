/*
 * Shows an upgrade dialog with buy, More... and Later buttons, and forwards every button press to
 * a listener given to newInstance. That listener sits in a static field, so all instances share it
 * and the latest newInstance call wins. The inner TimeOut task counts down seconds and rewrites
 * the Later button's text. When the count reaches zero it enables the button and restores the
 * plain text. onCancel and onDismiss cancel that task whenever one is set.
 */
package com.jallaza.remotec.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.jallaza.remotec.R;

public class UpgradeReminderPopup extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Static, so an instance rebuilt from its empty arguments bundle still reaches it; each
	 * newInstance call overwrites it.
	 */
	private static DialogInterface.OnClickListener	clickListener;
	private TimeOut							timeOutTask;

	/**
	 * Create a new instance that forwards its button clicks to the given listener.
	 */
	public static UpgradeReminderPopup newInstance(DialogInterface.OnClickListener clickListener) {
		UpgradeReminderPopup f = new UpgradeReminderPopup();
		Bundle args = new Bundle();
		f.setArguments(args);
		UpgradeReminderPopup.clickListener = clickListener;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
		alertDialog.setView(R.layout.dialog_upgrade_reminder);

		alertDialog.setCancelable(true);
		alertDialog.setTitle("Upgrade");

		alertDialog.setNeutralButton("More...", this);
		// This label is replaced below by the later_timeout string once the dialog exists.
		alertDialog.setNegativeButton("Later( 5 )", this);
		alertDialog.setPositiveButton("buy", this);

		// show() is called here because getButton only returns the buttons once the dialog has
		// been created; the already shown dialog is then handed back to DialogFragment.
		AlertDialog dialog = alertDialog.show();
		
		Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setEnabled(true);
		negativeButton.setText(getString(R.string.later_timeout));
		
		ApplicationInfo info = getContext().getApplicationInfo();
		// Only enable the negative button immediately if we are debugging.
		if((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
			negativeButton.setEnabled(true);
		}
		
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops the countdown so it no longer writes to the button once the dialog is gone;
		// cancel(true) also interrupts the sleeping worker thread.
		super.onCancel(dialog);
		if(timeOutTask != null){
			timeOutTask.cancel(true);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissal stops the countdown as well, since a dialog can be dismissed without being
		// cancelled.
		super.onDismiss(dialog);
		if(timeOutTask != null){
			timeOutTask.cancel(true);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, passed on
		// unchanged.
		if (clickListener != null) {
			clickListener.onClick(dialog, which);
		}
	}
	
	class TimeOut extends AsyncTask<Void, Integer, Void>{

		UpgradeReminderPopup popup;
		private int remainingSeconds;
		private TextView negativeButton;
		private String laterText;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read on the UI thread before the countdown begins, so every update reuses the same
			// base text.
			laterText = popup.getString(R.string.later_timeout);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Count down once per second, publishing the remaining seconds.
			for(int i = 0; i <= remainingSeconds; i++){
				try {
					// Publishes remainingSeconds down to 0: with 5 it sends 5, 4, 3, 2, 1, 0 and
					// sleeps one second after each, about six seconds in all.
					publishProgress(remainingSeconds - i);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt, such as the one cancel(true) sends, ends the countdown early.
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			handleFinished(result);
		}
		
		protected void handleFinished(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateCountdown(progress);
		}
		
		protected void updateCountdown(Integer... progress){
			if(negativeButton == null || progress == null || progress.length <= 0)
				return;

			// Zero ends the countdown: the button is enabled and its plain text restored. Any
			// higher value, say 3, renders as the base text followed by ( 3 ).
			if(progress[0] <= 0){
				negativeButton.setEnabled(true);
				negativeButton.setText(laterText);
			} else {
				negativeButton.setText(String.format("%s( %d )", laterText, progress[0]));
			}
		}
	}
}
