/*
 * Backs a list of setting buttons that works in one of two modes, chosen by the preference key.
 * With the key "manage_account", each row is an action button: reset password, delete account or
 * manage subscription. Each action opens a dialog or an external page. With any other key, the
 * rows form a single-choice list: a click stores the row's value in the default SharedPreferences
 * under that key, and a check mark follows the stored value (or the default when nothing is
 * stored). Dialogs are built lazily on first use and then reused. Deleting an account can pass
 * through a paid-membership warning, then a password dialog, then a spinner over the activity, and
 * ends in a success toast or a contact-support dialog.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvarix.android.data.User;
import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;

/**
 * Settings adapter for menu settings item.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.SettingItem> {

    /**
     * Pairs the label shown on a button with the value written to preferences when that row is
     * chosen; in account mode the label alone decides the row's action.
     */
    public static class SettingItem {
        private String displayText;
        private String value;

        public SettingItem(String displayText, String value) {
            this.displayText = displayText;
            this.value = value;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Used for the user lookup and for starting the subscription page; the other paths use
     * getContext(), which returns this same context passed to the superclass.
     */
    private Context mContext;

    /**
     * Each dialog stays null until its setup method first runs, then is kept and re-shown.
     * Listeners are therefore wired once, and typed text survives unless the negative button
     * clears it.
     */
    private Dialog mDialogResetPass;
    private Dialog mDialogDeleteAccount;
    private Dialog mDialogContactSupport;
    private Dialog mDialogIAPWarning;

    private LayoutInflater inflater;
    /**
     * Serves both as the SharedPreferences key and as the mode switch: only the exact string
     * "manage_account" selects action mode.
     */
    private String prefKey;
    /**
     * Copy of the stored value, read once in the constructor and null when the key was never
     * stored. A click updates it before redrawing, so the check mark moves without reading
     * preferences again.
     */
    private String selectedPref;
    private IOnSettingClickedListener onSettingClickedListener;
    /**
     * Marks a row as checked only while selectedPref is null or empty.
     */
    private String defaultValue;

    /**
     * Created on the first showProgressBar call and left attached to the activity afterwards;
     * later calls only toggle its visibility.
     */
    private ProgressBar spinner;

    public SettingsAdapter(Context context, String prefKey, String defaultValue,
                           IOnSettingClickedListener settingClickedListener)
    {
        // Resource id 0 is passed because getView inflates its own row layout; the adapter starts
        // with no items.
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefKey = prefKey;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only here, so a value changed elsewhere after construction is not reflected by this
        // adapter.
        selectedPref = preferences.getString(prefKey, null);
        this.onSettingClickedListener = settingClickedListener;
        this.defaultValue = defaultValue;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SettingHolder holder;
        // The row is inflated without attaching, because the list view adds it; the holder caches
        // the button so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_setting, parent, false);
            holder = new SettingHolder();
            holder.btnSetting = (Button) convertView.findViewById(R.id.btnSetting);
            convertView.setTag(holder);
        } else {
            holder = (SettingHolder) convertView.getTag();
        }

        final SettingItem item = getItem(position);
        holder.btnSetting.setText(item.getDisplayText());

        // Each branch below sets the compound drawable explicitly, so a recycled row never keeps a
        // check mark from its previous position.
        if (prefKey.equals("manage_account"))
        {
            holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // The action is chosen by an exact, case-sensitive match on the label text, so a label
            // that differs from these three strings gets no new click listener here.
            if (item.getDisplayText().equals("Reset Password"))
            {
                holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupResetPasswordDialog();
                    }
                });
            }
            else if (item.getDisplayText().equals((("Delete Account"))))
            {
                holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a signed-in user whose member level name matches one of the four
                        // paid levels, ignoring case, sees the warning first. For example, "PRO"
                        // leads to the warning, while "basic", no user or no context goes straight
                        // to the delete dialog.
                        if (mContext != null) {
                            User user = RequestManager.getInstance(mContext).getUser();
                            if (user != null) {
                                if (user.getMemberLevelName().equalsIgnoreCase("plus") ||
                                        user.getMemberLevelName().equalsIgnoreCase("pro") ||
                                        user.getMemberLevelName().equalsIgnoreCase("gold") ||
                                        user.getMemberLevelName().equalsIgnoreCase("enterprise")) {
                                    setupIAPWarningDialog();
                                } else {
                                    setupDeleteAccountDialog();
                                }
                            }
                            else {
                                setupDeleteAccountDialog();
                            }
                        } else {
                            setupDeleteAccountDialog();
                        }
                    }
                });
            }
            else if (item.getDisplayText().equals((("Manage Subscription"))))
            {
                holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A view intent on an https URI; the system resolves it to an app that can
                        // open the store's subscriptions page.
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=android_memberships&package=com.calvarix.android"));

                        mContext.startActivity(intent);
                    }
                });
            }

        }
        else
        {
            // Example: with "metric" stored, only the row whose value is "metric" is checked. With
            // nothing stored (or "") and default "imperial", the "imperial" row is checked.
            // TextUtils.equals treats two nulls as equal, so a row with a null value is checked
            // while nothing is stored.
            if (TextUtils.equals(item.getValue(), selectedPref) ||
                    (TextUtils.equals(item.getValue(), defaultValue) && TextUtils.isEmpty(selectedPref))) {
                holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.settings_checked, 0);
            } else {
                holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cache is updated before notifyDataSetChanged so every row redraws
                    // against the new choice. commit() writes synchronously, so the listener
                    // called afterwards reads the new value from preferences.
                    selectedPref = item.getValue();
                    notifyDataSetChanged();
                    final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                    sharedPreference.edit().putString(prefKey, item.getValue()).commit();
                    if (onSettingClickedListener != null) {
                        onSettingClickedListener.onSettingClicked();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the row's button so that getView looks it up only once per inflated view.
     */
    private static class SettingHolder {
        public Button btnSetting;
    }

    /**
     * Called after the new value has been committed, for preference rows only.
     */
    public interface IOnSettingClickedListener {
        public void onSettingClicked();
    }


    /**
     * Builds the reset dialog on the first call only, then shows it on every call.
     */
    protected void setupResetPasswordDialog() {
        if (mDialogResetPass == null) {
            mDialogResetPass = new Dialog(getContext());
            mDialogResetPass.setContentView(R.layout.reset_pass_dialog);
            mDialogResetPass.setCancelable(true);
            mDialogResetPass.setTitle(R.string.enter_username);

            mDialogResetPass.findViewById(R.id.ResetDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only length is checked, so a name made only of spaces is sent. An empty name
                    // shows a toast and closes the dialog without sending a request.
                    if (((EditText) mDialogResetPass.findViewById(R.id.user_name)).getText().length() < 1) {
                        Toast.makeText(getContext(), "Invalid user name, please try again.", Toast.LENGTH_SHORT).show();
                        mDialogResetPass.dismiss();
                    } else {
                        // The dialog is dismissed first; the name is still read from its view
                        // afterwards, because dismissing keeps the content views.
                        mDialogResetPass.dismiss();

                        // The outcome is reported only as a toast; there is no retry.
                        RequestManager.getInstance(getContext()).resetPassword(((EditText) mDialogResetPass.findViewById(R.id.user_name)).getText().toString(),
                                new ResetPassRequest.IOnResetPassRequestListener() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(getContext(), R.string.send_link_reset, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed() {
                                        Toast.makeText(getContext(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
            });

            // The negative button clears the field so the next show starts empty; the positive
            // path keeps the typed name.
            mDialogResetPass.findViewById(R.id.ResetDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText) mDialogResetPass.findViewById(R.id.user_name)).setText("");
                    mDialogResetPass.dismiss();
                }
            });

            // Android's Dialog also dismisses after a cancel (back key or outside touch), so the
            // keyboard hide may run twice.
            mDialogResetPass.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    hideKeyboard(((EditText)mDialogResetPass.findViewById(R.id.user_name)));
                }
            });
            mDialogResetPass.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    hideKeyboard(((EditText)mDialogResetPass.findViewById(R.id.user_name)));
                }
            });

            // should auto pop up the keyboard
            Window window = mDialogResetPass.getWindow();
            // Asks for the soft keyboard to show whenever the dialog window takes focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        mDialogResetPass.show();
    }

    /**
     * Shows the warning for paid members before deletion, offering four paths: open subscriptions,
     * close, contact support, or continue to the delete dialog.
     */
    protected void setupIAPWarningDialog() {
        if (mDialogIAPWarning == null) {
            mDialogIAPWarning = new Dialog(getContext());
            mDialogIAPWarning.setContentView(R.layout.delete_account_iap_warning);
            mDialogIAPWarning.setTitle("Delete Account");
            mDialogIAPWarning.setCancelable(true);

            mDialogIAPWarning.findViewById(R.id.IAPDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=android_memberships&package=com.calvarix.android"));

                    // The warning is not dismissed here, so it is still open when the user returns
                    // from the subscription page.
                    mContext.startActivity(intent);
                }
            });
            mDialogIAPWarning.findViewById(R.id.IAPDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialogIAPWarning.dismiss();
                }
            });
            mDialogIAPWarning.findViewById(R.id.IAPDialogContactButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialogIAPWarning.dismiss();

                    // The support address comes from the feedback_url string resource and is
                    // opened with a view intent.
                    String url = getContext().getString(R.string.feedback_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                }
            });

            mDialogIAPWarning.findViewById(R.id.IAPDialogDeleteAccountButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first so that only the delete dialog is on screen when it opens.
                    mDialogIAPWarning.dismiss();

                    setupDeleteAccountDialog();

                }
            });
        }

        mDialogIAPWarning.show();
    }


    /**
     * Builds the password-confirmed delete dialog once, then shows it on each call.
     */
    protected void setupDeleteAccountDialog() {
        if (mDialogDeleteAccount == null) {
            mDialogDeleteAccount = new Dialog(getContext());
            mDialogDeleteAccount.setContentView(R.layout.delete_account_dialog);
            mDialogDeleteAccount.setTitle("Delete Account");
            mDialogDeleteAccount.setCancelable(true);

            mDialogDeleteAccount.findViewById(R.id.DeleteDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the reset dialog, an empty password keeps this dialog open after the
                    // toast so the user can type again.
                    if (((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().length() < 1) {
                        Toast.makeText(getContext(), "Invalid password, please enter your password.", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The steps run in order: close the dialog, show the spinner, then send
                        // the request. The password is read from the view after the dismiss.
                        mDialogDeleteAccount.dismiss();

                        showProgressBar();

                        RequestManager.getInstance(getContext()).deleteAccount(((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().toString(),
                                new DeleteAccountRequest.IOnDeleteAccountListener() {
                                    @Override
                                    public void onSuccess() {
                                        // Each callback hides the spinner first. The dismiss call
                                        // repeats one already made at submit time.
                                        hideProgressBar();
                                        mDialogDeleteAccount.dismiss();
                                        // Settings reads the account again when it shows next.
                                        PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                                                .edit().putBoolean("refresh_settings", true).commit();

                                        Toast.makeText(getContext(), "Account deletion request received.\n\nYou will receive and email confirmation within 5 business days.", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailed() {
                                        hideProgressBar();
                                        mDialogDeleteAccount.dismiss();

                                        // The support dialog is built on the first failure and
                                        // reused for later ones.
                                        if (mDialogContactSupport == null) {
                                            mDialogContactSupport = new Dialog(getContext());
                                            mDialogContactSupport.setContentView(R.layout.contact_support_dialog);
                                            mDialogContactSupport.setCancelable(true);
                                            mDialogContactSupport.setTitle("Contact Support");

                                            mDialogContactSupport.findViewById(R.id.SupportDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    mDialogContactSupport.dismiss();

                                                    String url = getContext().getString(R.string.feedback_url);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(url));
                                                    getContext().startActivity(intent);
                                                }
                                            });

                                            mDialogContactSupport.findViewById(R.id.SupportDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    mDialogContactSupport.dismiss();
                                                }
                                            });
                                        }

                                        // The failure toast and the support dialog are shown
                                        // together.
                                        Toast.makeText(getContext(), "Failed to delete account, please try again or contact customer support.", Toast.LENGTH_SHORT).show();

                                        mDialogContactSupport.show();
                                    }
                                });
                    }
                }
            });
            // The negative button clears the password so it is not prefilled on the next show.
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).setText("");
                    mDialogDeleteAccount.dismiss();
                }
            });
            // Closes this dialog and opens the same feedback page used by the warning and support
            // dialogs.
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogContactButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialogDeleteAccount.dismiss();

                    String url = getContext().getString(R.string.feedback_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                }
            });

            // Hides the keyboard tied to the password field however the dialog closes.
            mDialogDeleteAccount.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    hideKeyboard(((EditText)mDialogDeleteAccount.findViewById(R.id.delete_password)));
                }
            });
            mDialogDeleteAccount.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    hideKeyboard(((EditText)mDialogDeleteAccount.findViewById(R.id.delete_password)));
                }
            });
            // should auto pop up the keyboard
            Window window = mDialogDeleteAccount.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        mDialogDeleteAccount.show();
    }

    /**
     * The context given to the constructor must be an Activity; any other context fails at the
     * cast below.
     */
    protected void showProgressBar() {
        if (spinner == null) {
            spinner = new ProgressBar(getContext(), null, 0, R.style.DetailSpinningWheelStyle);
            spinner.setIndeterminate(true);

            // The overlay fills the activity's content area and centers the spinner; it is added
            // once and stays in place.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );

            RelativeLayout layout = new RelativeLayout(getContext());
            layout.setGravity(Gravity.CENTER);
            layout.addView(spinner);
            // Over the screen of the activity that holds this adapter's list.
            ((Activity) getContext()).addContentView(layout, params);

        }

        spinner.setVisibility(View.VISIBLE);
    }

    protected void hideProgressBar() {
        if (spinner != null) {
            // Only the spinner is hidden; its full-size container stays added to the activity.
            // Does nothing if the spinner was never shown.
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view; a null view or a null
     * context skips the call.
     */
    protected void hideKeyboard(View view) {
        if (view != null && getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
