/*
 * Reads two string extras and shows them, the name through setTitle and the message in one text
 * view.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvarix.android.R;

/** Where a spot's data comes from: its source message (spotSourceMessage) under its name (spotName). */
public class MetadataActivity extends CalvaRixActivity {

    @Override
    int getAppStateKey() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.metadata);
        // A missing extra gives null, which shows as empty text.
        setTitle(getIntent().getStringExtra("spotName"));
        ((TextView) findViewById(R.id.metadataText)).setText(getIntent().getStringExtra("spotSourceMessage"));
    }
}
