/*
 * Shows a profile dialog for a contact address and type through the activity's support fragment
 * manager under a fixed tag.
 */
package com.fenvevan.util;

import android.support.v7.app.ActionBarActivity;

import com.fenvevan.ui.fragments.dialog.ProfileDialog;

public class DialogUtils {

  public static void showDialogProfile(String contactAddress, int contactType, ActionBarActivity activity)
  {
    ProfileDialog df = ProfileDialog.newInstance(contactAddress, contactType);
    df.show(activity.getSupportFragmentManager(), "profiledialog");
  }
}
