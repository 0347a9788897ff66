/*
 * Lists favourite spots on WindListFragment's screen. load() asks the server for them when the
 * user is signed in, with this fragment as the callback, or else takes the device's local list,
 * and show() sorts them by the "profile_view_state" comparator before passing them on. While the
 * screen is resumed, the action bar's quick-action button opens the profile dialog and a local
 * "WF_LOGIN_SUCCESS" broadcast reloads the list. onPause undoes all three (button, dialogs,
 * receiver), so onResume and onPause must stay paired.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import java.util.Collections;
import java.util.List;

/**
 * The favourite spots with their wind: the active profile's when signed in, else the ones kept on
 * this device, in the order chosen under "profile_view_state". The action bar's quick-action
 * button opens the profiles (ProfileDialog): switching one shows its favourites.
 */
public class FavoriteListFragment extends WindListFragment implements ProfileDialog.IProfileDialogListener {

    private final ProfileDialog profileDialog = new ProfileDialog();

    /** A sign-in from the menu while the list shows: the account's favourites load. */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set once in onCreate so that profile switches come back to onProfileChanged for the
        // fragment's whole life.
        profileDialog.setListener(this);
    }

    @Override
    int getTitle() {
        return R.string.favorites;
    }

    @Override
    void load() {
        RequestManager requestManager = RequestManager.getInstance(requireContext());
        // When signed in the answer comes back later through this fragment as listener; when
        // signed out the local list is shown at once, with no request.
        if (requestManager.isSignedIn()) {
            requestManager.getFavorites(this);
        } else {
            show(requestManager.getLocalFavorites());
        }
    }

    @Override
    void show(List<Spot> spots) {
        // Sorts the given list in place, so the caller's list is reordered before the superclass
        // shows it.
        Collections.sort(spots, Spot.getComparator(requireContext(), "profile_view_state"));
        super.show(spots);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageButton quickAction = ((StartActivity) requireActivity()).getActionBarHolder().quickAction;
        quickAction.setImageResource(R.drawable.btn_profiles);
        quickAction.setVisibility(View.VISIBLE);
        quickAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileDialog.show(requireActivity());
            }
        });
        // Registered here and unregistered in onPause, so a sign-in broadcast only reloads while
        // this screen is in front.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(loginReceiver, new IntentFilter("WF_LOGIN_SUCCESS"));
    }

    @Override
    public void onPause() {
        super.onPause();
        ((StartActivity) requireActivity()).getActionBarHolder().quickAction.setVisibility(View.GONE);
        profileDialog.dismissDialogs();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginReceiver);
    }

    /** Signing in is offered where the side menu offers it: in Setup & Help. */
    @Override
    public void onSignIn() {
        ((StartActivity) requireActivity()).replaceFragment(new SettingsFragment());
    }

    @Override
    public void onProfileChanged() {
        // The dialog can report a change after the fragment has left its activity; requireContext
        // in load would then throw.
        if (isAdded()) {
            load();
        }
    }
}
