package net.zalsano.pipphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * One sticker on the photo. The view fills its parent and draws a bitmap through a Matrix, so the
 * bitmap can be moved, scaled and turned without changing the view's own bounds.
 *
 * While focused it draws a border and two handles on corners of the bitmap: the delete handle on
 * the top-left corner and the control handle on the bottom-right corner. A drag inside the bitmap
 * moves it, a drag of the control handle scales and turns it about its centre, and a tap on the
 * delete handle removes the view from its parent. While not focused it draws only the bitmap and
 * lets every touch through.
 */
public class StickerView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_CONTROL = 2;
    private static final int MODE_DELETE = 3;

    private Bitmap mBitmap;
    private final Bitmap mDeleteBitmap;
    private final Bitmap mControlBitmap;
    /** Side of the square hit area of each handle, centred on its corner. */
    private final float mHandleSize;

    /** Maps the bitmap's own coordinates to the view's. */
    private final Matrix mMatrix = new Matrix();
    /** The matrix as it was when a control drag started. */
    private final Matrix mDownMatrix = new Matrix();

    private final Paint mBitmapPaint;
    private final Paint mBorderPaint;
    private final Path mBorderPath = new Path();

    private boolean mFocused;
    /** Set when the bitmap arrives before the view has a size; it is centred once laid out. */
    private boolean mCenterPending;

    private int mMode = MODE_NONE;
    private float mLastX;
    private float mLastY;
    private float mCenterX;
    private float mCenterY;
    private float mDownDistance;
    private float mDownAngle;

    private OnStickerDeleteListener mOnStickerDeleteListener;

    public StickerView(Context context) {
        super(context);
        mDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_delete);
        mControlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_control);
        mHandleSize = mDeleteBitmap.getWidth();

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.WHITE);
    }

    /**
     * Shows the bitmap at its own size, centred in the view. Any earlier move, scale or turn is
     * dropped.
     */
    public void setWaterMark(Bitmap bitmap) {
        mBitmap = bitmap;
        mMatrix.reset();
        mMode = MODE_NONE;
        if (getWidth() > 0 && getHeight() > 0) {
            centerBitmap(getWidth(), getHeight());
            mCenterPending = false;
        } else {
            mCenterPending = true;
        }
        invalidate();
    }

    /**
     * The bitmap's bounds as drawn now, in the view's coordinates. When the bitmap is turned this
     * is the axis-aligned box around it. Empty when there is no bitmap.
     */
    public RectF getContentRect() {
        RectF rect = new RectF();
        if (mBitmap == null) {
            return rect;
        }
        rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    /** True on the control handle (the bitmap's bottom-right corner as drawn). */
    public boolean isInController(float x, float y) {
        if (mBitmap == null) {
            return false;
        }
        float[] point = mapPoint(mBitmap.getWidth(), mBitmap.getHeight());
        return inHandle(point, x, y);
    }

    /** True on the delete handle (the bitmap's top-left corner as drawn). */
    public boolean isInDelete(float x, float y) {
        if (mBitmap == null) {
            return false;
        }
        float[] point = mapPoint(0, 0);
        return inHandle(point, x, y);
    }

    /**
     * A focused sticker draws its border and handles and takes touches; an unfocused one draws
     * only its bitmap and lets touches through.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        mFocused = focusable;
        if (!focusable) {
            mMode = MODE_NONE;
        }
        invalidate();
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener listener) {
        mOnStickerDeleteListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mCenterPending && mBitmap != null && w > 0 && h > 0) {
            centerBitmap(w, h);
            mCenterPending = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        if (!mFocused) {
            return;
        }

        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float[] corners = {0, 0, w, 0, w, h, 0, h};
        mMatrix.mapPoints(corners);

        mBorderPath.reset();
        mBorderPath.moveTo(corners[0], corners[1]);
        mBorderPath.lineTo(corners[2], corners[3]);
        mBorderPath.lineTo(corners[4], corners[5]);
        mBorderPath.lineTo(corners[6], corners[7]);
        mBorderPath.close();
        canvas.drawPath(mBorderPath, mBorderPaint);

        // Handles stay upright and at their own size whatever the bitmap's scale and turn.
        drawHandle(canvas, mDeleteBitmap, corners[0], corners[1]);
        drawHandle(canvas, mControlBitmap, corners[4], corners[5]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mFocused || mBitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The handles sit on the bitmap's corners, so they are checked before the body.
                if (isInDelete(x, y)) {
                    mMode = MODE_DELETE;
                } else if (isInController(x, y)) {
                    mMode = MODE_CONTROL;
                    float[] center = mapPoint(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
                    mCenterX = center[0];
                    mCenterY = center[1];
                    mDownDistance = distanceFromCenter(x, y);
                    mDownAngle = angleFromCenter(x, y);
                    mDownMatrix.set(mMatrix);
                } else if (getContentRect().contains(x, y)) {
                    mMode = MODE_DRAG;
                } else {
                    mMode = MODE_NONE;
                    return false;
                }
                mLastX = x;
                mLastY = y;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    invalidate();
                } else if (mMode == MODE_CONTROL) {
                    float distance = distanceFromCenter(x, y);
                    if (mDownDistance > 0 && distance > 0) {
                        float scale = distance / mDownDistance;
                        float degrees = angleFromCenter(x, y) - mDownAngle;
                        mMatrix.set(mDownMatrix);
                        mMatrix.postScale(scale, scale, mCenterX, mCenterY);
                        mMatrix.postRotate(degrees, mCenterX, mCenterY);
                        invalidate();
                    }
                }
                mLastX = x;
                mLastY = y;
                return mMode != MODE_NONE;

            case MotionEvent.ACTION_UP:
                int mode = mMode;
                mMode = MODE_NONE;
                if (mode == MODE_DELETE && isInDelete(x, y)) {
                    removeSelf();
                }
                return mode != MODE_NONE;

            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                return true;

            default:
                return mMode != MODE_NONE;
        }
    }

    private void removeSelf() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        if (mOnStickerDeleteListener != null) {
            mOnStickerDeleteListener.onDelete(this);
        }
    }

    private void centerBitmap(int viewWidth, int viewHeight) {
        if (mBitmap == null) {
            return;
        }
        mMatrix.reset();
        mMatrix.postTranslate((viewWidth - mBitmap.getWidth()) / 2f,
                (viewHeight - mBitmap.getHeight()) / 2f);
        invalidate();
    }

    private float[] mapPoint(float x, float y) {
        float[] point = {x, y};
        mMatrix.mapPoints(point);
        return point;
    }

    private boolean inHandle(float[] point, float x, float y) {
        float half = mHandleSize / 2f;
        return Math.abs(x - point[0]) <= half && Math.abs(y - point[1]) <= half;
    }

    private float distanceFromCenter(float x, float y) {
        return (float) Math.hypot(x - mCenterX, y - mCenterY);
    }

    private float angleFromCenter(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
    }

    private void drawHandle(Canvas canvas, Bitmap handle, float x, float y) {
        canvas.drawBitmap(handle, x - handle.getWidth() / 2f, y - handle.getHeight() / 2f,
                mBitmapPaint);
    }

    public interface OnStickerDeleteListener {
        void onDelete(StickerView stickerView);
    }
}
