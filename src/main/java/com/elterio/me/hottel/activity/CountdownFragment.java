/*
 * Shows a live countdown to 08:00 local time and asks the host activity to refresh once that time
 * has passed. A main-thread Handler posts itself a message every second while the fragment is
 * started. onStart starts the loop, and onStop and onDestroy cancel it. A refresh can also come
 * from a button, but only when the host is a MainActivity.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.R;

import java.util.Calendar;

public class CountdownFragment extends Fragment {
    private TextView timeView;
    private MainActivity mainActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        timeView = (TextView) getView().findViewById(R.id.textview_time);
        getView().findViewById(R.id.button_refresh).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity != null)
                    mainActivity.requestRefresh();
            }
        }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a MainActivity leaves the field null, so the refresh button and
            // the timer simply skip their refresh calls.
            mainActivity = (MainActivity) activity;

        } catch (ClassCastException e) {
            e.printStackTrace();
            mainActivity = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wait, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timerHandler.removeMessages(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing pending ticks before posting a new one keeps a single one-second loop, even if
        // onStart runs again without a matching onStop.
        timerHandler.removeMessages(0);
        timerHandler.sendEmptyMessage(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        timerHandler.removeMessages(0);
    }

    // TIMER HANDLER.
    private Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Calendar current = Calendar.getInstance();
			int hour = 	current.get(Calendar.HOUR_OF_DAY);
			int minute = current.get(Calendar.MINUTE);
			int second = current.get(Calendar.SECOND);
            // Seconds left until 08:00.
            long time = 28800 - (((long) hour * 3600) + (minute * 60) + second);

            int leftsec = (int) (time % 3600L);
			int lefthour = (int)(time / 3600L);
			int leftminute = (int) leftsec / 60;
			int leftsecond = (int) leftsec % 60;

			// After 08:00 the remainders are negative, because Java's % keeps the sign. At
			// 08:00:30, time is -30 and leftsecond is -30, and -30 % 30 is 0, so a refresh fires
			// on every 30-second boundary.
			if (time < 0) {
                // Once the time is up, request a refresh every 30 seconds.
                if (leftsecond % 30 == 0) {
                    if (mainActivity != null)
                        mainActivity.requestRefresh();
                }

				leftsecond = 0;
				leftminute = 0;
				lefthour = 0;
			}

            timeView.setText(String.format("%02d:%02d:%02d", lefthour, leftminute, leftsecond));
            // Each tick schedules the next one, so the loop runs until removeMessages(0) cancels
            // it.
            timerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };
}
