/*
 * Stacks a camera preview texture view and an AiBorderView overlay in one FrameLayout, with the
 * overlay added second so it draws on top. Callers feed each pose result to update(). It forwards
 * the pose to the overlay only when isShowBorder(true) has enabled it and more than 50 ms have
 * passed since the last forwarded pose. setOrientation() is passed straight through to the
 * overlay.
 */
package com.raltavio.unipose;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raltavio.posesdk.PoseBean;

public class AiView extends FrameLayout {
    private static final String TAG = "AiView";
    private final AutoFitTextureView textureView;
    private ImageView imageView;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Starts at construction time, so poses arriving in the first 50 ms after the view is built
     * are also dropped.
     */
    private long lastTime = System.currentTimeMillis();
    private final AiBorderView mAiBorderView;

    /**
     * Starts false even though the overlay starts visible, so no pose reaches the overlay until
     * isShowBorder(true) is called.
     */
    private boolean showBorder = false;

    public AiView(Context context) {
        super(context);

        removeAllViews();
        this.textureView = new AutoFitTextureView(context);

        addView(textureView);


        mAiBorderView = new AiBorderView(context);

        addView(mAiBorderView);

    }

    @Override

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (mAiBorderView != null) {
            mAiBorderView.setOrientation(orientation);
        }
    }

    public AutoFitTextureView getTextureView() {
        return textureView;
    }


    public void update(PoseBean poseBean) {


        if (showBorder) {
            Log.i(TAG, "updateBorder Pre: x1:" + poseBean.x1
                    + "y1:" + poseBean.y1
                    + "x2:" + poseBean.x2
                    + "y2:" + poseBean.y2
            );

            // Throttle redraws to at most one per 50 ms
            long curTime = System.currentTimeMillis();
            // The comparison is strictly greater. With lastTime at 0, poses at 30 ms and 50 ms are
            // skipped, and one at 60 ms is drawn and becomes the new lastTime.
            if (curTime - lastTime > 50) {
                lastTime = curTime;
                Log.i(TAG, "updateBorder: x1:" + poseBean.x1
                        + "y1:" + poseBean.y1
                        + "x2:" + poseBean.x2
                        + "y2:" + poseBean.y2
                );


                mAiBorderView.update(poseBean);
            }
        }
    }


    /**
     * Uses GONE rather than INVISIBLE, so the hidden overlay also takes no layout space. At the
     * same time, update() stops forwarding poses.
     */
    public void isShowBorder(boolean show) {
        this.showBorder = show;
        if (mAiBorderView != null) {
            if (show) {
                mAiBorderView.setVisibility(VISIBLE);
            } else {
                mAiBorderView.setVisibility(GONE);
            }
        }

    }
}
