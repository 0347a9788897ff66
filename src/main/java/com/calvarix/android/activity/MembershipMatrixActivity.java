package com.calvarix.android.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Compares the membership levels. */
// TODO("Settings, account and membership: the pickers, account management, the purchase screen, About"): placeholder, replaced by that issue.
public class MembershipMatrixActivity extends AppCompatActivity {
}
