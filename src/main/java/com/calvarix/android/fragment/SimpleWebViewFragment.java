/*
 * Gives web-page screens a ready WebView and the data their page URLs are built from. onAttach
 * loads the default preferences and the RequestManager's user before any view exists. onCreateView
 * then inflates the layout, turns on JavaScript and routes the page's dialogs to
 * CalvaRixChromeClient, and subclasses load their page once the view is made. A subclass that
 * returns true from shouldInflateToolbar also gets the host's action bar holder; for all others
 * the holder stays null.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.activity.BaseFragmentActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

/**
 * Base of the screens that show one of the app's web pages: a WebView with JavaScript on (the
 * pages send their commands through it), the signed-in user and the default preferences the
 * page URLs are built from, and the host's action bar for pages that restyle it.
 */
public abstract class SimpleWebViewFragment extends Fragment {

    protected WebView webView;
    protected User user;
    protected SharedPreferences preferences;
    protected BaseFragmentActivity.ActionBarHolder actionBarHolder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both are set on attach, so they are ready in every view callback; user is whatever
        // RequestManager holds at that moment.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = RequestManager.getInstance(context).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_web_view, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page's commands arrive as alert() messages.
        webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        // read here, not on attach: a turned StartActivity restores this screen before its bar is set up
        if (shouldInflateToolbar()) {
            // The cast needs a StartActivity host, and it is only tried for pages that opt in.
            actionBarHolder = ((StartActivity) requireActivity()).getActionBarHolder();
        }
        return view;
    }

    /** Whether this page restyles the host's action bar, and so needs its holder. */
    public boolean shouldInflateToolbar() {
        return false;
    }
}
