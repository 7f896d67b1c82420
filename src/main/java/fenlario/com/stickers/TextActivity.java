/*
 * Lets the user compose a styled text sticker. A TextStyle holds text, font, colors, outline
 * width, size and gravity; each control changes one field and calls refreshPreview, which copies
 * the whole style onto the OutlineTextView preview. Text is typed in an AlertDialog shown on start
 * and on taps on the preview. That dialog also accepts PNG or GIF content committed by a keyboard,
 * saves it in the background and returns it as keyboardContent. The done menu returns the style as
 * selectedText. Some TextStyle fields hold other values than their names: alignment carries the
 * outline color, lineSpacing the outline width and strokeWidth the gravity.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.iambedant.text.OutlineTextView;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.util.Random;

import runnableapps.animatedstickers.R;

import adapters.FontListAdapter;
import adapters.LogTagHolder;
import editor.EditorBaseActivity;

public class TextActivity extends org.ocpsoft.prettytime.StickerBaseActivity {

    public static final String TAG = LogTagHolder.class.getSimpleName();
    private OutlineTextView previewText;
    private FontListAdapter fontAdapter;
    /**
     * The style being edited. Listeners write into it, refreshPreview reads from it, and it is
     * returned on done.
     */
    private TextStyle textStyle;
    private InputMethodManager inputMethodManager;
    /**
     * Each showTextInputDialog call overwrites this with the newest dialog, which the
     * keyboard-content path and onDestroy dismiss.
     */
    private AlertDialog textDialog;

    /**
     * Stored in the alignment field, which the preview uses as its stroke color.
     */
    private int defaultOutlineColor() {
        return Color.BLACK;
    }

    /**
     * Reuses the last text saved in BillingStore if there is one, otherwise picks a random entry
     * of the texts_tips array. The array must not be empty, since nextInt(0) throws. recycle
     * releases the TypedArray after the read.
     */
    private String getInitialText() {
        if (BillingStore.getInstance().getLastText() != null) {
            return BillingStore.getInstance().getLastText();
        }
        final TypedArray tips = getResources().obtainTypedArray(R.array.texts_tips);
        final String text = tips.getString(new Random().nextInt(tips.length()));
        tips.recycle();
        return text;
    }

    private int defaultTextColor() {
        return Color.WHITE;
    }

    /**
     * Shows a dialog whose multi-line EditText is prefilled from textStyle. Each edit is trimmed
     * into textStyle and pushed to the preview and font list at once, so cancelling keeps what was
     * typed. OK also stores the text for next time and hides the keyboard.
     */
    private void showTextInputDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(TextActivity.this);

        final EditText editText = new AppCompatEditText(this) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                final InputConnection ic = super.onCreateInputConnection(editorInfo);
                // Advertises PNG and GIF so keyboards may offer images to commit into this field.
                EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/png", "image/gif"});

                return InputConnectionCompat.createWrapper(ic, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(final InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        // From API 25, a keyboard may pass a read grant that must be requested
                        // before the URI is opened. If the request fails, the content is refused
                        // by returning false.
                        if (BuildCompat.isAtLeastNMR1() &&
                                (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                return false; // return false if failed
                            }
                        }

                        if (inputContentInfo == null) {
                            return true;
                        }
                        if (inputContentInfo.getContentUri() != null) {
                            // Saving runs off the UI thread. The dialog dismissal and finish
                            // happen back on the UI thread. If saving fails, a toast asks to try
                            // again and the activity stays open.
                            BillingStore.getInstance().runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Runs on the background thread. The returned string
                                        // becomes the keyboardContent extra.
                                        final String imageSource = saveKeyboardBitmap(inputContentInfo.getContentUri());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (textDialog != null) {
                                                    textDialog.dismiss();
                                                }
                                                // Returns the saved image through the launching
                                                // intent, so the caller receives both RESULT_OK and
                                                // the extra.
                                                final Intent intent = getIntent();
                                                intent.putExtra("keyboardContent", imageSource);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toastTryAgain();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        return true;
                    }
                });
            }
        };
        // Five visible lines with wrapping, for multi-line input.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        editText.setMaxLines(5);
        editText.setLines(5);
        editText.setSingleLine(false);

        builder.setView(editText);
        // Prefilled before the watcher is attached, so setting the initial text does not run
        // afterTextChanged.
        editText.setText(textStyle.getText());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimmed before storing: typing "  hi " stores "hi".
                textStyle.setText(editText.getText().toString().trim());
                previewText.setText(textStyle.getText());
                if (fontAdapter != null) {
                    fontAdapter.setPreviewText(textStyle.getText());
                }
                refreshPreview();
            }
        });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString().trim();
                // Only texts of two or more characters are remembered for next time, but a
                // one-letter or empty text still becomes the current text.
                if (text.length() > 1) {
                    BillingStore.getInstance().setLastText(text);
                }
                textStyle.setText(text);
                previewText.setText(textStyle.getText());
                if (fontAdapter != null) {
                    fontAdapter.setPreviewText(textStyle.getText());
                }
                refreshPreview();
                hideKeyboard();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard();
            }
        });
        textDialog = builder.create();
        textDialog.show();
        // Focus is requested after show so the field is ready for typing as soon as the dialog
        // appears.
        editText.requestFocus();
    }

    /**
     * Starts this screen for a result under EditorBaseActivity.REQUEST_TEXT. The caller gets
     * selectedText from done, or keyboardContent from a committed image.
     */
    public static void start2(Activity activity) {
        final Intent intent = new Intent(activity, TextActivity.class);
        activity.startActivityForResult(intent, EditorBaseActivity.REQUEST_TEXT);
    }

    /**
     * Reapplies every style field each time, so a caller only needs to change one field and then
     * call this. The typeface is reloaded from the font path on every call.
     */
    private void refreshPreview() {
        previewText.setTypeface(readTypeface(textStyle.getFontPath()));
        // The outline color is read from the alignment field.
        previewText.setStrokeColor(textStyle.getAlignment());
        previewText.setTextColor(textStyle.getColor());
        // The outline width is read from the lineSpacing field.
        previewText.setStrokeWidth(textStyle.getLineSpacing());
        // The float overload uses SP units, the same unit onCreate sets explicitly.
        previewText.setTextSize(textStyle.getTextSize());
        previewText.setText(previewText.getText().toString());
        // The Gravity constant is read from the strokeWidth field.
        previewText.setGravity(textStyle.getStrokeWidth());
    }

    /**
     * textStyle is created before any view or listener uses it. The font adapter is seeded with
     * the initial text, and previewText is looked up before the final refreshPreview. The text
     * dialog then opens right away.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity);
        getSupportActionBar().setTitle(getString(R.string.add_text));
        getCounter().increment("drtje55drh");

        textStyle = new TextStyle();
        textStyle.setAlignment(defaultOutlineColor());
        textStyle.setColor(defaultTextColor());
        textStyle.setText(getInitialText());

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The left, center and right buttons each store a Gravity constant in the strokeWidth
        // field and refresh the preview.
        findViewById(R.id.format_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textStyle.setStrokeWidth(Gravity.LEFT);
                refreshPreview();
            }
        });

        findViewById(R.id.format_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textStyle.setStrokeWidth(Gravity.CENTER);
                refreshPreview();
            }
        });

        findViewById(R.id.format_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textStyle.setStrokeWidth(Gravity.RIGHT);
                refreshPreview();
            }
        });

        findViewById(R.id.textColorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The preference name lets the picker restore the last chosen color separately for
                // text and for outline.
                new ColorPickerDialog.Builder(TextActivity.this, 4)
                        .setPreferenceName("text_color")
                        .setPositiveButton(getString(android.R.string.ok), new ColorEnvelopeListener() {
                            @Override
                            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                                textStyle.setColor(envelope.getColor());
                                refreshPreview();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .attachAlphaSlideBar(false)
                        .attachBrightnessSlideBar(true)
                        .setBottomSpace(12)
                        .show();
            }
        });

        findViewById(R.id.textColorOutlineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                new ColorPickerDialog.Builder(TextActivity.this, 4)
                        .setPreferenceName("text_outline_color")
                        .setPositiveButton(getString(android.R.string.ok), new ColorEnvelopeListener() {
                            @Override
                            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                                // The outline color goes into the alignment field, which
                                // refreshPreview uses as the stroke color.
                                textStyle.setAlignment(envelope.getColor());
                                refreshPreview();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .attachAlphaSlideBar(false)
                        .attachBrightnessSlideBar(true)
                        .setBottomSpace(12)
                        .show();
            }
        });

        final RecyclerView fonts = findViewById(R.id.fonts);
        fontAdapter = new FontListAdapter(TextActivity.this, textStyle.getText());
        // When payment is needed and the font is premium, a copy of the style with that font goes
        // to the premium screen and textStyle is left unchanged. Otherwise the font is applied to
        // the preview and stored at once.
        fontAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected(String font, int position) {
                if (needToPay() && fontAdapter.isPremiumFont(position)) {
                    // The copy constructor keeps the premium font out of the style being edited.
                    final TextStyle premiumStyle = new TextStyle(textStyle);
                    premiumStyle.setFontPath(font);
                    startPremiumActivity(premiumStyle);
                } else {
                    previewText.setTypeface(readTypeface(font));
                    textStyle.setFontPath(font);
                }
                previewText.invalidate();
            }
        });
        fonts.setAdapter(fontAdapter);

        previewText = findViewById(R.id.outline_text);
        // Sets the initial size in SP, matching the unit later refreshPreview calls use.
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.getTextSize());
        previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextInputDialog();
                previewText.invalidate();
            }
        });
        findViewById(R.id.text_clickable_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextInputDialog();
            }
        });

        ((SeekBar) findViewById(R.id.strokeSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the style, so programmatic progress updates leave it
                // alone.
                if (fromUser) {
                    // Progress below 10 means no outline; otherwise width is progress / 10. For
                    // example, 25 gives 2.5 and 9 gives 0. The result is stored in the lineSpacing
                    // field.
                    final float outlineWidth = seekBar.getProgress() < 10 ? 0 : (float) (progress / 10.0);
                    textStyle.setLineSpacing(outlineWidth);
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((SeekBar) findViewById(R.id.fontSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is used directly as the text size.
                    textStyle.setTextSize(progress);
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        previewText.setText(textStyle.getText());

        // Any change in the font list's scroll state hides the keyboard.
        fonts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                hideKeyboard();
            }
        });

        // Applies the default style to the preview before the text dialog opens on start.
        refreshPreview();
        showTextInputDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Empty or null text shows a toast and keeps the screen open. Otherwise the style goes
        // back as selectedText with RESULT_OK.
        if (item.getItemId() == R.id.done) {
            hideKeyboard();

            if (textStyle.getText() == null || textStyle.getText().isEmpty()) {
                toast(getString(R.string.empty));
                return true;
            }

            final Intent intent = getIntent();
            intent.putExtra("selectedText", textStyle);
            setResult(RESULT_OK, intent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (textDialog != null) {
            textDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws every font row each time the screen returns to the foreground.
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        }
    }
}
