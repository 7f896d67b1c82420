/*
 * Shows a full-screen dialog where the user types a caption and sees it previewed in an outlined
 * text view before it is handed back through OnTextAddListener. onViewCreated wires everything up:
 * it picks random text and stroke colors and a random tip, then sets up two color-picker lists and
 * two seek bars. Those controls write into the shared style fields (textColor, strokeColor,
 * strokeWidth) and then call applyTextStyle to restyle the preview. The EditText is mirrored into
 * the preview by a TextWatcher, and Done reports the result together with the current typeface,
 * colors, stroke width and font-size progress.
 */
package ui.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iambedant.text.OutlineTextView;

import java.util.Random;

import runnableapps.animatedstickers.R;

public class AddTextDialogFragment extends DialogFragment {
    public static final String TAG = AddTextDialogFragment.class.getSimpleName();

    /**
     * Current fill color, shared by the preview and the input field; it starts random and is
     * replaced by the text color picker.
     */
    private int textColor;
    /**
     * Set in onViewCreated; its background shows the current stroke color next to the stroke-size
     * controls.
     */
    private View strokeSizeWrapper;
    private InputMethodManager inputMethodManager;
    private EditText editText;
    private View doneButton;
    private Typeface typeface;
    private SeekBar fontSizeSeekBar;
    private OutlineTextView outlineTextView;
    private OnTextAddListener listener;

    /**
     * Stroke width in the units passed to OutlineTextView; it keeps 2.0 until the outline seek bar
     * is first released.
     */
    private float strokeWidth = 2.0f;
    /**
     * Current outline color; it starts random and is replaced by the outline color picker.
     */
    private int strokeColor;

    /**
     * nextInt(5) yields 0 to 4, which covers exactly the five entries of the array, so the index
     * is always in range.
     */
    private int randomStrokeColor() {
        int r = new Random().nextInt(5);
        int colors[] = {0xFF76D7EA, 0xFF8359A3, 0xFFFF3F34, 0xFF01A368, 0xFFFF861F};
        return colors[r];
    }

    /**
     * Picks one string from the texts_tips array resource. nextInt throws if that array is empty,
     * and the TypedArray is recycled only after the string has been read.
     */
    private String randomTipText() {
        TypedArray tipArray = getResources().obtainTypedArray(R.array.texts_tips);
        int r = new Random().nextInt(tipArray.length());
        String tip = tipArray.getString(r);
        tipArray.recycle();
        return tip;
    }

    /**
     * nextInt(4) yields 0 to 3, which matches the four colors listed.
     */
    private int randomTextColor() {
        int r = new Random().nextInt(4);
        int colors[] = {Color.WHITE, Color.RED, Color.GREEN, Color.YELLOW};
        return colors[r];
    }


