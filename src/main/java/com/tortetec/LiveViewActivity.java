/*
 * Shows the activity_live_view layout as a FragmentActivity screen, with no further setup, state
 * or listeners.
 */
package com.tortetec;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tortetec.canLiDe.R;

public class LiveViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
    }
}
