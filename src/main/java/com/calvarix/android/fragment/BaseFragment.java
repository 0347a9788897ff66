/*
 * Gives the menu fragments a shared base. onAttach keeps the host as fragmentLoader when it
 * implements IFragmentLoader, and fixBackgroundRepeat sets tiling again on a view's bitmap
 * background. The progress hooks do nothing until a subclass overrides them.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.calvarix.android.interfaces.IFragmentLoader;

/**
 * Base of the menu fragments: it takes the host's fragment loader, mends tiled backgrounds and
 * offers the progress hooks the subclasses fill in.
 */
public abstract class BaseFragment extends Fragment {

    /** The host's loader, when the host is one (StartActivity is). */
    protected IFragmentLoader fragmentLoader;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an IFragmentLoader leaves fragmentLoader null, so code that calls it,
        // such as LoginFragment.addFragment, needs a host that is one.
        if (context instanceof IFragmentLoader) {
            fragmentLoader = (IFragmentLoader) context;
        }
    }

    /**
     * A tiled bitmap background can lose its repeat mode when it is inflated; this sets it
     * again on the given view's background.
     */
    public void fixBackgroundRepeat(View view) {
        Drawable background = view.getBackground();
        if (background instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable) background;
            // mutate() gives this view its own drawable state, so changing the tile mode does not
            // affect other views that use the same bitmap resource.
            bitmap.mutate();
            bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /** Shows the screen's busy state; subclasses with a spinner override it. */
    public void showProgressBar() {
    }

    /** Hides the screen's busy state; subclasses with a spinner override it. */
    public void hideProgressBar() {
    }
}
