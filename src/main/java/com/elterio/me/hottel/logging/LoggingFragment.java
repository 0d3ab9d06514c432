/*
 * Shows the LogHub history in a scrolling text view and keeps appending new entries while the
 * fragment is resumed. onResume replays all stored entries and then registers for live ones.
 * onPause clears the text and unregisters, so the next resume rebuilds the full history without
 * duplicates. Live entries may arrive on any thread and are marshalled onto the UI thread before
 * touching views.
 */
package com.elterio.me.hottel.logging;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class LoggingFragment extends Fragment implements LogListener {

    private static final LogHub logHub = LogHub.INSTANCE;
    private ScrollView scrollView;
    private TextView logView;

    private void refreshViews() {
        // Views are looked up once and cached. The layout root itself must be the ScrollView,
        // since getView() is cast to it directly.
        if (logView == null && getView() != null) {
            scrollView = (ScrollView) getView();
            logView = (TextView) getView().findViewById(R.id.loggingFragmentTextView);
        }
    }

    private void scrollToBottomDelayed(int delay) {
        // Posting the scroll lets the appended text be laid out first, so fullScroll reaches the
        // real bottom.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, delay);
    }

    private void appendEntry(LogEntry entry) {
        // Each entry is prefixed with a line break, so every entry, including the first, starts on
        // its own line.
        logView.append(System.getProperty("line.separator") + entry);
    }

    private void showAllEntries() {
        refreshViews();
        for (LogEntry entry : logHub.getLogEntries()) {
            appendEntry(entry);
        }
        // The 50 ms delay gives the bulk append time to be measured before scrolling.
        scrollToBottomDelayed(50);
    }

    private void scrollToBottom() {
        scrollToBottomDelayed(0);
    }

    @Override
    public void newLogEntry(final LogEntry entry) {
        // A null activity means the fragment is detached, and the entry is dropped from the view.
        // It remains in LogHub and is shown on the next resume.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                    appendEntry(entry);
                    scrollToBottom();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.logging_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing here pairs with showAllEntries in onResume, which re-appends the whole history.
        logView.setText("");
        logHub.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showAllEntries();
        logHub.registerListener(this);
    }
}
