/*
 * Lets a signed-in user pick, add or delete a profile through a chain of Android dialogs, and
 * gives anyone not signed in a sign-in prompt instead. show() opens a loading dialog and fetches
 * the profile list. The fetch callback stores the list in mProfiles and opens the picker, whose
 * buttons lead to the add and delete dialogs. When an add or delete succeeds, its Handler reshows
 * the loading dialog and fetches again, so the picker is rebuilt from fresh data. The
 * mPickerDismissed flag lets dismissDialogs stop a fetch already in flight from reopening the
 * picker.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.weatherflow.library.data.Profile;
import com.weatherflow.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class ProfileDialog {
    /**
     * Callbacks to the host. onSignIn fires when the sign-in button of a membership prompt is
     * tapped. onProfileChanged fires after a profile is chosen in the picker, or once an add
     * request has been sent.
     */
    public interface IProfileDialogListener {
        void onSignIn();
        void onProfileChanged();
    }

    /**
     * Holds whichever list dialog is current: the picker, the delete list or the delete
     * confirmation. Each of these replaces the last in this field, and the Cancel handlers and
     * dismissDialogs close whatever it holds.
     */
    private AlertDialog mProfilePicker;
    /**
     * The name-entry dialog, kept so dismissDialogs can close it.
     */
    private AlertDialog mAddProfile;
    /**
     * The last fetched list. Row indexes in the picker and the delete list map straight onto it,
     * so it must stay unchanged between building a dialog and handling its clicks.
     */
    private List<Profile> mProfiles;
    /**
     * May be null. Every call through it is null-checked.
     */
    private IProfileDialogListener listener;
    /**
     * Set by dismissDialogs. A profiles response that arrives while it is true skips the picker
     * and clears the flag, so only one pending response is swallowed.
     */
    private boolean mPickerDismissed;
    /**
     * Each show() replaces it, and the delete and add handlers reopen it.
     */
    private ProgressDialog mProgressDialog;

    public void setListener(IProfileDialogListener listener) {
        this.listener = listener;
    }

    public void show(final Context context) {

        final RequestManager requestManager = RequestManager.getInstance(context);

        // Signed-out users get only the prompt: nothing is fetched and no loading dialog is
        // created.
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
            // Indeterminate and cancelable by the back key. The field keeps it so requestProfiles
            // and the add and delete handlers can dismiss or reshow it.
            mProgressDialog = ProgressDialog.show(context, "",
                    context.getString(R.string.LoadingProfiles), true, true);
            // Cleared before the fetch so that an earlier dismissDialogs call does not suppress
            // this picker.
            mPickerDismissed = false;
            requestProfiles(context);
        }

        // Analytics are logged in both branches, whether or not the user is signed in.
        if (context != null){
            AnalyticsHelper.getInstance().logScreenView("Manage_Favorites_Profile", context);
            AnalyticsHelper.getInstance().logScreenEvent("Manage_Favorites_Profile", "Manage_Favorites_Profile", null, null, context);
        }
    }
    
    /**
     * profileNames must be in mProfiles order, because the tapped row index is used to look up the
     * profile to delete.
     */
    public void openDeleteProfileDialog(final Context context, final CharSequence[] profileNames) {    
        // Checks the row of the user's active profile by comparing IDs. If several match, the last
        // one wins; with no match, row 0 stays checked. For example, IDs [4, 9, 12] with active ID
        // 9 give row 1.
        int selectedProfile = 0;
        int i = 0;
        for (Profile profile : mProfiles) {
            if (profile.getProfileID() == RequestManager.getInstance(context)
                    .getUser().getActiveProfileId()) {
                selectedProfile = i;
            }
            i++;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Delete a Profile");
        // Tapping a row does not delete anything yet; it swaps this list for a Yes/Cancel
        // confirmation.
        alert.setSingleChoiceItems(profileNames, selectedProfile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {                        
                        final Profile prof = mProfiles.get(which);
                        
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle("Delete " + prof.getName());

                        alert.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog2,
                                            int whichButton) {
                                        // Created inside the click on the UI thread, so
                                        // deleteProfile's result message is handled there. what 1
                                        // reloads the list, which rebuilds the picker; what 2 only
                                        // reports the failure.
                                        final Handler handler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                switch (msg.what) {
                                                    case 1:
                                                        try {
                                                            // Reshows the loading dialog from the last show().
                                                            // requestProfiles dismisses it when the fresh list
                                                            // arrives.
                                                            mProgressDialog.show();
                                                            requestProfiles(context);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        break;
                                                    case 2:
                                                        Toast.makeText(context,
                                                                "Failed to delete the profile",
                                                                Toast.LENGTH_LONG).show();
                                                        Log.d("CalvaRix",
                                                                "Failed to delete to profiles");
                                                        break;
                                                }
                                            }
                                        };
                                        // The ID is sent as a decimal string, so 42 becomes "42".
                                        RequestManager.getInstance(context).deleteProfile(
                                                context,
                                                String.format("%d", prof.getProfileID()),
                                                handler);
                                        // Closes the confirmation dialog, which mProfilePicker now
                                        // holds.
                                        mProfilePicker.dismiss();
                                    }
                                });

                        alert.setNegativeButton(R.string.Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        mProfilePicker.dismiss();
                                    }
                                });
                        
                        // Closes the delete list before the field is pointed at the confirmation,
                        // so the list is not left open with no reference to it.
                        mProfilePicker.dismiss();  
                        mProfilePicker = alert.create();
                        mProfilePicker.show();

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

    
    /* Dialog to add new profile */
    public void openAddProfileDialog(final Context context) {
        // The EditText is shared by the name dialog and the result handler, which logs the entered
        // name on failure.
        final EditText editText = new EditText(context);
        editText.setHint(R.string.ProfileName);
        
        // Built before the sign-in check, but only the add request uses it. what 1 reloads the
        // profiles and reopens the picker; what 2 shows a failure toast and logs the name.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        try {
                            mProgressDialog.show();
                            requestProfiles(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case 2:
                        Toast.makeText(context, R.string.FailedToAddNewProfile,
                                Toast.LENGTH_LONG).show();
                        Log.d("CalvaRix", "Failed to add "
                                + editText.getText().toString()
                                + " to profiles");
                        break;
                }
            }
        };
        
        if (!RequestManager.getInstance(context).isSignedIn()) {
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
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.NewProfile);
            alert.setView(editText);
            alert.setPositiveButton(R.string.Add,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            // An empty name sends no request and only shows a toast.
                            if (editText.getText().length() == 0) {
                                Toast.makeText(context,
                                        R.string.NameMustNotBeEmpty,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {   
                                RequestManager.getInstance(context).addProfile(
                                        editText.getText()
                                                .toString(), handler);
                                // The listener is told as soon as the request is sent, not when
                                // the handler receives the result.
                                if (listener != null) {
                                    listener.onProfileChanged();
                                }
                                dialog.dismiss();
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
            mAddProfile = alert.create();
            // Keeps the soft keyboard open while the dialog shows, so the name can be typed at
            // once.
            mAddProfile.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mAddProfile.show();
            // Cleared so that the reload after a successful add shows the picker even if
            // dismissDialogs ran earlier.
            mPickerDismissed = false;
        }
    }
    
    
    private void requestProfiles(final Context context) {
        // With a null context nothing happens. Without a network the loading dialog closes, a
        // toast is shown, and no request is sent.
        if (context != null) {
            if (Util.isNetworkConnected(context)) {
                // Fetches through the library's RequestManager with the API key and the signed-in
                // user's token. The callback Handler is created here, so it runs on the thread
                // that called this method.
                com.weatherflow.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey,
                        RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // msg.obj is cast to Profiles. mProfiles is replaced before any
                                // dialog is built from it, so names and row indexes stay in step.
                                Profiles profiles = (Profiles) msg.obj;
                                mProfiles = profiles.getProfiles();
                                CharSequence[] profileNames = new CharSequence[mProfiles.size()];
                                for (int i = 0; i < mProfiles.size(); i++) {
                                    profileNames[i] = mProfiles.get(i).getName();
                                }
                                // After dismissDialogs, the picker is skipped once and the flag is
                                // reset, so the next fetch behaves normally.
                                if (!mPickerDismissed) {
                                    setupProfilePickerDialog(context, profileNames);
                                } else {
                                    mPickerDismissed = false;
                                }

                                // The loading dialog closes whether or not the picker is shown.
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
    
    
    /**
     * profileNames holds the names of mProfiles in the same order, so a tapped row index also
     * indexes mProfiles.
     */
    private void setupProfilePickerDialog(final Context context, final CharSequence[] profileNames) {
        // Uses the same active-profile lookup as the delete list: the last ID match wins,
        // otherwise row 0.
        int selectedProfile = 0;
        int i = 0;
        for (Profile profile : mProfiles) {
            if (profile.getProfileID() == RequestManager.getInstance(context)
                    .getUser().getActiveProfileId()) {
                selectedProfile = i;
            }
            i++;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.Profiles);
        // Choosing a row takes effect at once. The user's profile is changed, the name is copied
        // to the static UniversalMapFragment.activeProfileName, and the listener is told.
        alert.setSingleChoiceItems(profileNames, selectedProfile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RequestManager.getInstance(context).getUser()
                                .changeProfileTo(context,
                                        mProfiles.get(which).getProfileID());
                        UniversalMapFragment.activeProfileName = mProfiles.get(which).getName();
                        if (listener != null) {
                            listener.onProfileChanged();
                        }                        
                        
                        mProfilePicker.dismiss();
                    }
                });
        
        // Add and Delete open their own dialogs. AlertDialog closes the picker itself after any of
        // its button taps.
        alert.setPositiveButton(R.string.AddProfile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAddProfileDialog(context);
                    }
                });

        alert.setNeutralButton("Delete Profile",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // profileNames is passed on so the delete list shows the same rows as the
                        // picker.
                        openDeleteProfileDialog(context, profileNames);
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
