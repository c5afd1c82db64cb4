/*
 * Base fragment for screens shown in MainActivity's main_content container. It caches the host
 * activity and the input method manager, and it gives access to the action bar and drawer.
 * Navigation goes through moveToFragment and replaceFragment, and both do nothing unless
 * readyToMoveOut allows it. Subclasses override readyToMoveOut, onMovedIn, getTitle, reloadData
 * and requiresStudentData to take part.
 */
package com.oblavik.silentdismissal.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.view.inputmethod.InputMethodManager;

import com.oblavik.silentdismissal.R;

public abstract class SilentDismissalFragment extends Fragment {

    public static final String CURRENT_STACK_NAME = "CURRENT_STACK_NAME";

    private InputMethodManager mInputMethodManager;
    protected MainActivity mainActivity;
    protected ActionMode mActionMode;

    protected InputMethodManager getInputMethodManager() {
        if (mInputMethodManager == null) {
            // Looked up once and cached, and needs an attached activity on first use.
            mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        return mInputMethodManager;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails unless the host is a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    protected MainActivity getMainActivity() {
        return mainActivity;
    }

    protected ActionBar getActionBar() {
        return getMainActivity().getSupportActionBar();
    }

    protected ActionBarDrawerToggle getActionBarToggle() {
        return getMainActivity().mDrawerToggle;
    }

    protected DrawerLayout getDrawerLayout() {
        return getMainActivity().mDrawerLayout;
    }

    public void reloadData() {

    }

    public void moveToFragment(SilentDismissalFragment newFragment) {
        if (readyToMoveOut()) {
            getMainActivity().fragmentMovedOut(this);
            // The transaction goes on the back stack under CURRENT_STACK_NAME, so Back returns to
            // this fragment.
            getFragmentManager().beginTransaction().addToBackStack(CURRENT_STACK_NAME).replace(R.id.main_content,
                    newFragment).commit();
            newFragment.onMovedIn();
            getMainActivity().fragmentMovedIn(newFragment);
        }
    }

    public void replaceFragment(SilentDismissalFragment newFragment) {
        if (readyToMoveOut()) {
            getMainActivity().fragmentMovedOut(this);
            // Pops every back stack entry named CURRENT_STACK_NAME, including the oldest one, and
            // then replaces without adding to the stack. The new fragment becomes the root, and
            // Back cannot return to the earlier screens.
            getFragmentManager().popBackStack(CURRENT_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction().replace(R.id.main_content,
                    newFragment).commit();
            // onMovedIn and fragmentMovedIn run right after commit, which is asynchronous, so the
            // new fragment may not be attached yet.
            newFragment.onMovedIn();
            getMainActivity().fragmentMovedIn(newFragment);
        }
    }

    public boolean readyToMoveOut() {
        return true;
    }

    public void onMovedIn() {

    }

    public int getTitle() {
        return R.string.app_name;
    }

    public boolean requiresStudentData() {
        return  true;
    }

}
