package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Creates a free account. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class FreeSignUpActivity extends AppCompatActivity {
}
