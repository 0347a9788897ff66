/*
 * Reuses FreeSignUpActivity whole and, after its onCreate, swaps the title and shows the note.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.view.View;

import com.calvarix.android.R;

/**
 * Sign-up where Play subscriptions are not supported: no membership can be bought on the
 * device, so it says so and creates a free account, as FreeSignUpActivity does.
 */
public class SignUpActivity extends FreeSignUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so it replaces the title the parent set.
        mTitle.setText(R.string.sign_up);
        findViewById(R.id.free_sign_up_note).setVisibility(View.VISIBLE);
    }
}
