/*
 * Supplies sign-in, sign-out and promo-code handling to the screens that manage the account.
 * onAttach and onCreateView pick up the host's left menu and action bar, and showProgressBar and
 * hideProgressBar toggle that bar's spinner. Each request shows the spinner before it starts, and
 * the outcome returns through the IAuthentificationListener methods that subclasses implement.
 * setupPromoCodeDialog must run before mDialogPromo is shown, and a redeemed code is followed by
 * checkToken with this fragment as listener.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvarix.android.DialogUtils;
import com.calvarix.android.R;
import com.calvarix.android.activity.BaseFragmentActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.interfaces.ILeftMenuCallListener;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONObject;

/**
 * Base of the screens that sign the user in and out (the left menu, Setup &amp; Help). It takes
 * the host's menu listener and action bar, opens the sign-in, sign-out and promo-code dialogs,
 * and hears their outcome as an IAuthentificationListener, which the subclasses implement.
 */
public abstract class LoginFragment extends BaseFragment implements IAuthentificationListener {

    /** The host's left menu, when the host is StartActivity. */
    protected ILeftMenuCallListener leftMenuCallListener;
    /** The host's action bar, when the host is StartActivity. */
    protected BaseFragmentActivity.ActionBarHolder actionBarHolder;
    /** The promo-code dialog, built once by setupPromoCodeDialog. */
    protected Dialog mDialogPromo;
    /** The dialog the screen opened last (2 sign out, 3 promo code). */
    protected int mShowDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ILeftMenuCallListener) {
            leftMenuCallListener = (ILeftMenuCallListener) context;
        }
        // Called here and again in onCreateView; when the host is not a StartActivity,
        // actionBarHolder stays null and the progress methods do nothing.
        takeActionBar();
    }

    /** Takes the action bar again: a restored screen is attached before its host made the bar. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        takeActionBar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void takeActionBar() {
        // instanceof is false for a null activity, so a detached fragment leaves actionBarHolder
        // as it was.
        if (getActivity() instanceof StartActivity) {
            actionBarHolder = ((StartActivity) getActivity()).getActionBarHolder();
        }
    }

    /** Asks for a username and password and signs in: loginSuccess() or loginFailed() follows. */
    public void showSignInDialog() {
        // Passes this fragment as the listener, so the result reaches the subclass's
        // IAuthentificationListener methods.
        DialogUtils.showLoginDialog(getActivity(), this);
    }

    /** Asks whether to sign out; on yes signs out, and logoutSuccess() follows. */
    public void createSignOutdialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.SignOut)
                .setMessage(R.string.sign_out_question)
                .setPositiveButton(R.string.SignOut, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing in this method hides the spinner again; that is left to the
                        // callback this fragment receives after signOut.
                        showProgressBar();
                        // LoginFragment.this is needed here, because plain this inside the
                        // anonymous class is the click listener.
                        RequestManager.getInstance(getActivity()).signOut(LoginFragment.this);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Builds mDialogPromo: it asks for a promo code and redeems it with the server for the
     * signed-in account. Once redeemed the account is read again, and loadPreferencesData()
     * follows; a refused code shows the server's reason.
     */
    public void setupPromoCodeDialog() {
        // One EditText serves every showing of the dialog; it is final so that the click listener
        // can read it.
        final EditText code = new EditText(getActivity());
        code.setHint(R.string.promo_code);
        code.setSingleLine(true);
        mDialogPromo = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enter_promo_code)
                .setView(code)
                .setPositiveButton(R.string.redeem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only surrounding spaces are trimmed; an empty code is still sent to the
                        // server.
                        redeemPromoCode(code.getText().toString().trim());
                        // Cleared so the next showing of mDialogPromo starts blank.
                        code.setText("");
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private void redeemPromoCode(String promoCode) {
        // The application context outlives the activity, so the toasts and the RequestManager call
        // in onPostExecute still work if the screen has gone. getActivity() must not be null when
        // the button is pressed.
        final Context context = getActivity().getApplicationContext();
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/redeemPromoCode").addParameter("promo_code", promoCode);
        showProgressBar();
        // onPostExecute runs on the main thread once the request ends; the thread pool executor
        // lets this request run alongside others instead of waiting in AsyncTask's serial queue.
        new Request(context) {
            @Override
            protected void onPostExecute(JSONObject answer) {
                // On success the spinner stays visible while checkToken reads the account again.
                // On refusal it is hidden here.
                if (isSuccess(answer)) {
                    Toast.makeText(context, R.string.promo_code_redeemed, Toast.LENGTH_LONG).show();
                    RequestManager.getInstance(context).checkToken(LoginFragment.this);
                } else {
                    Toast.makeText(context, statusMessage(answer), Toast.LENGTH_LONG).show();
                    hideProgressBar();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /** Opens the screen over this one, on the back stack. */
    public void addFragment(Fragment fragment) {
        // Needs a host that implements IFragmentLoader; otherwise fragmentLoader is null.
        fragmentLoader.addFragment(fragment);
    }

    @Override
    public void showProgressBar() {
        // Both checks are needed: the holder is null when the host is not a StartActivity, and the
        // holder may have no progress bar.
        if (actionBarHolder != null && actionBarHolder.progressBar != null) {
            actionBarHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        if (actionBarHolder != null && actionBarHolder.progressBar != null) {
            actionBarHolder.progressBar.setVisibility(View.GONE);
        }
    }
}
