/*
 * Holds the fields, pack, name store and adapter for one rename dialog. Once the dialog is shown,
 * it gives the positive button a RenameDialogSaveListener that reads these fields back.
 */
package fenlario.com.stickers;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class RenameDialogShowListener implements DialogInterface.OnShowListener {
    final StickerPackAdapter2 adapter;
    final EditText nameField;
    final EditText publisherField;
    final PackNamePrefs prefs;
    final StickerPack pack;

    RenameDialogShowListener(StickerPackAdapter2 adapter, EditText nameField, EditText publisherField, PackNamePrefs prefs, StickerPack pack) {
        this.adapter = adapter;
        this.nameField = nameField;
        this.publisherField = publisherField;
        this.prefs = prefs;
        this.pack = pack;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // AlertDialog buttons exist only after the dialog is shown, which is why this runs in
        // onShow. The cast requires an androidx AlertDialog.
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new RenameDialogSaveListener(this, dialog));
    }
}
