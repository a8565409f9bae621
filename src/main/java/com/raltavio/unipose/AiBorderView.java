/*
 * Draws a pose overlay on top of a camera preview: a stroked bounding box, a filled circle for
 * each keypoint and white lines between fixed pairs of keypoint indices. update() copies a
 * PoseBean's box corners and keypoints into fields and calls invalidate(). onDraw() later scales
 * them from a 480x640 model space to the view. update() is expected on the UI thread, since
 * invalidate() must be called there and keyPoints is shared with onDraw() without locking.
 */
package com.raltavio.unipose;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.raltavio.posesdk.KeyPoint;
import com.raltavio.posesdk.PoseBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AiBorderView extends View {
    private static final String TAG = "AiBorderView";
    /**
     * Bounding box corners in model coordinates (480 wide, 640 high). update() sets them and
     * onDraw() scales them.
     */
    private float x1;
    private float y1;
    private float x2;
    private float y2 = 0;
    private Paint mPaint;
    private int screenWidth;
    /**
     * Not the measured height. The constructor derives it from the screen width at a 3:4 ratio,
     * and it is used as the vertical scale target.
     */
    private int viewHeight;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private Paint mCirclePaint;
    private Paint mLinePaint;
    /**
     * Current keypoints in model coordinates. update() replaces the contents in place, and
     * onDraw() needs at least 27 entries to draw the connecting lines.
     */
    private List<KeyPoint> keyPoints = new ArrayList<>();
    private List<LinkedList<KeyPoint>> keyPointStackList = new ArrayList<>();
    /**
     * Pairs of indices into keyPoints, each becoming one line. The largest index used is 26, which
     * is why lines need 27 keypoints.
     */
    private List<int[]> keyPointLineIndex = new ArrayList<>();
    private KeyPoint sumKeyPoint = new KeyPoint(0, 0, 0);

    public AiBorderView(Context context) {
        super(context);

        mPaint = new Paint();//创建一个画笔
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#36DBD7"));

        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Integer division happens first: width 1080 gives 360 * 4 = 1440, but width 1000 gives
        // 333 * 4 = 1332, not 1333.
        viewHeight = screenWidth / 3 * 4;

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(5);
        mCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCirclePaint.setColor(Color.parseColor("#36DBD7"));

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setColor(Color.parseColor("#FFFFFF"));

        // Each array is {start, end} into keyPoints. Because all lines share one paint, the order
        // of pairs only changes drawing order.
        keyPointLineIndex.add(new int[]{4, 2});
        keyPointLineIndex.add(new int[]{2, 0});
        keyPointLineIndex.add(new int[]{0, 1});
        keyPointLineIndex.add(new int[]{1, 3});

        keyPointLineIndex.add(new int[]{6, 5});
        keyPointLineIndex.add(new int[]{5, 11});
        keyPointLineIndex.add(new int[]{11, 12});
        keyPointLineIndex.add(new int[]{12, 6});

        keyPointLineIndex.add(new int[]{6, 8});
        keyPointLineIndex.add(new int[]{8, 10});
        keyPointLineIndex.add(new int[]{5, 7});
        keyPointLineIndex.add(new int[]{7, 9});

        keyPointLineIndex.add(new int[]{12, 14});
        keyPointLineIndex.add(new int[]{14, 16});
        keyPointLineIndex.add(new int[]{11, 13});
        keyPointLineIndex.add(new int[]{13, 15});

        keyPointLineIndex.add(new int[]{17, 9});
        keyPointLineIndex.add(new int[]{18, 9});
        keyPointLineIndex.add(new int[]{19, 9});
        keyPointLineIndex.add(new int[]{18, 19});

        keyPointLineIndex.add(new int[]{20, 10});
        keyPointLineIndex.add(new int[]{21, 10});
        keyPointLineIndex.add(new int[]{22, 10});
        keyPointLineIndex.add(new int[]{21, 22});

        keyPointLineIndex.add(new int[]{16, 26});
        keyPointLineIndex.add(new int[]{16, 25});
        keyPointLineIndex.add(new int[]{26, 25});
        keyPointLineIndex.add(new int[]{15, 24});
        keyPointLineIndex.add(new int[]{15, 23});
        keyPointLineIndex.add(new int[]{24, 23});

        // Pre-fills 27 zero keypoints so the list has the size onDraw() expects. Until the first
        // update(), every circle and line lands at the top-left corner.
        for (int i = 0; i < 27; i++) {

            keyPointStackList.add(new LinkedList<>());
            keyPoints.add(new KeyPoint(0, 0, 0));
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Map model coordinates (480x640) to view coordinates
        float showLeft = x1 * screenWidth / 480;
        // Example with screenWidth 1080 and viewHeight 1440: x1 240 maps to 240 * 1080 / 480 =
        // 540, and y1 320 maps to 320 / 640 * 1440 = 720.
        float showTop = y1 / 640 * viewHeight;
        float right = x2 / 480 * screenWidth;
        float bottom = y2 / 640 * viewHeight;

        float showRight = right;
        // Right and bottom are clamped to the view edges before logging, while the log still shows
        // the unclamped right and bottom for comparison.
        if (showRight > screenWidth) {
            showRight = screenWidth;
        }
        float showBottom = bottom;
        if (showBottom > viewHeight) {
            showBottom = viewHeight;
        }

        Log.i(TAG, "updateBorder orientation: left:" + showLeft
                + "top:" + showTop
                + "right:" + right
                + "bottom:" + bottom
                + "viewHeight:" + viewHeight + "screenWidth" + screenWidth
                + "showRight:" + showRight
                + "showBottom:" + showBottom);

        // A circle is drawn for every keypoint present, however many there are. The lines below
        // are drawn only once the list is long enough for every index pair.
        if (keyPoints != null && keyPoints.size() > 0) {

            // These are the same factors as the box mapping above, computed once for the loop. The
            // float cast avoids integer division: 1080 / 480 would give 2 instead of 2.25.
            float scaleWidth = (float) screenWidth / 480;
            float scaleHeight = (float) viewHeight / 640;

            for (int i = 0; i < keyPoints.size(); i++) {
                KeyPoint keyPoint = keyPoints.get(i);

                float showX = keyPoint.x * scaleWidth;
                float showY = keyPoint.y * scaleHeight;
                canvas.drawCircle(showX, showY, 10, mCirclePaint);

                Log.d(TAG, String.format("updateBorder circle Index:%f, x: :%f, y: :%f", i + 1.0f, showX, showY));

            }

            // Keeps keyPoints.get() from throwing IndexOutOfBoundsException when a pose carries
            // fewer than 27 points.
            if (keyPoints.size() >= 27) {
                for (int i = 0; i < keyPointLineIndex.size(); i++) {
                    int[] index = keyPointLineIndex.get(i);

                    KeyPoint startKeyPoint = keyPoints.get(index[0]);
                    KeyPoint endKeyPoint = keyPoints.get(index[1]);

                    canvas.drawLine(
                            startKeyPoint.x * scaleWidth, startKeyPoint.y * scaleHeight,
                            endKeyPoint.x * scaleWidth, endKeyPoint.y * scaleHeight, mLinePaint);

                }

            }

        }
        // Left and top are clamped to 0 only here, after the keypoints, which do not use them. The
        // box is then kept within 0..screenWidth and 0..viewHeight on all four sides.
        if (showLeft < 0) {
            showLeft = 0;
        }
        if (showTop < 0) {
            showTop = 0;
        }

        // Drawn last so the outline sits above the circles and lines. mPaint uses STROKE, so only
        // the outline of the rectangle is painted.
        canvas.drawRect(showLeft, showTop, showRight, showBottom, mPaint);
    }


    /**
     * Overwrites the box and keypoints with the pose's values and schedules a redraw. A pose with
     * fewer than 27 keypoints still gets its circles, but no lines.
     */
    public void update(PoseBean poseBean) {
        x1 = poseBean.x1;
        y1 = poseBean.y1;
        x2 = poseBean.x2;
        y2 = poseBean.y2;

        keyPoints.clear();
        keyPoints.addAll(poseBean.keyPoints);

        invalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

}
