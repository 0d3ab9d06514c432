package jp.co.recruit_mp.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Stand-in for the FloatingView library's manager in the form the app uses (served by no registry
 * here): one view floating over other apps that can be dragged, tapped, and moved to a preset
 * "click" spot or back to where it was. The trash target is not drawn.
 */
public class FloatingViewManager {

    public static class Options {
        public int floatingViewX, floatingViewY;
        public int floatingViewClickX, floatingViewClickY;
        public int shape;
        public int overMargin;
    }

    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private View view;
    private WindowManager.LayoutParams params;
    private Options options;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The library shows this image as the target a view is dragged onto to remove it; this stub
     * ignores the id, as it does in setActionTrashIconImage.
     */
    public void setFixedTrashIconImage(int resId) {
    }

    public void setActionTrashIconImage(int resId) {
    }

    public void addViewToWindow(final View view, Options options) {
        this.view = view;
        this.options = options;
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = options.floatingViewX;
        params.y = options.floatingViewY;
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        moved = false;
                        listener.onFloatingViewTouched();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moved |= Math.abs(event.getRawX() - downX) + Math.abs(event.getRawY() - downY) > 10;
                        if (moved) {
                            move(startX + (int) (event.getRawX() - downX), startY + (int) (event.getRawY() - downY));
                            listener.onFloatingViewMoving();
                        }
                        break;
                    // The view stays where it is released; the FloatingView library by default
                    // moves it to the nearer side edge, and calls onFinishFloatingView when it is
                    // dropped on the trash, which never happens in this stub.
                    case MotionEvent.ACTION_UP:
                        if (!moved) v.performClick();
                        else listener.onFloatingViewMoved(!getCurrentTaggetViewDirection());
                        break;
                }
                return true;
            }
        });
        windowManager.addView(view, params);
    }

    private void move(int x, int y) {
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(view, params);
    }

    public WindowManager.LayoutParams getTargetWindowManager() {
        return params;
    }

    /** True while the view sits on the right half of the screen. */
    public boolean getCurrentTaggetViewDirection() {
        return params != null && params.x + view.getWidth() / 2 > context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    public void moveToClick() {
        move(options.floatingViewClickX, options.floatingViewClickY);
    }

    public void moveToPrePosition(int x, int y) {
        move(x, y);
    }

    public void removeAllViewToWindow() {
        if (view != null) windowManager.removeViewImmediate(view);
        view = null;
    }
}
