/*
 * Lets a signed-in user choose the profile for one widget, identified by its ID, from a fetched
 * single-choice list. Users who are not signed in get a sign-in prompt instead. setListener must
 * come first, since its widget ID forms the preference key read when the picker is built. show()
 * must also reach its signed-in branch, which opens those preferences. A chosen profile is applied
 * to the user, copied to UniversalMapFragment.activeProfileName and handed to the listener with
 * its ID and name.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.weatherflow.library.data.Profile;
import com.weatherflow.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class ProfileDialogWidget {
    /**
     * onProfileChanged carries the chosen profile's ID and name.
     */
    public interface WidgetProfileDialogListener {
        void onSignIn();
        void onProfileChanged(int profileId, String profileName);
    }

    private AlertDialog mProfilePicker;
    private AlertDialog mAddProfile;
    private List<Profile> mProfiles;
    private WidgetProfileDialogListener listener;
    private boolean mPickerDismissed;
    /**
     * Each show() replaces it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Opened only in show()'s signed-in branch. setupProfilePickerDialog reads it, so the picker
     * can be built only after that branch has run.
     */
    private SharedPreferences mPreferences;
    /**
     * Set by setListener. It is appended to the preference key that holds this widget's profile
     * ID.
     */
    private int mWidgetId;

    public void setListener(WidgetProfileDialogListener listener, int widgetId) {
        this.listener = listener;
        this.mWidgetId = widgetId;
    }

    public void show(final Context context) {

        final RequestManager requestManager = RequestManager.getInstance(context);

        if (!requestManager.isSignedIn()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.MembershipRequired);
            alert.setMessage(R.string.NeedToBeSignedIn);
            alert.setPositiveButton(R.string.SignIn,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onSignIn();
                            }
                        }
                    });
            alert.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            dialog.dismiss();
                        }
                    });
            alert.create().show();
        } else {
            // A private preferences file shared by all widget IDs, with one key per widget inside
            // it.
            mPreferences = context.getSharedPreferences("calvarix_forecast_widget", Context.MODE_PRIVATE);
            mProgressDialog = ProgressDialog.show(context, "",
                    context.getString(R.string.LoadingProfiles), true, true);
            // Cleared so that an earlier dismissDialogs call does not suppress this picker.
            mPickerDismissed = false;
            requestProfiles(context);
        }

    }

    /**
     * The same fetch as in the app-wide profile dialog: the API key plus the user's token, with
     * the callback on the calling thread. With a null context it does nothing; offline, it closes
     * the loading dialog and shows a toast.
     */
    private void requestProfiles(final Context context) {
        if (context != null) {
            if (Util.isNetworkConnected(context)) {
                com.weatherflow.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey,
                        RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // mProfiles is replaced before the picker is built, so the row
                                // indexes match the names.
                                Profiles profiles = (Profiles) msg.obj;
                                mProfiles = profiles.getProfiles();
                                CharSequence[] profileNames = new CharSequence[mProfiles.size()];
                                for (int i = 0; i < mProfiles.size(); i++) {
                                    profileNames[i] = mProfiles.get(i).getName();
                                }
                                // After dismissDialogs, the picker is skipped once and the flag is
                                // reset.
                                if (!mPickerDismissed) {
                                    setupProfilePickerDialog(context, profileNames);
                                } else {
                                    mPickerDismissed = false;
                                }

                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        });
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupProfilePickerDialog(final Context context, final CharSequence[] profileNames) {
        // The row of the profile stored for this widget is checked. Without one, the first row.
        int selectedProfileId = mPreferences.getInt("calvarix_forecast_widget_profile_id" + mWidgetId, 0);
        // The last ID match wins. For example, widget 7 reads the key
        // "calvarix_forecast_widget_profile_id7", and a stored ID of 9 with IDs [4, 9, 12] checks
        // row 1.
        int selectedProfile = 0;
        for (int i = 0; i < mProfiles.size(); i++) {
            if (mProfiles.get(i).getProfileID() == selectedProfileId) {
                selectedProfile = i;
            }
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.Profiles);
        alert.setSingleChoiceItems(profileNames, selectedProfile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a row also changes the user's active profile, not only this
                        // widget's choice.
                        RequestManager.getInstance(context).getUser()
                                .changeProfileTo(context,
                                        mProfiles.get(which).getProfileID());
                        UniversalMapFragment.activeProfileName = mProfiles.get(which).getName();
                        if (listener != null) {
                            listener.onProfileChanged(mProfiles.get(which).getProfileID(), mProfiles.get(which).getName());
                        }

                        mProfilePicker.dismiss();
                    }
                });

        alert.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProfilePicker.dismiss();
                    }
                });

        mProfilePicker = alert.create();
        mProfilePicker.show();
    }

    /**
     * Closes every dialog held in these fields. It also sets mPickerDismissed, so a fetch still in
     * flight will not reopen the picker.
     */
    public void dismissDialogs() {
        if (mProfilePicker != null) {
            mProfilePicker.dismiss();
        }
        if (mAddProfile != null) {
            mAddProfile.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mPickerDismissed = true;
    }
}
