package net.zalsano.pipphoto;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Selects a text on the photo when it is touched, making it the target of the text tools, and
 * drags it with the finger.
 */
class DashTextTouchListener implements View.OnTouchListener {

    private float dX, dY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ((DashActivity) v.getContext()).unselectTexts();
                v.setBackgroundResource(R.drawable.text_border);
                DashActivity.current_text = (TextView) v;
                DashActivity.showView(DashActivity.text_nav);
                dX = v.getX() - event.getRawX();
                dY = v.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                v.setX(event.getRawX() + dX);
                v.setY(event.getRawY() + dY);
                break;
        }
        return true;
    }
}
