package jp.co.recruit_mp.android.floatingview;

/** Stand-in for FloatingView's listener (see FloatingViewManager). */
public interface FloatingViewListener {
    void onFinishFloatingView();

    void onFloatingViewMoving();

    void onFloatingViewTouched();

    void onFloatingViewMoved(boolean isOnLeftSide);
}
