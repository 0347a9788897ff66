/*
 * Offers a spot choice for a widget. Users who are not signed in get a membership prompt;
 * signed-in users get a loading spinner and, from setupSpotPickerDialog, a single-choice list
 * whose pick is reported through WidgetSpotDialogListener. show records the context and profile id
 * used by the later callbacks. dismissDialogs closes whichever dialogs exist and marks the picker
 * dismissed.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class SpotDialogWidget {
	private Context mContext;
	private AlertDialog mProfilePicker;
	private AlertDialog mAddProfile;
	/**
	 * Being static, the spinner is shared by all instances, so dismissDialogs on any instance
	 * closes the most recently shown one.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Set by show and passed back unchanged, together with the chosen name, in onProfileChanged.
	 */
	public int mProfileId;
	private List<Spot> mSpots;
	/**
	 * Reset to false when loading starts and set to true by dismissDialogs.
	 */
	private boolean mPickerDismissed;
	private WidgetSpotDialogListener listener;
	
	/**
	 * Neither callback fires when no listener has been set.
	 */
	public interface WidgetSpotDialogListener {
		void onProfileChanged(int profileId, String regionName);
		void onSignIn();
	}
	
	public void setListener(WidgetSpotDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * When not signed in, Sign In tells the listener and Cancel only dismisses. When signed in,
	 * the profile id is stored and a cancelable spinner is shown before profiles are requested.
	 */
	public void show(Context context, int profileId) {
		mContext = context;
		
		if (! RequestManager.getInstance(mContext).isSignedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedIn);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                	if (listener != null) {
                		listener.onSignIn();
                	}
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
		} else {
		
			mProfileId = profileId;
			
			// The final two arguments make the spinner indeterminate and cancelable by the user.
			mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.LoadingProfiles), true, true);
			mPickerDismissed = false;
			requestProfiles(mContext);
		}
	}
	
	private void requestProfiles(final Context context) {
	}
	
	/**
	 * The chosen index selects the reported name; for example, tapping the third entry sends
	 * names[2] along with mProfileId.
	 */
	private void setupSpotPickerDialog(Context context, CharSequence[] names) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Spots");
        // Item 0 starts checked. Choosing an item tells the listener and closes the picker.
        builder.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	if (listener != null) {
            		listener.onProfileChanged(mProfileId, names[item].toString());
            	}
            	mProfilePicker.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mProfilePicker.dismiss();
            }
        });
        mProfilePicker = builder.create();
        mProfilePicker.show();
	}

	/**
	 * Each dialog is dismissed only if it has been created, so this can be called before or after
	 * show.
	 */
	public void dismissDialogs() {
		if(mProfilePicker != null)
			mProfilePicker.dismiss();
		if(mAddProfile != null)
			mAddProfile.dismiss();
		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		mPickerDismissed = true;
	}

}
