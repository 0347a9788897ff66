/*
 * Shows one URL. instance() stores it in the arguments, which the fragment system keeps across
 * recreation, and onViewCreated loads it into the WebView that the base class made in
 * onCreateView.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/** A web page of the menu, such as the community page, in a WebView. */
public class WebViewFragment extends SimpleWebViewFragment {

    /** The page at url. menuId is the menu row it belongs to; StartActivity highlights the stored row itself. */
    public static Fragment instance(String url, int menuId) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was built without instance().
        webView.loadUrl(requireArguments().getString("url"));
    }
}
