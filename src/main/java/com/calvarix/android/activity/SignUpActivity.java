package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Sign-up where Play subscriptions are not supported. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class SignUpActivity extends AppCompatActivity {
}
