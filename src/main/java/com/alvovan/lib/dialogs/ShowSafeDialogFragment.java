package com.alvovan.lib.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.alvovan.lib.activities.Logger;

/**
 * Commits with state loss allowed, so showing after the activity has saved its state does not
 * throw. The dialog is not pushed on the back stack, which its dismissal would not pop, and any
 * remaining IllegalStateException is logged and not rethrown.
 */
public class ShowSafeDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Logger.e("Webview illegal state exception", e.toString());
        }
    }
}
