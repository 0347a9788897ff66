/*
 * A press reads the three fields and hands them, with the handler, to RequestManager; the reply
 * comes back as a message on the main looper. Success marks the settings for refresh, starts the
 * alert sign-in and closes the screen. A refusal shows the server's reason and keeps the form.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.R;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.request.RequestManager;

/**
 * Creates a free account (e-mail, password, newsletter) with the server, signs in as it and
 * links this phone to it for alerts.
 * Setup &amp; Help reads the account again when it shows next.
 */
public class FreeSignUpActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.free_sign_up);
        // This writes mTitle directly rather than going through setTitle, so the activity's own
        // title is left unchanged.
        mTitle.setText(R.string.create_free_account);
        mLogo.setVisibility(View.GONE);

        findViewById(R.id.free_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed, while the password is sent exactly as typed.
                RequestManager.getInstance(FreeSignUpActivity.this).createFreeAccount(
                        ((EditText) findViewById(R.id.free_sign_up_email)).getText().toString().trim(),
                        ((EditText) findViewById(R.id.free_sign_up_password)).getText().toString(),
                        ((CheckBox) findViewById(R.id.free_sign_up_newsletter)).isChecked(),
                        handler);
            }
        });
    }

    /** What 0: the account is made and signed in; what 1: refused, obj the server's reason. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // commit writes the flag at once, before finish, so the next Setup & Help read
                // sees it.
                PreferenceManager.getDefaultSharedPreferences(FreeSignUpActivity.this).edit()
                        .putBoolean("refresh_settings", true).commit();
                // The factory's create makes a new AlertsViewModel each time, not the instance
                // held by any ViewModelStore.
                AlertsManagerKt.getLocationAndSignIn(FreeSignUpActivity.this, ViewModelProvider.AndroidViewModelFactory
                        .getInstance(getApplication()).create(AlertsViewModel.class));
                Toast.makeText(FreeSignUpActivity.this, R.string.free_account_created, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Any what other than 0 lands here, and its obj must be a String.
                Toast.makeText(FreeSignUpActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    int getAppStateKey() {
        return 0;
    }
}
