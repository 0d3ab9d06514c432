package com.elterio.me.hottel.activity;

import android.support.v7.app.AppCompatActivity;

// Started by the screens; its body comes with the screen's issue.
public class ReserveResultActivity extends AppCompatActivity {
}
