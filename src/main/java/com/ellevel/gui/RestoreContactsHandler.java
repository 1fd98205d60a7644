/*
 * Turns progress messages from a contacts restore into text in the results view, picking the
 * branch by which Bundle key the message carries. A "total" message opens progress dialog 1 if it
 * is not already showing and saves the text shown before it, so each new count is written above
 * that saved text rather than piling up. "max" and "error" close the dialog and delete the backup
 * file, and "max" also shows the summary when no other data type is flagged. "restored" stores the
 * count on the view.
 */
package com.ellevel.gui;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.WindowManager;

import com.ellevel.R;

import unnamed.BackupFileUtils;

// Reports contacts restore progress in the results view.
class RestoreContactsHandler
extends Handler {
    final FileResultsView resultsView;
    final String fileName;
    String text;
    String textRestored;
    /**
     * Starts empty and is refreshed only when a "total" arrives while the dialog is not showing.
     */
    String previousText = "";

    RestoreContactsHandler(FileResultsView resultsview, String string) {
        this.resultsView = resultsview;
        this.fileName = string;
        this.text = this.resultsView.getResources().getString(R.string.processedContacts);
        this.textRestored = this.resultsView.getResources().getString(R.string.restoredContacts);
    }

    @Override
    public void handleMessage(Message msg) {
        // Keys are tested in this order, so a message carrying several keys runs only the first
        // matching branch.
        if (msg.getData().containsKey("total")) {
            if (this.resultsView.restoreContactsDialog == null || !this.resultsView.restoreContactsDialog.isShowing()) {
                // getText can return a SpannableString, which a String cast would reject, so it is
                // converted with toString instead.
                if (this.resultsView.resultsText.getText() instanceof SpannableString) {
                    this.previousText = this.resultsView.resultsText.getText().toString();
                } else {
                    this.previousText = (String)this.resultsView.resultsText.getText();
                }
                try {
                    // A dialog cannot be shown on a finishing or detached window; a failure is
                    // only logged and the count below is still written.
                    if (!this.resultsView.isFinishing()) {
                        this.resultsView.showDialog(1);
                    }
                }
                catch (WindowManager.BadTokenException e) {
                    BackupFileUtils.logException(e);
                }
            }
            int total = msg.getData().getInt("total");
            this.resultsView.resultsText.setText(this.text + " " + total + "\n" + this.previousText);
        } else if (msg.getData().containsKey("max")) {
            if (this.resultsView.restoreContactsDialog != null && this.resultsView.restoreContactsDialog.isShowing()) {
                this.resultsView.dismissDialog(1);
            }
            // The summary is shown here only when none of the other restore types are flagged on
            // the view.
            if (!this.resultsView.callLog && !this.resultsView.sms && !this.resultsView.mms && !this.resultsView.bookmarks && !this.resultsView.settings && !this.resultsView.apns && !this.resultsView.words && !this.resultsView.calendar && !this.resultsView.appsData) {
                this.resultsView.restoreSummary();
            }
            BackupFileUtils.deleteBackupFile(this.fileName, this.resultsView);
        } else if (msg.getData().containsKey("error")) {
            if (this.resultsView.restoreContactsDialog != null && this.resultsView.restoreContactsDialog.isShowing()) {
                this.resultsView.dismissDialog(1);
            }
            BackupFileUtils.deleteBackupFile(this.fileName, this.resultsView);
        } else if (msg.getData().containsKey("restored")) {
            this.resultsView.contactsCounter = msg.getData().getInt("restored");
            // Prepends to the current text, so each "restored" message adds a new line on top.
            this.resultsView.resultsText.setText(this.textRestored + " " + this.resultsView.contactsCounter + "\n" + this.resultsView.resultsText.getText());
        }
    }
}
