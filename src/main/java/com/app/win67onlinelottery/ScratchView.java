/*
 * Draws a grey coating over the view and, as a finger moves, clears a round-ended band along its
 * path so the background shows through. Each touch event feeds two things at once: a Path that is
 * redrawn onto the coating bitmap with a clearing paint, and a 20 by 20 grid of cells marked by
 * their distance from each stroke segment. Only the grid's count is used for the share the
 * listener hears when the finger lifts.
 */
package com.app.win67onlinelottery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// The scratch surface of the scratch-card dialog: a coating over the view's background that a finger
// scratches off. After each stroke the listener hears what share of the area has been scratched off,
// worked out from the touch path on a grid of cells.
public class ScratchView extends View {

    public interface OnScratchProgressListener {
        void onScratchProgress(ScratchView view, float percent);
    }

    /**
     * 400 cells in all, so one marked cell adds 0.0025 to the reported share.
     */
    private static final int GRID = 20; // cells per side
    private final boolean[] scratched = new boolean[GRID * GRID];
    /**
     * Counts the true entries of scratched. A cell is counted only the first time, so the count
     * reaches at most 400, and nothing in this class lowers it.
     */
    private int scratchedCount;
    private final Path path = new Path();
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Brush reach in pixels, from 24 dp: 24 px at density 1, 48 px at density 2.
     */
    private final float radius;
    private Bitmap coating;
    private Canvas coatingCanvas;
    private float lastX, lastY;
    private OnScratchProgressListener listener;

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 24 * getResources().getDisplayMetrics().density;
        // CLEAR makes every pixel it paints transparent, which is what uncovers the background
        // beneath the bitmap.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        // A stroke twice the radius wide clears as far from the path as scratch reaches when it
        // marks cells.
        eraser.setStrokeWidth(2 * radius);
        // Round caps and joins give each end and bend a disc of the radius, which matches the
        // distance test in scratch, since it clamps to the segment's end points.
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnScratchProgressListener(OnScratchProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each new size gets a fresh grey bitmap. The whole path so far is then replayed onto it,
        // so earlier strokes stay cleared.
        coating = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        coatingCanvas = new Canvas(coating);
        coatingCanvas.drawColor(Color.GRAY);
        coatingCanvas.drawPath(path, eraser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is null until the first size is known, and nothing is drawn before then.
        if (coating != null) {
            canvas.drawBitmap(coating, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            // Returning true for DOWN is what lets the view go on to receive the MOVE and UP of
            // the same gesture. The zero-length segment marks the cells around the touch point
            // itself.
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                scratch(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // Cells are marked along the whole segment from the previous event's point. A fast
                // move therefore covers everything in between, not only its two end points.
                scratch(lastX, lastY, x, y);
                break;
            // The share is reported once per stroke, on lift. UP returns before the redraw and
            // leaves lastX and lastY as the last DOWN or MOVE set them.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onScratchProgress(this, (float) scratchedCount / scratched.length);
                }
                return true;
            // Any other action, such as CANCEL, marks nothing, redraws nothing and returns false.
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        if (coatingCanvas != null) {
            // The full path is drawn each time. Pixels already cleared stay clear, so drawing the
            // earlier parts again changes nothing.
            coatingCanvas.drawPath(path, eraser);
        }
        invalidate();
        return true;
    }

    // Marks each cell whose centre lies within the brush's reach of the segment (x0, y0)-(x1, y1)
    private void scratch(float x0, float y0, float x1, float y1) {
        float cellW = (float) getWidth() / GRID;
        float cellH = (float) getHeight() / GRID;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float lengthSquared = dx * dx + dy * dy;
        for (int i = 0; i < scratched.length; i++) {
            float cx = (i % GRID + 0.5f) * cellW;
            float cy = (i / GRID + 0.5f) * cellH;
            // t is the cell centre's projection onto the segment, as a fraction of its length. For
            // a tap the length is 0, so t stays 0 and the test measures the distance to the point
            // itself.
            float t = lengthSquared == 0 ? 0 : ((cx - x0) * dx + (cy - y0) * dy) / lengthSquared;
            // Clamping to 0..1 puts the nearest point on the segment rather than on the line
            // beyond its ends.
            t = Math.max(0, Math.min(1, t));
            float ex = x0 + t * dx - cx;
            float ey = y0 + t * dy - cy;
            // Example: a 400 px square view has 20 px cells with centres at 10, 30 and so on. A
            // horizontal stroke at y 200 with a 24 px reach takes the rows centred at 190 and 210,
            // which are 10 px away, but not those at 170 or 230, which are 30 px away. That gives
            // 40 cells.
            if (!scratched[i] && ex * ex + ey * ey <= radius * radius) {
                scratched[i] = true;
                scratchedCount++;
            }
        }
    }
}
