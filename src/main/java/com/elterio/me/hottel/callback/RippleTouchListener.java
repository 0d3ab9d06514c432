package com.elterio.me.hottel.callback;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * 터치 시 지정한 ID의 View(또는 상위 View)에 눌림(리플) 효과를 주는 리스너
 */
public class RippleTouchListener implements View.OnTouchListener {

    private int targetId = -1;

    public RippleTouchListener(int rippleTargetId) {
        super();
        this.targetId = rippleTargetId;
    }

    /**
     * 클릭시 실행시킬 리플 효과 대상의 View 찾기
     */
    public View findRippleView(View view) {
        View v = null;
        // Walks up the parent chain until a view with targetId is found, and returns null once the
        // parent is no longer a View.
        if (view.getId() != targetId) {
            if (view.getParent() instanceof View) {
                v = findRippleView((View) view.getParent());
            }
        } else {
            v = view;
        }

        return v;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Moves the touch point into the parent's coordinates, e.g. x=10 in a child at left=40
        // gives 50.
        float x = event.getX() + view.getLeft();
        float y = event.getY() + view.getTop();
        // 클릭한 이벤트 발생 View의 상위 ViewGroup을 찾음.
        final View rippleView = findRippleView(view);

        // 리플 효과를 주고자 하는 View가 있다면 리플 효과 발생
        if(rippleView != null) {

            // 롤리팝 이상 버전의 리플 효과 발생
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                rippleView.drawableHotspotChanged(x, y);
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    rippleView.setPressed(true);
                    // Clears the pressed state after 500 ms even if no UP or CANCEL arrives.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (rippleView.isPressed()) {
                                rippleView.setPressed(false);
                            }
                        }
                    }, 500);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    rippleView.setPressed(false);
                    break;
                default:
                    break;
            }
        }
        // The event is never consumed, so the view's own touch and click handling still runs.
        return false;
    }
}
