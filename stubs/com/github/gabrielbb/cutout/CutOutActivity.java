// Stand-in for the CutOut library's CutOutActivity: no cutting UI; started with the extra "tmpFile"
// (an image Uri), it finishes at once with RESULT_OK and that same Uri as the result's data.
package com.github.gabrielbb.cutout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CutOutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri image = getIntent().getParcelableExtra("tmpFile");
        if (image != null) {
            setResult(RESULT_OK, new Intent().setData(image));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
