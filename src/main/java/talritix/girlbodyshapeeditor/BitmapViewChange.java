/*
 * Renders a bitmap through a deformable grid mesh and lets the user reshape it by touch.
 * setWarpBitmap copies the source and calls initPaints, which builds a regular grid into
 * warpPoints and origPoints; meshPoints then aliases warpPoints, so every edit by the four tool
 * methods changes the mesh that drawWarp hands to drawBitmapMesh. onTouchEvent maps each touch
 * from view to bitmap coordinates using the scale and offsets drawWarp last computed, then applies
 * the tool chosen by mode. ValueAnimators drive circleRadius for the green ring shown during pull
 * and push. initGrid runs in every constructor, before any bitmap is set.
 */
package talritix.girlbodyshapeeditor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BitmapViewChange extends View {
	/**
	 * When true, drawWarp overlays grid lines and vertices on the warped image; initGrid sets it
	 * false.
	 */
	public boolean showMesh;
    private Bitmap warpSource;
    private Bitmap warpResult;
    /**
     * Grid cells across; buildMesh also uses it for the vertical count, and the touch radius is
     * half of it in bitmap pixels.
     */
    private int cols;
    private int rows;
    private int vertexCount;
    /**
     * Active tool as dispatched in onTouchEvent: 0 pull, 1 push, 2 smear, 3 restore.
     */
    private int mode;
    private Paint meshPaint;
    private Paint ringPaint;
    private Paint clearPaint;
    private Paint bgPaint;

    /**
     * Equals (cols + 1) + (rows + 1); when cols equals rows, as the constructors set them, this is
     * the float count of one mesh row, 2 * (cols + 1).
     */
    private int stride;

    /**
     * Undistorted vertex positions as x,y pairs, the target that restorePoints moves back to.
     */
    private float[] origPoints;
    private float[] warpPoints;
    /**
     * Alias of warpPoints set by buildMesh; the tool methods do nothing while it is null.
     */
    private float[] meshPoints;
    /**
     * Recent touch points in bitmap coordinates for smearPoints, cleared on each ACTION_DOWN.
     */
    private List<PointF> touchHistory;
    /**
     * Margins from drawWarp that centre the scaled bitmap; onTouchEvent subtracts them to reach
     * bitmap coordinates.
     */
    private float offsetX;
    private float offsetY;
    RectF tempRect;
 int circleRadius;
   public boolean showCircle;
    private int lastCols;
    private Matrix touchMatrix;
    float touchX;
    float touchY;
    /**
     * View pixels per bitmap pixel from the last on-screen drawWarp; zero until the first draw.
     */
    private float scale;
    /**
     * Divisor for vertex spacing in buildMesh; initGrid sets it to cols so the grid spans the
     * whole bitmap.
     */
    float gridSplit = 0;
    float lastDelta = 0;

    private int touchPixelX;
    private int touchPixelY;

    /**
     * Each constructor starts a grid of editorWidth / 6 cells each way in smear mode; build is
     * false because no bitmap exists yet to size the grid.
     */
    public BitmapViewChange(Context context) {
        super(context);
        showCircle=false;
        initGrid(ChooseActivity.editorWidth / 6, ChooseActivity.editorWidth / 6, false, 2);
    }

    public BitmapViewChange(Context context, AttributeSet attrs) {
        super(context, attrs);
        showCircle=false;
        initGrid(ChooseActivity.editorWidth / 6, ChooseActivity.editorWidth / 6, false, 2);

    }

    public BitmapViewChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showCircle=false;
        initGrid(ChooseActivity.editorWidth / 6, ChooseActivity.editorWidth / 6, false, 2);

    }

    /**
     * Moves interior vertices toward (x, y). The loop walks float offsets from stride to stride *
     * cols in x,y steps; with cols equal to rows it starts on the second mesh row, stops before
     * the last, and the remainder checks skip the first and last vertex of each row, so border
     * vertices stay fixed.
     */
    private void pullPoints(float x, float y) {
        if (meshPoints != null) {
            float[] verts = meshPoints;
            int index = 0;

            for (index = stride; index < stride * cols; index += 2) {
                if (index % stride != 0 && index % stride != cols + rows) {
                    float fx = verts[index + 0];
                    float fy = verts[index + 1];

                    float dx = x - fx;
                    float dy = y - fy;

                    // Integer division gives the falloff radius; weight falls linearly from 1 at
                    // the touch to 0 at the radius. Example: cols 180 gives radius 90, and a
                    // vertex 45 away gets 0.5, scaled to 0.025, so it moves 2.5% of the way toward
                    // the touch per event.
                    float radius = cols / 2;
                    float pull = (float) (1.0 - Math.sqrt(dx * dx + dy * dy) / (radius));
                    if (pull < 0.0f)
                        pull = 0.0f;
                    pull = pull * 0.05f;
                    this.meshPoints[index + 0] = fx + (dx * pull);
                    this.meshPoints[index + 1] = fy + (dy * pull);
                    lastDelta = dx * pull;
                }
            }
        }
    }

    /**
     * Writes vertex number index to the pair at offsets 2 * index and 2 * index + 1.
     */
    private static void setPoint(float[] v, int index, float x, float y) {
        v[index * 2 + 0] = x;
        v[index * 2 + 1] = y;
    }

    /**
     * Creates the paints and then rebuilds the mesh, so calling it discards every edit; buildMesh
     * reads warpSource, so a bitmap must be set first.
     */
    private void initPaints() {
        setFocusable(true);
        meshPaint = new Paint();
        meshPaint.setColor(0xFF000000);
        meshPaint.setStrokeCap(Paint.Cap.ROUND);
        meshPaint.setStrokeJoin(Paint.Join.ROUND);

        clearPaint = new Paint();
        clearPaint.setColor(0x00000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        bgPaint = new Paint();
        bgPaint.setColor(0xFF000000);
        bgPaint.setStyle(Paint.Style.FILL);
        ringPaint = new Paint();

        ringPaint.setStrokeWidth(2f);
        ringPaint.setStyle(Paint.Style.STROKE);

        ringPaint.setColor(Color.GREEN);
        ringPaint.setAntiAlias(true);
        buildMesh();
    }

    /**
     * Mirror of pullPoints over the same vertices and falloff, but each vertex moves away from (x,
     * y).
     */
    private void pushPoints(float x, float y) {
        if (meshPoints != null) {
            float[] verts = meshPoints;
            int index = 0;
            for (index = stride; index < stride * cols; index += 2) {
                if (index % stride != 0 && index % stride != cols + rows) {
                    float fx = verts[index + 0];
                    float fy = verts[index + 1];

                    float dx = x - fx;
                    float dy = y - fy;
                    float radius = cols / 2;
                    float push = (float) (1.0 - Math.sqrt(dx * dx + dy * dy) / (radius));

                    if (push < 0.0f)
                        push = 0.0f;
                    push = push * 0.05f;
                    lastDelta = dx * push;
                    this.meshPoints[index + 0] = fx - dx * push;
                    this.meshPoints[index + 1] = fy - dy * push;
                }
            }
        }
    }

    /**
     * Lays out a regular (cols + 1) by (cols + 1) grid over the bitmap in both warpPoints and
     * origPoints. Example: a 1080x1440 bitmap with cols 180 spaces vertices 6 pixels across and 8
     * down, ending at (1080, 1440).
     */
    private void buildMesh() {
        int index = 0;
        float bitmapWidth = warpSource.getWidth(), bitmapHeight = warpSource.getHeight();
        float h;
        float w;
        for (int y = 0; y <= cols; y++) {
            h = y * bitmapHeight / gridSplit;
            for (int x = 0; x <= cols; x++) {
                w = x * bitmapWidth / gridSplit;
                setPoint(warpPoints, index, w, h);
                setPoint(origPoints, index, w, h);
                // Points meshPoints at warpPoints so the tool methods edit the drawn mesh in
                // place.
                meshPoints = warpPoints;
                index += 1;
            }
        }

    }

    /**
     * Moves interior vertices near (x, y) back toward origPoints by the unscaled falloff weight,
     * so a vertex under the touch returns fully in one event and one at half the radius closes
     * half its offset.
     */
    private void restorePoints(float x, float y) {
        if (meshPoints != null) {
            float[] verts = meshPoints;
            int index = 0;
            for (index = stride; index < stride * cols; index += 2) {
                if (index % stride != 0 && index % stride != cols + rows) {
                    float fx = verts[index + 0];
                    float fy = verts[index + 1];
                    float dx = x - fx;
                    float dy = y - fy;
                    float dx2 = origPoints[index + 0] - fx;
                    float dy2 = origPoints[index + 1] - fy;

                    float radius = cols / 2;
                    float restore = (float) (1.0 - Math.sqrt(dx * dx + dy * dy) / (radius));
                    if (restore < 0.0f)
                        restore = 0.0f;

                    this.meshPoints[index + 0] = fx + restore * dx2;
                    this.meshPoints[index + 1] = fy + restore * dy2;
                }
            }
        }
    }

    /**
     * Drags nearby vertices along the finger's recent direction of travel rather than toward a
     * point.
     */
    private void smearPoints(float x, float y) {
        if (meshPoints != null) {
            touchHistory.add(new PointF(x, y));
            if (touchHistory.size() > 10) {
                touchHistory.remove(0);
            }

            // A single point has no motion yet, so the first event of a stroke changes nothing.
            if (touchHistory.size() < 2) {
                return;
            }

            float prevX = touchHistory.get(0).x;
            float prevY = touchHistory.get(0).y;
            float dx = 0;
            float dy = 0;
            for (int index = 1; index < touchHistory.size(); index++) {
                float currentX = touchHistory.get(index).x;
                float currentY = touchHistory.get(index).y;
                dx += currentX - prevX;
                dy += currentY - prevY;
                prevX = currentX;
                prevY = currentY;
            }

            // The summed steps equal newest minus oldest, divided here by the point count: ten
            // points each 5 pixels apart sum to 45 and give a 4.5-pixel shift.
            dx /= touchHistory.size();
            dy /= touchHistory.size();

            float[] verts = meshPoints;
            int index = 0;
            for (index = stride; index < stride * cols; index += 2) {
                if (index % stride != 0 && index % stride != cols + rows) {
                    float fx = verts[index + 0];
                    float fy = verts[index + 1];

                    float deltax = x - fx;
                    float deltay = y - fy;

                    float radius = cols / 2;
                    float pull = (float) (1.0 - Math.sqrt(deltax * deltax + deltay * deltay) / (radius));
                    if (pull < 0.0f)
                        pull = 0.0f;
                    // Scaled by 0.5, ten times the pull and push factor, so a vertex at the touch
                    // moves half the averaged step.
                    pull = pull * 0.5f;
                    this.meshPoints[index + 0] = fx + dx * pull;
                    this.meshPoints[index + 1] = fy + dy * pull;
                }
            }
        }
    }

    /**
     * Rebuilds the undistorted grid from the current bitmap, discarding edits, and redraws.
     */
    public void reset() {
        initPaints();
        invalidate();
    }

    /**
     * Animates circleRadius from 0 up to editorWidth / 12 over 500 ms; its listeners show the ring
     * while it runs. A new animator starts on every push-mode touch event.
     */
    public void startGrowAnimation(float x, float y, Paint paint) {
        ValueAnimator growAnimator =
                ValueAnimator.ofInt(0, ChooseActivity.editorWidth / 6 / 2);
        growAnimator.setDuration(500);
        growAnimator.addUpdateListener(new RadiusGrowUpdateListener());
        growAnimator.addListener(new AnimationFlagGrowListener());
        growAnimator.start();
    }

    /**
     * Allocates fresh vertex arrays and history for the grid. Example: cols = rows = 180 gives
     * stride 362 and vertexCount 32761, so each array holds 65522 floats. Pass build true only
     * once warpSource is set.
     */
    public void initGrid(int cols, int rows, boolean build, int mode) {
        gridSplit = cols;
        warpPoints = null;
        origPoints = null;
        meshPoints = null;
        touchHistory = null;
        touchMatrix = null;
        tempRect = null;

        this.cols = cols;
        this.rows = rows;
        stride = (this.cols + 1) + (this.rows + 1);
        lastCols = cols;
        vertexCount = (this.cols + 1) * (this.rows + 1);
        this.mode = mode;
        showMesh = false;
        warpPoints = new float[this.vertexCount * 2];
        origPoints = new float[this.vertexCount * 2];
        touchMatrix = new Matrix();
        offsetX = 0;
        offsetY = 0;
        tempRect = new RectF();
        touchHistory = new ArrayList<PointF>();
        touchPixelX = -9999;
        if (build) {
            buildMesh();
        }
    }

    /**
     * With onSave true, renders the mesh at bitmap size into warpResult with no transform;
     * otherwise draws to the view scaled and centred, leaving that matrix on the canvas for
     * onDraw. Nothing is drawn until a bitmap is set and initPaints has run.
     */
    public void drawWarp(Canvas canvas, boolean onSave) {
        if (warpSource != null && !warpSource.isRecycled() && clearPaint != null) {

            if (onSave) {
                Canvas render = new Canvas(warpResult);
                render.drawBitmapMesh(warpSource, cols, cols, warpPoints, 0, null, 0, null);
            } else {
                int cw = getWidth();
                int ch = getHeight();
                int bmw = warpSource.getWidth();
                int bmh = warpSource.getHeight();
                // Fits the whole bitmap inside the view and centres it. Example: a 1080x1920 view
                // and a 1080x1440 bitmap give scale 1, offsetX = 0 and offsetY = 240.
                scale = Math.min((float) cw / bmw, (float) ch / bmh);
                offsetX = (cw - (bmw * scale)) / 2;
                offsetY = (ch - (bmh * scale)) / 2;

                Log.d("skia", "mdx = " + offsetX + "mdy = " + offsetY);
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(offsetX, offsetY);

                canvas.concat(matrix);

                canvas.drawBitmapMesh(warpSource, cols, cols, warpPoints, 0, null, 0, null);
                // The canvas now works in bitmap coordinates, so each margin band is given in view
                // pixels and mapped through the inverse matrix before being filled black.
                Matrix inverseMatrix = new Matrix(matrix);
                inverseMatrix.invert(inverseMatrix);
                tempRect.set(0, 0, offsetX, ch);
                inverseMatrix.mapRect(tempRect);
                canvas.drawRect(tempRect, bgPaint);
                tempRect.set(cw - offsetX, 0, cw, ch);
                inverseMatrix.mapRect(tempRect);
                canvas.drawRect(tempRect, bgPaint);
                tempRect.set(0, 0, cw, offsetY);
                inverseMatrix.mapRect(tempRect);
                canvas.drawRect(tempRect, bgPaint);
                tempRect.set(0, ch - offsetY, cw, ch);
                inverseMatrix.mapRect(tempRect);
                canvas.drawRect(tempRect, bgPaint);

                // Horizontal segments join consecutive vertices; the row counter skips the pair
                // that would wrap from a row's last vertex to the next row's first.
                if (showMesh) {
                    int row = 1;
                    for (int k = 0; k < warpPoints.length - 2; k += 2) {
                        if (row % (cols + 1) != 0) {
                            canvas.drawLine(warpPoints[k], warpPoints[k + 1], warpPoints[k + 2], warpPoints[k + 3], meshPaint);
                        }
                        row++;
                    }
                    // Vertical segments join each vertex to the one a row below, 2 * (cols + 1)
                    // floats further on.
                    for (int l = 0; l < warpPoints.length - 2 * (cols + 1) - 1; l += 2) {
                        canvas.drawLine(warpPoints[l], warpPoints[l + 1], warpPoints[l + 2 * (cols + 1)], warpPoints[l + 2 * (cols + 1) + 1], meshPaint);
                    }
                    canvas.drawPoints(warpPoints, meshPaint);
                }
            }
        }

    }

    /**
     * Like startGrowAnimation but the radius runs from editorWidth / 12 down to 0; used in pull
     * mode.
     */
    public void startShrinkAnimation(float x, float y, Paint paint) {
        ValueAnimator shrinkAnimator =
                ValueAnimator.ofInt(ChooseActivity.editorWidth / 6 / 2, 0);
        shrinkAnimator.setDuration(500);
        shrinkAnimator.addUpdateListener(new RadiusShrinkUpdateListener());
        shrinkAnimator.addListener(new AnimationFlagShrinkListener());
        shrinkAnimator.start();
    }

    /**
     * Holds the last drawWarp(canvas, true) render; until then it is the freshly allocated bitmap.
     */
    public Bitmap getWarpBitmap() {
        return warpResult;
    }

    /**
     * The ring is drawn after drawWarp, so it uses the bitmap-space matrix drawWarp applied, which
     * matches touchX and touchY.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawWarp(canvas, false);
        if (showCircle) {
            canvas.drawCircle(touchX, touchY, circleRadius, ringPaint);
            // Requests another frame while the ring is shown, so it keeps redrawing until a
            // listener clears showCircle.
            invalidate();
        }

    }

    /**
     * Every down, move and up event applies one step of the current tool, so the effect builds up
     * as the finger moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Starts a fresh smear history per stroke so earlier strokes do not steer the new one.
            touchHistory.clear();
        }
        // Convert view coordinates to bitmap coordinates
        float[] pts = new float[2];
        // Inverts drawWarp's scale-then-translate. Example: scale 1 and offsetY 240 map a view
        // touch at (540, 1200) to bitmap (540, 960).
        float x = -offsetX / scale + event.getX() / scale;
        float y = -offsetY / scale + event.getY() / scale;
        pts[0] = x;
        pts[1] = y;
        // touchMatrix is the identity made in initGrid and is not changed in this class, so the
        // point passes through as computed.
        touchMatrix.mapPoints(pts);
        touchPixelX = (int) pts[0];
        touchPixelY = (int) pts[1];
        touchX = pts[0];
        touchY = pts[1];

        if (this.mode == 1) {
            startGrowAnimation(touchX, touchY, ringPaint);

            pushPoints(pts[0], pts[1]);
        }
        if (this.mode == 0) {
            startShrinkAnimation(touchX, touchY, ringPaint);
            pullPoints(pts[0], pts[1]);
        }
        if (this.mode == 2) {
            smearPoints(pts[0], pts[1]);
            showCircle = false;
        }
        if (this.mode == 3) {
            restorePoints(pts[0], pts[1]);
            showCircle = false;
        }
        invalidate();

        return true;
    }

    public void setMode(int val) {
        this.mode = val;
    }


    /**
     * Keeps a mutable ARGB_8888 copy as the mesh source, allocates warpResult at the same size,
     * then builds the grid through initPaints.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setWarpBitmap(Bitmap bitmap) {
        warpSource = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        warpResult = Bitmap.createBitmap(warpSource.getWidth(), warpSource.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        initPaints();
    }

    /**
     * Shows the ring only while the animator runs; end, cancel and repeat all hide it.
     */
    class AnimationFlagGrowListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            showCircle = true;
            invalidate();

        }
    }

    class AnimationFlagShrinkListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            showCircle = false;
            invalidate();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            showCircle = true;
            invalidate();
        }
    }

    /**
     * Copies each animated integer radius into circleRadius and forces a redraw.
     */
    class RadiusGrowUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            circleRadius = (Integer) animation.getAnimatedValue();
            showCircle = true;
            invalidate();
        }
    }

    class RadiusShrinkUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            circleRadius = (Integer) animation.getAnimatedValue();
            showCircle = true;
            invalidate();
        }
    }
}