    /**
     * Pushes all three shared style fields onto the preview at once, so every control can change
     * one field and then call this. It relies on outlineTextView, editText and strokeSizeWrapper
     * already being assigned in onViewCreated.
     */
    private void applyTextStyle() {
        outlineTextView.setStrokeColor(strokeColor);
        outlineTextView.setTextColor(textColor);
        outlineTextView.setStrokeWidth(strokeWidth);
        // Re-assigns the preview's current text unchanged after the style setters, so the view
        // refreshes without changing what it shows.
        outlineTextView.setText(outlineTextView.getText().toString());
        // Also apply to input field
        editText.setTextColor(textColor);
        strokeSizeWrapper.setBackgroundColor(strokeColor);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    /**
     * Runs however the dialog closes, including after Done, so the listener gets onDismiss whether
     * or not any text was added.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * onTextAdded receives the padded text and a fontSize equal to the raw font-size seek bar
     * progress, which is also used as sp for the preview.
     */
    public interface OnTextAddListener {
        void onTextAdded(Typeface typeface, String text, int color, int strokeColor, float strokeWidth, float fontSize);

        void onDismiss();
    }

    /**
     * Widens the dialog window to fill the screen and clears the window background, so only the
     * inflated layout is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Overwritten two lines later by randomStrokeColor.
        strokeColor = getResources().getColor(R.color.green_color_picker);
        // Get random text color
        textColor = randomTextColor();
        strokeColor = randomStrokeColor();


        editText = view.findViewById(R.id.add_text_edit_text);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        doneButton = view.findViewById(R.id.add_text_done_tv);
        final RecyclerView rvTextColor = view.findViewById(R.id.add_text_color_picker_recycler_view);
        rvTextColor.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rvTextColor.setHasFixedSize(true);
        // Text fill colors come from this picker; each pick replaces textColor and restyles the
        // preview.
        FontListAdapter colorPickerAdapter = new FontListAdapter(getActivity());
        colorPickerAdapter.setOnColorSelectedListener(new FontListAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int colorCode) {
                textColor = colorCode;
                applyTextStyle();
            }
        });
        rvTextColor.setAdapter(colorPickerAdapter);
        // Set the random text color
        editText.setTextColor(textColor);
        // Hides the keyboard using the button's window token, then reads the field after
        // dismissing. TextUtils.isEmpty rejects only zero-length input, so a single space is still
        // sent, padded to three spaces.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
                String text = editText.getText().toString();
                if (!TextUtils.isEmpty(text) && listener != null) {
                    // Pad the text with a space on both sides
                    listener.onTextAdded(typeface, " " + text + " ", textColor, strokeColor, strokeWidth, fontSizeSeekBar.getProgress());
                }
            }
        });
        // Make a request for focus
        editText.requestFocus();
        // Toggle keyboard
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        // The preview view; it must be assigned before any callback that calls applyTextStyle can
        // run.
        outlineTextView = view.findViewById(R.id.outline_text);

        // DEFAULT
        outlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45.0f);
        // Tapping the preview moves focus back to the input field, so typing continues there.
        outlineTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.requestFocus();
                outlineTextView.invalidate();
            }
        });

        // DEFAULT FONT
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Chewy.ttf");
        outlineTextView.setTypeface(typeface);
        // Registered before the tip text is put into the field, so that later setText also runs
        // through this watcher.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pad the preview text with a space on both sides
                outlineTextView.setText(" " + editText.getText().toString() + " ");
            }
        });
        strokeSizeWrapper = view.findViewById(R.id.strokeSizeWrapper);
        final RecyclerView rvOutlineColor = view.findViewById(R.id.outline_color);
        rvOutlineColor.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rvOutlineColor.setHasFixedSize(true);
        // A second picker of the same adapter type, used here for the outline; each pick replaces
        // strokeColor and restyles the preview.
        FontListAdapter outlineColorPickerAdapter = new FontListAdapter(getActivity());
        outlineColorPickerAdapter.setOnColorSelectedListener(new FontListAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int colorCode) {
                strokeColor = colorCode;
                applyTextStyle();
            }
        });
        rvOutlineColor.setAdapter(outlineColorPickerAdapter);

        // Outline Size
        SeekBar outlineSizeSeekBar = view.findViewById(R.id.strokeSize);
        // Stroke width is taken only when the finger lifts, not while dragging, so the preview
        // outline changes once per drag.
        outlineSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is divided by ten, so progress 25 gives a stroke width of 2.5.
                strokeWidth =  (float) (seekBar.getProgress() / 10.0);
                // Re-apply style
                applyTextStyle();
            }
        });

        // Font Size
        fontSizeSeekBar = view.findViewById(R.id.fontSize);
        // Each progress step resizes the preview live, using progress directly as sp; for example,
        // progress 30 gives 30sp text.
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                outlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Default
        outlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSeekBar.getProgress());

        // Generate random tip text
        String randomTip = randomTipText();
        // The editText.setText call below fires the watcher, which replaces this with the padded
        // tip. For example, tip X ends up shown as " X ".
        outlineTextView.setText(randomTip);
        // The tip is also the field's starting content, so pressing Done without editing adds the
        // tip itself.
        editText.setText(randomTip);

        // First apply styles
        applyTextStyle();
    }
}
