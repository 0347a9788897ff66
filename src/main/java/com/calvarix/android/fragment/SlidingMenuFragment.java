/*
 * Builds and maintains the side menu: a header that shows either sign-up and sign-in controls or
 * the signed-in user's name, member level, upgrade hint and avatar; a list driven by
 * SideMenuAdapter; and a footer with the app version and a buy button. updateTop is the single
 * refresh point. It runs from onCreateView, from onResume, and from every login, logout and
 * preference callback inherited from LoginFragment, and it rebuilds the adapter items before
 * redrawing the header. A local broadcast receiver, registered in onAttach and removed in
 * onDetach, opens the sign-out dialog. setSelectedRow maps a page number to the list row to
 * highlight.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.derektrauger.library.imaging.BitmapProcessor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Extends LoginFragment: its login callbacks are overridden below, and its fragmentLoader,
 * showSignInDialog, createSignOutdialog and hideProgressBar are used here.
 */
public class SlidingMenuFragment extends LoginFragment {

    //region Fragment lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener stays null when the host does not implement ISaveMapDialogListener, and
        // that null is passed on to the adapter in onCreateView.
        if(activity instanceof ISaveMapDialogListener) {
            saveMapListener = (ISaveMapDialogListener)activity;
        }

        if(getContext() != null) {
            // Registered for the local "SIGNOUT_TAPPED" broadcast while attached; onDetach removes it.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(signoutReceiver, new IntentFilter("SIGNOUT_TAPPED"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            // Unregisters the same receiver instance registered in onAttach, so SIGNOUT_TAPPED no
            // longer opens the dialog once the fragment is detached.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signoutReceiver);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application app = requireActivity().getApplication();
        // Calling create() on the factory returns a new AlertsViewModel on each call instead of
        // one held in a ViewModelStore; loginSuccess checks it for null before using it.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(AlertsViewModel.class);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Load the view
        String versionName = "Not Found";
        int versionCode = 0;

        // The footer is inflated without a parent because ListView.addFooterView attaches it
        // below.
        View view = inflater.inflate(R.layout.fragment_sliding_menu_list, container, false);
        View versionView = inflater.inflate(R.layout.item_side_menu_version, null);

        name = view.findViewById(R.id.left_menu_name);
        signUp = view.findViewById(R.id.left_menu_sign_up);
        signIn = view.findViewById(R.id.left_menu_sign_in);
        signLayout =  view.findViewById(R.id.left_menu_sign_layout);
        userView = (ImageView) view.findViewById(R.id.user_icon);
        memberLevel = (TextView) view.findViewById(R.id.menu_level);
        upgradeMessage = (TextView)view.findViewById(R.id.menu_upgrade);
        // The buy button lives in the footer view, not in the main layout.
        buyButton = versionView.findViewById(R.id.buy_button);

        // These options are shared by both avatar loads in updateTop: images are cached in memory
        // and on disk, downsampled by powers of two, and replaced by the app icon when the URI is
        // empty or loading fails. They must be built before the updateTop call below, which passes
        // them to the image loader.
        optionsSecond = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon)
                .cacheInMemory(true)
                .considerExifParams(true).build();

        // On this first call the adapter does not exist yet, so updateTop skips the item rebuild
        // and only fills the header.
        updateTop();

        listView = (ListView) view.findViewById(R.id.menuList);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The host activity must implement IStartActivityListener, or this cast throws
        // ClassCastException; fragmentLoader comes from the parent class.
        adapter = new SideMenuAdapter(getActivity(), fragmentLoader, (IStartActivityListener) getActivity(), saveMapListener);

        // The footer is added before setAdapter, which ListView required on older platform
        // versions.
        listView.addFooterView(versionView);
        listView.setFooterDividersEnabled(false);


        listView.setAdapter(adapter);

        // Both values come from the package info lookup; if it throws, versionName stays "Not
        // Found" and versionCode stays 0.
        try {
            String packageVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionName = packageVersionName;
        } catch (Exception e) {
            // Keep the default version values
        }

        // Update the version info
        TypefacedTextView version = (TypefacedTextView) versionView.findViewById(R.id.valueVersion);
        // Example: versionName 2.4 and versionCode 118 give "v2.4(118)", and a failed lookup gives
        // "vNot Found(0)".
        version.setText("v" + versionName  + "(" + String.valueOf(versionCode)+ ")");
        versionView.setClickable(false);

