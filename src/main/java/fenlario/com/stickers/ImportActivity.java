package fenlario.com.stickers;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import galvorio.StringUtils;
import galvorio.FileUtils;

import runnableapps.animatedstickers.R;

public class ImportActivity extends org.ocpsoft.prettytime.StickerBaseActivity {

    private StickerPack stickerPack;
    private RecyclerView recyclerView;
    StickerAdapter adapter;
    private boolean alreadyExists;

    private String getDisplayName(ContentResolver contentResolver, Uri uri)
    {
        try (Cursor returnCursor =
                     contentResolver.query(uri, null, null, null, null)) {
            returnCursor.moveToFirst();
            String name = (returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            return  name.substring(0, name.indexOf("."));
        }
        catch (Exception ex) {
            return StringUtils.randomString(5);
        }

    }

    public StickerPack importPack(Uri uri) throws IOException {
        File dest = null;
        try {
            String packName = "import" + String.valueOf(Math.abs(
                    getDisplayName(getContentResolver(), uri).hashCode())
            );
            setTitle(packName);
            dest = new File(getFilesDir(), packName);
            alreadyExists = dest.exists();
            dest.delete();
            dest.mkdir();
            FileUtils.unzip(getContentResolver().openInputStream(uri), dest);
            return StickerPack.create(this, packName);
        } catch (Exception ex) {
            if(dest != null && !alreadyExists) {
                FileUtils.deleteRecursively(dest);
            }
            throw ex;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (stickerPack != null && !alreadyExists) {
            stickerPack.clearDirectory(this);
        }
        startMainActivityClearTop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);
        Intent intent = getIntent();
        try {
            stickerPack = importPack(intent.getData());
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new NGridLayoutManager(this, 3));
            adapter = new StickerAdapter(this, null);
            adapter.setStickerPack(stickerPack);
            recyclerView.setAdapter(adapter);
            findViewById(R.id.add_to_library).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toast("Added");
                    startMainActivityClearTop();
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            toast("Import error");
            finish();
        }
    }
}
