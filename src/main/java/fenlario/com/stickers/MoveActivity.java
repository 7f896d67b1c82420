/*
 * Lets the user move one sticker into another pack. onCreate reads the StickerFile from the
 * "sticker" extra and takes its parent directory name as the current pack. It then fills a
 * one-column list through StickerMoveAdapter with the packs returned for the sticker's animated
 * flag. The new-pack dialog creates a pack under a random id, stores the typed text as that pack's
 * display name and reloads the list.
 */
package fenlario.com.stickers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.ocpsoft.prettytime.StickerPackLoader;
import runnableapps.animatedstickers.R;
import galvorio.StringUtils;

public class MoveActivity extends org.ocpsoft.prettytime.StickerBaseActivity {
    private RecyclerView recyclerView;
    private StickerMoveAdapter adapter;
    private String packName;

    /**
     * Returns "a" plus six random characters; the result is both the new pack's id and the
     * suggested display name.
     */
    private String generateDefaultPackName() {
        return "a" + StringUtils.randomString(6);
    }

    /**
     * Reloads packs from storage each time, filtered by whether the adapter's sticker is animated,
     * with the current pack name passed along. notifyDataSetChanged then redraws every row because
     * no diff is computed.
     */
    private void refreshStickerPacks() {
        adapter.setList(StickerPackLoader.getFilteredStickerPacks(getApplicationContext(), adapter.getSticker().isAnimated(), packName));
        adapter.notifyDataSetChanged();
    }



    public void showNewPackDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.new_stickerpack);

        final String defaultName = generateDefaultPackName();

        final EditText title = new EditText(this);
        title.requestFocus();
        title.setText(defaultName);
        title.setInputType(208);

        alert.setView(title);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimming makes whitespace-only input count as blank, so it falls back to the
                // generated name.
                String name = title.getText().toString().trim();
                if (StringUtils.isBlank(name)) {
                    name = defaultName;
                }
                // The pack is always created under the generated id and the typed text is stored
                // only as its display name, so user input never changes the pack's id.
                StickerPack.create(MoveActivity.this, defaultName);

                PackNamePrefs prefs = new PackNamePrefs(MoveActivity.this);
                prefs.setDisplayName(defaultName, name);

                refreshStickerPacks();
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);
        findViewById(R.id.new_stickerpack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPackDialog();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new NGridLayoutManager(this, 1));

        // The starting intent must carry the sticker under "sticker".
        StickerFile sticker = (StickerFile) getIntent().getExtras().get("sticker");
        setTitle("Move to >");
        adapter = new StickerMoveAdapter(this, sticker);
        recyclerView.setAdapter(adapter);
        // The current pack is the name of the sticker file's parent directory; for example, a file
        // inside a folder named abc123 gives abc123.
        packName = sticker.getFile().getParentFile().getName();
        refreshStickerPacks();
    }
}
