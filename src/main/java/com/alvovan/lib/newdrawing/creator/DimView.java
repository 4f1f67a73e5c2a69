/*
 * Dims its whole area with the shadow colour and, when a path is active, cuts that path out and
 * outlines it with dashed strokes. The path is rebuilt from scaled Point lists in updatePath, or
 * replaced by a circle or rectangle. Before replacing it, those two shape methods save a copy so
 * revertToPreviousPath can swap back. The drawPath flag decides whether onDraw cuts and strokes
 * the path.
 */
package com.alvovan.lib.newdrawing.creator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvovan.lib.repository.model.Point;

import java.util.List;

public class DimView extends View {

    private Path path;
    private Path mPreviousPath;
    private boolean drawPath = false;
    DashPaintContainer dashContainer;

    public DimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //make the dash paint object correctly work
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dashContainer = new DashPaintContainer(context);

        path = new Path();
        path.setFillType(Path.FillType.WINDING);
    }

    public boolean isPreviousPathExists() {
        return mPreviousPath != null;
    }

    public Path getPath() {
        return path;
    }

    public DimView(Context context) {
        this(context, null, 0);
    }

    public DimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dim fill is redrawn each frame and the CLEAR paint then makes the path interior
        // transparent. The strokes come after the clear so the clear does not erase them.
        canvas.drawColor(dashContainer.shadowColor);
        if (drawPath) {
            canvas.drawPath(this.path, dashContainer.paintBM);
            canvas.drawPath(this.path, dashContainer.fgShadowPaintSel);
            canvas.drawPath(this.path, dashContainer.fgPaintSel);
        }
    }

    /**
     * Hides and empties the path without redrawing and leaves any saved previous path; clearShape
     * instead redraws but leaves drawPath unchanged.
     */
    public void clearPath() {
        this.drawPath = false;
        this.path.reset();
    }

    public void clearPreviousPath() {
        if (mPreviousPath == null) {
            return;
        }
        this.mPreviousPath.reset();
        this.mPreviousPath = null;
    }

    public void clearShape() {
        if (path != null)
            path.reset();
        this.invalidate();
    }

    /**
     * Coordinates are multiplied by ratio, e.g. a point at (200, 100) with ratio 1.5 goes to (300,
     * 150). A MOVE_TO point resets the path, so only points after the last MOVE_TO remain. It also
     * hides the path until a following LINE_TO, QUAD_TO or CLOSE point. Other types are ignored,
     * and an empty list only redraws.
     */
    public void updatePath(float ratio, List<Point> points) {

        for (Point point : points) {
            if (point.getType() == Point.POINT_MOVE_TO) {
                this.path.reset();
                this.path.moveTo(point.getX() * ratio, point.getY() * ratio);
                this.drawPath = false;
            }
            else if (point.getType() == Point.POINT_LINE_TO) {
                this.path.lineTo(point.getX() * ratio, point.getY() * ratio);
                this.drawPath = true;
            }
            else if (point.getType() == Point.POINT_QUAD_TO) {
                this.path.quadTo(point.getX() * ratio, point.getY() * ratio, point.getCP1X() * ratio, point.getCP1Y() * ratio);
                this.drawPath = true;
            }
            else if (point.getType() == Point.POINT_CLOSE) {
                this.drawPath = true;
                this.path.close();
            }
        }
        this.invalidate();
    }

    /**
     * Swaps the current and saved paths, so a second call swaps them back; without a saved path it
     * returns false and does not redraw.
     */
    public boolean revertToPreviousPath() {
        if (mPreviousPath != null) {
            Path tmp = path;
            path = new Path(mPreviousPath);
            mPreviousPath = tmp;
            this.drawPath = true;
            this.invalidate();
            return true;
        }
        return false;
    }

    public void drawPathCircle(float radius, float cx, float cy){
        this.drawPath = true;
        // The current path is copied before reset so it can be restored. Each shape call
        // overwrites the earlier copy, so only one step back is kept.
        mPreviousPath = new Path(path);
        mPreviousPath.close();

        path.reset();
        path.addCircle(cx,cy,radius, Path.Direction.CW);
        path.close();
        this.invalidate();
    }

    public void drawPathRect(RectF rect){
        this.drawPath = true;
        mPreviousPath = new Path(path);
        mPreviousPath.close();

        path.reset();
        path.addRect(rect, Path.Direction.CCW);
        path.close();
        this.invalidate();
    }
}
