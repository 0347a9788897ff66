/*
 * Lends the action bar's search field to the wind list while this screen is in front. onResume
 * hides the title, shows the field and installs the search-key listener. onPause hides the field,
 * removes the listener and closes the keyboard, so no other screen inherits them. A search key
 * press goes to onSearchRequested, which opens WindListFragment for the trimmed term, and the
 * screen's own body is only a hint text.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.activity.BaseFragmentActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.ISearchable;

/**
 * The search screen of the wind list: the action bar's search field, whose term (on the search
 * key) opens the wind list of the spots whose names hold it.
 */
public class WindListSearchFragment extends Fragment implements ISearchable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView hint = new TextView(requireContext());
        // These are raw pixels, not dp.
        hint.setPadding(32, 32, 32, 32);
        hint.setText(R.string.search_hint);
        return hint;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseFragmentActivity.ActionBarHolder holder = ((StartActivity) requireActivity()).getActionBarHolder();
        holder.title.setVisibility(View.GONE);
        holder.searchBar.setVisibility(View.VISIBLE);
        holder.searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, which leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchRequested();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        EditText searchBar = ((StartActivity) requireActivity()).getActionBarHolder().searchBar;
        searchBar.setVisibility(View.GONE);
        // Removed so that a later search key press can't reach this paused screen.
        searchBar.setOnEditorActionListener(null);
        ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }

    @Override
    public void onSearchRequested() {
        String term = ((StartActivity) requireActivity()).getActionBarHolder().searchBar.getText().toString().trim();
        // Blank input such as "   " trims to empty and does nothing, so this screen stays open.
        if (!term.isEmpty()) {
            ((StartActivity) requireActivity()).replaceFragment(WindListFragment.newSearchTermInstance(term));
        }
    }
}
