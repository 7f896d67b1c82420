/*
 * Shows the add-to-WhatsApp screen; its close button finishes the activity.
 */
package fenlario.com.stickers;

import android.os.Bundle;
import android.view.View;

import runnableapps.animatedstickers.R;

/**
 * Shown after WhatsApp accepted a sticker pack.
 */
public class AddedActivity extends org.ocpsoft.prettytime.StickerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold a view with id close, or findViewById returns null and setting the
        // listener throws.
        setContentView(R.layout.activity_added);
        setTitle(R.string.add_to_whatsapp);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
