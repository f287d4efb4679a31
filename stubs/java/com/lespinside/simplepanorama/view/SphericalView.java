// Stand-in for the unserved SimplePanorama library (com.lespinside.simplepanorama): no OpenGL
// sphere renderer here. The view draws the part of the equirectangular panorama around the
// camera's yaw and pitch (a flat 90-degree-wide cut, not a perspective projection) on a
// SurfaceView, which getGLSurfaceView() hands out for PixelCopy. The camera starts at the default
// yaw and pitch it is given and follows the user's drags.
package com.lespinside.simplepanorama.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class SphericalView extends FrameLayout {
    private static final float FIELD_OF_VIEW = 90f;

    private final SurfaceView surfaceView;
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap panorama;
    private float lastX;
    private float lastY;

    public SphericalView(Context context) {
        this(context, null);
    }

    public SphericalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SphericalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                draw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                draw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The surface the panorama is drawn on. */
    public SurfaceView getGLSurfaceView() {
        return surfaceView;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setDefaultYaw(float yaw) {
        camera.yaw = yaw;
        draw();
    }

    public void setDefaultPitch(float pitch) {
        camera.pitch = pitch;
        draw();
    }

    /** Shows the panorama; the flag is an option of the GL renderer, without meaning here. */
    public void setPanorama(Bitmap bitmap, boolean flag) {
        panorama = bitmap;
        draw();
    }

    /** Shows the panorama; the flags are options of the GL renderer, without meaning here. */
    public void setPanorama(Bitmap bitmap, boolean flag, boolean flag2) {
        setPanorama(bitmap, flag);
    }

    public void onResume() {
        draw();
    }

    public void onPause() {
    }

    public void onDestroy() {
        panorama = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (getWidth() > 0) {
                    float degreesPerPixel = FIELD_OF_VIEW / getWidth();
                    camera.yaw = wrap(camera.yaw - (event.getX() - lastX) * degreesPerPixel);
                    camera.pitch = Math.max(-90f, Math.min(90f, camera.pitch + (event.getY() - lastY) * degreesPerPixel));
                    draw();
                }
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void draw() {
        Bitmap bitmap = panorama;
        SurfaceHolder holder = surfaceView.getHolder();
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0 || holder.getSurface() == null
                || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            float sourceWidth = bitmap.getWidth() * FIELD_OF_VIEW / 360f;
            float scale = width / sourceWidth;
            float centerX = (camera.yaw + 180f) / 360f * bitmap.getWidth();
            float centerY = (90f - camera.pitch) / 180f * bitmap.getHeight();
            float top = Math.max(0f, Math.min(bitmap.getHeight() - height / scale, centerY - height / scale / 2f));
            for (int turn = -1; turn <= 1; turn++) { // the panorama wraps around horizontally
                matrix.setTranslate(-(centerX - sourceWidth / 2f) + turn * bitmap.getWidth(), -top);
                matrix.postScale(scale, scale);
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private static float wrap(float yaw) {
        float wrapped = (yaw + 180f) % 360f;
        return (wrapped < 0 ? wrapped + 360f : wrapped) - 180f;
    }

    /** Where the view looks, in degrees. */
    public static class Camera {
        float yaw;
        float pitch;

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }
    }
}
