/*
 * Extends a zoomable image view so that, when zoom is disabled, single-finger drags record a
 * freehand trail of points and draw it as a smoothed, dotted red path. Points are stored in
 * source-image coordinates and converted back to view coordinates in onDraw, so the trail stays
 * aligned with the image. On each handled down or move event, the view is re-rendered into its
 * drawing cache. A magnified crop around the finger is then passed to the listener, which must be
 * set with setFreeHandListener before touches arrive. undo trims the trail from its end and
 * redraws.
 */
package org.ocpsoft.prettytime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

public class FreeHandImageView extends SubsamplingScaleImageView implements
        View.OnTouchListener {

    private Path path = new Path();
    private Paint paint = new Paint();
    private PointF lastPoint = new PointF();
    private PointF currentPoint = new PointF();

    private int strokeWidth;

    private Bitmap croppedBitmap;
    private Bitmap drawingCache;
    private BitmapCallback listener;
    private List<PointF> points;
    private PointF downPoint;
    private boolean hasMoved;
    private PointF touchPoint = new PointF();
    private PointF lastTouch;
    private boolean cancelled;

    /**
     * Returns true unless more than one pointer is down, in which case the incoming flag is
     * returned unchanged.
     */
    private boolean handleTouch(@NonNull MotionEvent event, boolean eventHandled, int pointerCount) {
        // The down position, shifted 2 px up, seeds both the start point and the last accepted
        // touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPoint = new PointF(
                    event.getX(), event.getY() - 2);
            lastTouch = new PointF(
                    event.getX(), event.getY() - 2);

        } else if (event.getActionIndex() != 0) {
            downPoint = null;
            lastTouch = null;
        }
        PointF sourcePoint = viewToSourceCoord(event.getX(),  event.getY() - 2);
        // The source point is shifted a further 2 units up, on top of the 2 px view offset above.
        PointF newPoint = new PointF(sourcePoint.x, sourcePoint.y - 2);
        PointF downSourcePoint = null;
        if (downPoint != null) {
            downSourcePoint = new PointF(viewToSourceCoord(downPoint).x,
                    viewToSourceCoord(downPoint).y - 2);
        }
        if (pointerCount == 1 && downPoint != null) {
            eventHandled = true;
            float dx = Math.abs(event.getX() - lastTouch.x);
            float dy = Math.abs(event.getY() - lastTouch.y);
            // A move is recorded only after travelling at least 2 px on either axis since the last
            // accepted touch. From (100,100), a move to (101,101) is ignored, but a move to
            // (102,100) is recorded.
            if (dx >= 2 || dy >= 2) {
                // The first recorded move also inserts the start point, so the list begins with at
                // least two entries.
                if (points == null) {
                    points = new ArrayList<>();
                    points.add(downSourcePoint);
                }
                points.add(newPoint);
                lastTouch.x = event.getX();
                lastTouch.y = event.getY();
                hasMoved = true;
            }
            // The crop is refreshed on every handled event, even when the move was below the
            // threshold.
            refreshCrop((int) event.getX(), (int) event.getY());
            invalidate();
        } else if (pointerCount != 1) {
            return eventHandled;
        }
        return true;
    }

    /**
     * Returns a 1/scaleCount-sized region centred on (xPercent, yPercent) of the bitmap.
     * Out-of-range inputs fall back to scale 2 and centre 50. Example: 700x700 at scale 7 gives a
     * 100x100 crop; centred at 50% it starts at 350-50=300.
     */
    private Bitmap cropBitmap(float scaleCount, Bitmap bitmap, float xPercent, float yPercent) {
        if (bitmap != null) {
            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is not rescaled for screen density.
            bitmap.setDensity(0);
            if (scaleCount < 0 || scaleCount > 10) {
                scaleCount = 2;
            }
            if (xPercent < 0 || xPercent > 100) {
                xPercent = 50;
            }
            if (yPercent < 0 || yPercent > 100) {
                yPercent = 50;
            }
            float widthBitmap = bitmap.getWidth();
            float heightBitmap = bitmap.getHeight();

            float scaledWidth = widthBitmap / scaleCount;
            float scaledHeight = heightBitmap / scaleCount;

            float startX = ((widthBitmap * xPercent) / 100) - scaledWidth / 2;
            float startY = ((heightBitmap * yPercent) / 100) - scaledHeight / 2;

            // The start is clamped to 0, then stepped back by 2 until the region fits. For a
            // 700-wide bitmap at 100%, the start is 700-50=650 and is stepped down to 600.
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            while (startX + scaledWidth > widthBitmap) {
                startX -= 2;
            }
            while (startY + scaledHeight > heightBitmap) {
                startY -= 2;
            }
            return Bitmap.createBitmap(bitmap, Math.round(startX), Math.round(startY), Math.round(scaledWidth), Math.round(scaledHeight));
        } else {
            return null;
        }
    }

    /**
     * The crop comes from the current rendered frame, including the trail drawn by onDraw.
     */
    private void refreshCrop(int x, int y) {
        destroyDrawingCache();
        buildDrawingCache();
        drawingCache = getDrawingCache();
        if (drawingCache != null) {
            // Converts view pixels to integer percentages; for example, x=540 in a 1080-wide view
            // gives 50.
            int xPercent = (x * 100) / getWidth();
            int yPercent = ((y - 2) * 100) / getHeight();
            // The previous crop is recycled before it is replaced, so a receiver must stop using a
            // bitmap once the next callback arrives.
            if (croppedBitmap != null) {
                croppedBitmap.recycle();
            }
            // Scale 7 yields a region one seventh of the view in each dimension around the finger.
            croppedBitmap = cropBitmap(7, drawingCache, xPercent, yPercent);
            listener.onBitmapReady(croppedBitmap);
        }
    }

    /**
     * Drops the last 6 points, or all of them when 6 or fewer remain. It then refreshes the crop
     * at the new last point, converted back to view coordinates. Returns false only when no trail
     * has been started.
     */
    public boolean undo() {
        if (points != null) {
            List<PointF> remaining;
            int deleteCount = 6;
            if (points.size() > deleteCount) {
                remaining = points.subList(0, points.size() - deleteCount);
            } else {
                remaining = new ArrayList<>();
            }
            points = remaining;
            if (!points.isEmpty()) {
                PointF viewPoint = sourceToViewCoord(points.get(points.size() - 1));
                refreshCrop((int)viewPoint.x, ((int)viewPoint.y));
            }
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live list in source coordinates; it is null until the first recorded move.
     */
    public List<PointF> getPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        paint.setAntiAlias(true);
        // Fewer than two points cannot form a segment, so nothing is drawn.
        if (points != null && points.size() >= 2) {
            path.reset();
            sourceToViewCoord(points.get(0).x, points.get(0).y, lastPoint);
            path.moveTo(lastPoint.x, lastPoint.y);
            // Each point is joined by a quadratic curve that uses the previous point as its
            // control and ends at the midpoint. For example, (0,0), (10,0), (20,0) gives
            // moveTo(0,0), then curves ending at (5,0) and (15,0); the final half segment is left
            // out.
            for (int i = 1; i < points.size(); i++) {
                sourceToViewCoord(points.get(i).x, points.get(i).y, currentPoint);
                float midX = (currentPoint.x + lastPoint.x) / 2.f;
                float midY = (currentPoint.y + lastPoint.y) / 2.f;
                path.quadTo(lastPoint.x, lastPoint.y, midX, midY);
                lastPoint.set(currentPoint);
            }
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);

            float onInterval = 1f;
            // Dashes 1 px long, with round caps and gaps of twice the stroke width, render as a
            // row of dots.
            paint.setPathEffect(new DashPathEffect(new float[]{onInterval, strokeWidth * 2}, 0));

            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * With zoom enabled or multiple pointers, the event goes to the superclass for pan and zoom.
     * Otherwise, down and move events feed handleTouch while no trail exists or the trail has
     * moved. Unhandled events and any exception fall back to the superclass.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        try {
        if (isZoomEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();
        if (points == null || hasMoved) {
            int pointerCount = event.getPointerCount();
            int action =event.getActionMasked();
            boolean eventHandled = false;


            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    eventHandled = handleTouch(event, eventHandled, pointerCount);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    cancelled = false;
                default:
            }
            if (!eventHandled) {
                eventHandled = super.onTouchEvent(event);
            }
                return eventHandled;
            }else {
                return super.onTouchEvent(event);

            }
        }catch(Exception ex){
            return super.onTouchEvent(event);
        }
        }

    /**
     * refreshCrop invokes this listener whenever a drawing cache is available, so it must be set
     * before touches are handled.
     */
    public void setFreeHandListener(BitmapCallback freeHandListener) {
        this.listener = freeHandListener;
    }

    protected FreeHandImageView(Context context) {
        super(context);
    }
}
