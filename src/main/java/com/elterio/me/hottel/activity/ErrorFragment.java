/*
 * Shows a static error screen: it only inflates the fragment_error layout and holds no state,
 * listeners or arguments of its own.
 */
package com.elterio.me.hottel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elterio.me.hottel.R;

public class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_error, container, false);
    }

}
