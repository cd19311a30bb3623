/*
 * Plain data holder for a user's ids, profile id and online flag.
 */
package com.fenvevan.voip.model;

public class UserDetails {

    public String userId;
    public long accountId;
    public int profileId;
    public boolean currentlyOnline;
}
