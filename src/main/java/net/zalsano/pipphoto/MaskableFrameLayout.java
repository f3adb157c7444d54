package net.zalsano.pipphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children show only through its mask. The mask drawable is stretched over the
 * layout and drawn over the children with the chosen Porter-Duff mode.
 */
public class MaskableFrameLayout extends FrameLayout {

    /**
     * Modes by number, in alphabetical order: 5 is DST_IN, which keeps the children where the mask
     * is opaque and clears them where it is transparent.
     */
    private static final PorterDuff.Mode[] MODES = {PorterDuff.Mode.ADD, PorterDuff.Mode.CLEAR,
            PorterDuff.Mode.DARKEN, PorterDuff.Mode.DST, PorterDuff.Mode.DST_ATOP, PorterDuff.Mode.DST_IN,
            PorterDuff.Mode.DST_OUT, PorterDuff.Mode.DST_OVER, PorterDuff.Mode.LIGHTEN, PorterDuff.Mode.MULTIPLY,
            PorterDuff.Mode.OVERLAY, PorterDuff.Mode.SCREEN, PorterDuff.Mode.SRC, PorterDuff.Mode.SRC_ATOP,
            PorterDuff.Mode.SRC_IN, PorterDuff.Mode.SRC_OUT, PorterDuff.Mode.SRC_OVER, PorterDuff.Mode.XOR};

    Drawable mDrawableMask;
    /** The mask drawn at the layout's size; rebuilt on the next draw when null. */
    Bitmap mFinalMask;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskableFrameLayout(Context context) {
        super(context);
    }

    public void init(Drawable mask, int mode) {
        mDrawableMask = mask;
        mFinalMask = null;
        mPaint.setXfermode(new PorterDuffXfermode(MODES[mode]));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFinalMask = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        if (mFinalMask == null && mDrawableMask != null && getWidth() > 0 && getHeight() > 0) {
            mFinalMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mDrawableMask.setBounds(0, 0, getWidth(), getHeight());
            mDrawableMask.draw(new Canvas(mFinalMask));
        }
        if (mFinalMask != null) {
            canvas.drawBitmap(mFinalMask, 0, 0, mPaint);
        }
        canvas.restoreToCount(saved);
    }
}
