/*
 * Wraps a support-library FragmentTransaction together with the activity it belongs to. The
 * builder methods pass straight through and return this for chaining, so calls can be queued in
 * any order. The two commit methods first check that the activity exists and is not finishing.
 * When that check fails, the queued operations are never committed and -1 is returned instead of a
 * back stack id.
 */
package com.fenvevan.api;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * A FragmentTransaction that is dropped, not committed, once its activity is finishing.
 */
public class MxitFragmentTransaction {

    private final FragmentTransaction transaction;
    private final FragmentActivity activity;

    public MxitFragmentTransaction(FragmentTransaction transaction, FragmentActivity activity) {
        this.transaction = transaction;
        this.activity = activity;
    }

    public MxitFragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    public MxitFragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public MxitFragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public MxitFragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public MxitFragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    /**
     * A null activity counts as unable to commit, so a wrapper built without one never commits
     * anything.
     */
    private boolean canCommit() {
        return activity != null && !activity.isFinishing();
    }

    /** The back stack id, or -1 when nothing was committed. */
    public int commit() {
        return canCommit() ? transaction.commit() : -1;
    }

    /**
     * Same check as commit; this variant only changes how the platform treats a commit made after
     * state has been saved.
     */
    public int commitAllowingStateLoss() {
        return canCommit() ? transaction.commitAllowingStateLoss() : -1;
    }
}
