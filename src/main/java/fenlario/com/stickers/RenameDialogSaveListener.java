/*
 * Validates and saves the rename dialog's two fields when its positive button is pressed, reaching
 * the fields, name store, pack and adapter through the RenameDialogShowListener that created it. A
 * blank field gets an error and the dialog stays open. Valid input stores both names under the
 * pack identifier, refreshes the list and dismisses the dialog.
 */
package fenlario.com.stickers;

import android.content.DialogInterface;
import android.view.View;

import galvorio.StringUtils;

import runnableapps.animatedstickers.R;

class RenameDialogSaveListener implements View.OnClickListener {
    final RenameDialogShowListener listener;
    final DialogInterface dialog;

    RenameDialogSaveListener(RenameDialogShowListener listener, DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Both values are trimmed, so whitespace-only input counts as blank and saved names carry
        // no outer padding.
        String nameText = listener.nameField.getText().toString().trim();
        String publisherText = listener.publisherField.getText().toString().trim();
        // The name is checked first; if both fields are blank, only the name field shows the
        // error.
        if (StringUtils.isBlank(nameText)) {
            listener.nameField.setError(listener.adapter.activity.getString(R.string.empty));
            return;
        }
        if (StringUtils.isBlank(publisherText)) {
            listener.publisherField.setError(listener.adapter.activity.getString(R.string.empty));
            return;
        }
        listener.prefs.setDisplayName(listener.pack.identifier, nameText);
        listener.prefs.setMainName(listener.pack.identifier, publisherText);
        // Every row rebinds, and onBindViewHolder reads the display name by identifier, so the new
        // name shows without reloading packs.
        listener.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
