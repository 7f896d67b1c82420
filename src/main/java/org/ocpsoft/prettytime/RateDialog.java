/*
 * Shows a cancellable, full-width dialog that asks the user to rate the app. The OK button and the
 * stars view both open the app's store listing and then dismiss the dialog, while the cancel
 * button only dismisses it. openStore first tries a market URI. If starting that activity throws,
 * for example when no app handles the scheme, it opens the web listing URL with the same package
 * name instead.
 */
package org.ocpsoft.prettytime;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import runnableapps.animatedstickers.R;

public class RateDialog extends AlertDialog {
    public StickerBaseActivity activity;

    public RateDialog(StickerBaseActivity context) {
        super(context);
        this.activity = context;
        this.setCancelable(true);
        // Cancelling by back press or an outside touch only closes the dialog.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }


    private void openStore() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is set to full width and to a height that wraps the content of the inflated
        // layout.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setContentView(R.layout.rate_dialog);

        this.findViewById(R.id.rate_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.findViewById(R.id.rate_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openStore();
                dismiss();
            }
        });
        this.findViewById(R.id.stars).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openStore();
                dismiss();
            }
        });
    }

}
