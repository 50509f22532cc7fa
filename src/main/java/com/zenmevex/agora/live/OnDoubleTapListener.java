/*
 * Touch listener that feeds events to a GestureDetector and forwards double taps and single
 * tap-ups to two empty hooks for subclasses to override. The touched view is kept from onTouch so
 * the double-tap hook can receive it. onDown returns true so the detector keeps getting the rest
 * of the gesture, which double-tap detection needs.
 */
package com.zenmevex.agora.live;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnDoubleTapListener implements View.OnTouchListener  {

    private GestureDetector mGestureDetector;
    private View mView;
    public OnDoubleTapListener (Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mView = v;
        return mGestureDetector.onTouchEvent(event);
    }

    public void onDoubleTap(View v, MotionEvent event) {
    }

    public void onSingleTapUp() {
    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            OnDoubleTapListener.this.onDoubleTap(mView, e);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            OnDoubleTapListener.this.onSingleTapUp();
            return super.onSingleTapUp(e);
        }
    }


}
