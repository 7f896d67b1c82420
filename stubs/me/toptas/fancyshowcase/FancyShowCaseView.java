// Stand-in for FancyShowCaseView: show() lays a dim overlay over the activity's window, clear
// around the focused view; a tap on it removes it.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class FancyShowCaseView extends View {
    private final Activity activity;
    private final View focusView;
    private final Paint dimPaint = new Paint();
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            invalidate();
        }
    };

    private FancyShowCaseView(Activity activity, View focusView) {
        super(activity);
        this.activity = activity;
        this.focusView = focusView;
        dimPaint.setColor(0xB0000000);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(FancyShowCaseView.this);
                }
            }
        });
    }

    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        Rect hole = focusRect();
        if (hole == null) {
            canvas.drawRect(0, 0, w, h, dimPaint);
            return;
        }
        canvas.drawRect(0, 0, w, hole.top, dimPaint);
        canvas.drawRect(0, hole.bottom, w, h, dimPaint);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, dimPaint);
        canvas.drawRect(hole.right, hole.top, w, hole.bottom, dimPaint);
    }

    // The focused view's bounds in this overlay's coordinates, or null while it is not on screen.
    private Rect focusRect() {
        if (focusView == null || !focusView.isAttachedToWindow() || focusView.getWidth() == 0) {
            return null;
        }
        int[] focus = new int[2];
        int[] own = new int[2];
        focusView.getLocationInWindow(focus);
        getLocationInWindow(own);
        int left = focus[0] - own[0];
        int top = focus[1] - own[1];
        return new Rect(left, top, left + focusView.getWidth(), top + focusView.getHeight());
    }

    public static class Builder {
        private final Activity activity;
        private View focusView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(activity, focusView);
        }
    }
}