        // Force the background to repeat
        fixBackgroundRepeat(view);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics are logged only while a context exists; the store page is then opened
                // with an ACTION_VIEW intent.
                if(getContext() != null) {
                    AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station", getContext());
                    AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station",  "Buy_Weather_Station", null, null, getContext());
                }
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/buy-tempest")));
            }
        });
        return view;
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the header and rebuilds the menu items each time the fragment returns to the
        // foreground, so they match the current sign-in state.
        updateTop();
    }

    /**
     * Returns a string resource id for the upgrade hint, or -1 when none applies: no context, no
     * user, no level name, or a level of pro or enterprise, compared without case. Example: "Plus"
     * yields UpgradePro, "basic" yields UpgradePlusPro, and "ENTERPRISE" yields -1.
     */
    private int getUpgradeMessage() {
        if(getContext() != null) {
            User user = RequestManager.getInstance(getActivity()).getUser();
            if (user != null && user.getMemberLevelName() != null && !user.getMemberLevelName().equalsIgnoreCase("pro") && !user.getMemberLevelName().equalsIgnoreCase("enterprise")) {
                if (user != null && user.getMemberLevelName().equalsIgnoreCase("plus")) {
                    return R.string.UpgradePro;
                } else {
                    return R.string.UpgradePlusPro;
                }
            }
        }
        return -1;
    }

    //region Public Methods
    public void setSelectedRow(int currentPage) {
        // Returns early when called before onCreateView has created the list.
        if(listView ==  null) {
            return;
        }

        // Maps a page number to its row position for the primary_activity preference, which
        // defaults to "Fish". Kite uses the default rows plus page 21 at row 8. Other drops page
        // 3, moves the later pages up one row and puts page 21 last at row 7.
        SparseIntArray map = new SparseIntArray();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        String activity = pref.getString("primary_activity", "Fish");
        if (activity.equalsIgnoreCase("kite")){
            map.put(0, 0);
            map.put(13, 1);
            map.put(2, 2);
            map.put(3, 3);
            map.put(10, 4);
            map.put(20, 5);
            map.put(14, 6);
            map.put(12, 7);
            map.put(21, 8);
        } else if (activity.equalsIgnoreCase("other")) {
            map.put(0, 0);
            map.put(13, 1);
            map.put(2, 2);
            map.put(10, 3);
            map.put(20, 4);
            map.put(14, 5);
            map.put(12, 6);
            map.put(21, 7);
        } else {
            map.put(0, 0);
            map.put(13, 1);
            map.put(2, 2);
            map.put(3, 3);
            map.put(10, 4);
            map.put(20, 5);
            map.put(14, 6);
            map.put(12, 7);
        }
        // here we will set which menu item will be highlighted
        Log.d("last save current ", "setcurrenthighlidedview " + currentPage);
        // SparseIntArray.get returns 0 for an unmapped page, so unknown pages resolve to row 0.
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted. Example: page 10 in the default layout is row 4, and with row 2 first on
        // screen the child index is 2. A row scrolled off screen gives a null child.
        View row = listView.getChildAt(map.get(currentPage) - listView.getFirstVisiblePosition());
        adapter.setCurrentHighlidedView(row, currentPage);
    }

    /**
     * Rebuilds the adapter items, then redraws the header in one of two states. When a user object
     * exists but is not signed in, it shows the sign-up and sign-in layout and a placeholder
     * avatar. Otherwise, while attached, it shows the user's name, level badge, upgrade hint and
     * avatar.
     */
    public void updateTop() {
        if(adapter != null) {
            adapter.initItems();
            adapter.notifyDataSetChanged();
            Log.d("last save current ", "dataset changed ");
        }

        if(isAdded() && RequestManager.getInstance(getActivity()).getUser() != null && !RequestManager.getInstance(getActivity()).isSignedIn()){
            signLayout.setVisibility(View.VISIBLE);
            memberLevel.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            upgradeMessage.setVisibility(View.GONE);
            // Clears the previous avatar before the asynchronous load replaces it.
            userView.setImageDrawable(null);
            if(isAdded() && getContext() != null) {

                ImageLoader.getInstance().loadImage("drawable://" + R.drawable.icon_placeholder, new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)), optionsSecond, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The callback can arrive after the fragment is detached, so the context
                        // is checked before requireContext and getResources are used.
                        if(getContext() != null) {
                            BitmapProcessor processor = new BitmapProcessor(requireContext());
                            BitmapDrawable bMap = processor.getRoundedCorners(new BitmapDrawable(getResources(), loadedImage), 8);
                            userView.setImageDrawable(bMap);
                        }
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        userView.setImageResource(R.drawable.icon);
                    }
                });
            }
            // These listeners are set again on every refresh in this state; sign-up opens
            // SettingsFragment through fragmentLoader, and sign-in shows the inherited sign-in
            // dialog.
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragmentLoader.replaceFragment(new SettingsFragment());
                }
            });

            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSignInDialog();
                }
            });

        } else {
            if(isAdded() && getContext() != null) {
                signLayout.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                memberLevel.setVisibility(View.VISIBLE);
                upgradeMessage.setVisibility(View.VISIBLE);
                // getUpgradeMessage is evaluated twice here; a -1 result hides the hint and clears
                // its text.
                if (getUpgradeMessage() == -1) {
                    upgradeMessage.setText("");
                    upgradeMessage.setVisibility(View.GONE);
                } else {
                    upgradeMessage.setVisibility(View.VISIBLE);
                    upgradeMessage.setText(getUpgradeMessage());
                }
                User user = RequestManager.getInstance(getActivity()).getUser();
                // Usernames containing the suffix tested here are displayed as "Not Set".
                if (user.getUsername().contains("@android.example")) {
                    name.setText("Not Set");
                } else {
                    name.setText(String.format("%s", user.getUsername()));
                }
                memberLevel.setText(user.getMemberLevelName());
                if(getContext() != null) {
                    // Badge background, compared without case: plus has its own background, pro,
                    // enterprise and gold share the pro background, and any other level gets
                    // white.
                    if (user.getMemberLevelName().equalsIgnoreCase("plus")) {
                        memberLevel.setBackgroundResource(R.drawable.rounded_rectangle_plus);
                    } else if (user.getMemberLevelName().equalsIgnoreCase("pro") || user.getMemberLevelName().equalsIgnoreCase("enterprise") || user.getMemberLevelName().equalsIgnoreCase("gold")) {
                        memberLevel.setBackgroundResource(R.drawable.rounded_rectangle_pro);
                    } else {
                        memberLevel.setBackgroundResource(R.drawable.rounded_rectangle_white);
                    }
                }
                userView.setImageDrawable(null);
                // The avatar URL uses the MD5 of the trimmed email. The d=404 parameter asks for a
                // 404 reply when no image exists, which lands in onLoadingFailed and shows the app
                // icon.
                ImageLoader.getInstance().loadImage(String.format("https://www.gravatar.com/avatar/%s?s=80&d=404", md5(user.getEmail().trim())), new ImageSize((int) getResources().getDimension(R.dimen.action_bar_height), (int) getResources().getDimension(R.dimen.action_bar_height)), optionsSecond, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if(getContext() != null) {
                            BitmapProcessor processor = new BitmapProcessor(requireContext());
                            BitmapDrawable bMap = processor.getRoundedCorners(new BitmapDrawable(getResources(), loadedImage), 8);
                            userView.setImageDrawable(bMap);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if(getContext() != null) {
                            userView.setImageResource(R.drawable.icon);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, two
     * characters per byte, so 32 in all. Masking with 0xFF turns a negative byte such as -1 into
     * 255, which formats as "ff" instead of a sign-extended value. If MD5 is unavailable, the
     * stack trace is printed and an empty string is returned.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public SideMenuAdapter getAdapter() {
        return adapter;
    }
    //endregion

    //region Overrides
    @Override
    public void loginSuccess() {
        // The alerts sign-in needs both the activity and the view model created in onCreate.
        if(getActivity() != null && alertsViewModel != null) {
            AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
        }
        // updateTop runs twice: immediately below, and again once the token update reports
        // completion.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        });
        hideProgressBar();
        updateTop();
        // If the fragment in the root container is a SettingsFragment, its preferences are
        // reloaded to match the new login.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.root);
        if(fragment instanceof SettingsFragment) {
            ((SettingsFragment)fragment).loadPreferencesData();
        }

        // Send out signed in broadcast
        Intent intent = new Intent("WF_LOGIN_SUCCESS");
        // Listeners for WF_LOGIN_SUCCESS are notified last, after this fragment has refreshed its
        // own header.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
    }

    @Override
    public void loginFailed() {
        // A failed login only clears the progress indicator and redraws the header.
        hideProgressBar();
        updateTop();
    }

    @Override
    public void logoutSuccess() {
        // Uses the same token refresh and double updateTop as loginSuccess, but without the alerts
        // sign-in or the broadcast.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                updateTop();
            }
        });
        hideProgressBar();
        updateTop();
    }

    @Override
    public void loadPreferencesData() {
        // A preference reload only clears the progress indicator and redraws the header.
        hideProgressBar();
        updateTop();
    }

    //endregion

    //region Members
    private DisplayImageOptions optionsSecond;
    /**
     * Null until onCreateView runs; setSelectedRow returns early while it is null.
     */
    private ListView listView;
    private TextView memberLevel;
    private TextView name;
    private TextView signUp;
    private ISaveMapDialogListener saveMapListener;
    private TextView signIn;
    private LinearLayout signLayout;
    private ImageView userView;
    private TextView upgradeMessage;
    private RelativeLayout buyButton;
    private com.calvarix.android.SideMenuAdapter adapter;
    private AlertsViewModel alertsViewModel;


    /**
     * Registered in onAttach and removed in onDetach; each SIGNOUT_TAPPED broadcast opens the
     * inherited sign-out dialog.
     */
    private BroadcastReceiver signoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createSignOutdialog();
        }
    };
    //endregion


}
