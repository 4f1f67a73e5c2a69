/*
 * Overrides show so the fragment is added and put on the back stack in a transaction committed
 * with commitAllowingStateLoss; an IllegalStateException from that transaction is logged instead
 * of propagating.
 */
package com.alvovan.lib.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alvovan.lib.activities.Logger;

public class SupportShowSafeDialogFragment extends DialogFragment{
	  @Override
	  public void show(FragmentManager manager, String tag) {
		  try {
			  FragmentTransaction transaction = manager.beginTransaction();
			  transaction.add(this, tag).addToBackStack(null);
			  transaction.commitAllowingStateLoss();
		  } catch (IllegalStateException e) {
			  Logger.e("Webview illegal state exception", e.toString());
		  }
	  }
}
