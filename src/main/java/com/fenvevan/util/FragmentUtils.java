package com.fenvevan.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenvevan.ui.fragments.BaseFragment;

import java.util.List;

public class FragmentUtils {

  /**
   * Requests a pop for every entry of the back stack.
   * 
   * @param fm
   *          The fragment manager for the activity.
   */
  @Deprecated
  public static void popBackStack(FragmentManager fm) {
    // popBackStack() only enqueues a pop, so the count stays put during the loop and one pop is
    // requested per entry.
    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
      fm.popBackStack();
    }
  }

  /**
   * Checks only the parent of the first fragment. Returns null when the manager holds no fragments
   * or they have no parent.
   */
  public static FragmentManager getParentManager(FragmentManager fm) {

    // Get the fragments of this manager
    List<Fragment> fragments = fm.getFragments();
    if (fragments.size() > 0) {

      // Get the parent fragment
      Fragment parent = fragments.get(0).getParentFragment();
      if (parent != null) {
        // Return the parent fragment manager
        return parent.getFragmentManager();
      }
    }

    return null;
  }

  /**
   * Walks up through parent managers until one holds a fragment under this tag. The cast
   * is unchecked, so a fragment of the wrong type only fails where the caller uses it. A throwable
   * is logged and ends the search.
   */
  public static <T extends BaseFragment> T findFragment(FragmentManager fm, String tag) {

    T fragment = null;

    while (fm != null) {
      try {
        fragment = (T) fm.findFragmentByTag(tag);
        if (fragment == null) {
          fm = getParentManager(fm);
          continue;
        }
      } catch (Throwable t) {
        LogUtils.e("A problem occurred while searching for the specif", t);
      }
      break;
    }

    return fragment;
  }
}
