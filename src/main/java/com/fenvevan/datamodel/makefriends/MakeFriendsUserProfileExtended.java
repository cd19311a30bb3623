/*
 * Copies a make-friends profile packet into a plain holder and manages an avatar download for it.
 * startLoadingAvatar builds a ProgressAvatarLoader bound to the given ViewAnimator, keeps only a
 * weak reference to it, and loads the avatar at the big_avatar_size dimension.
 * cancelAvatarDownloadIfNecessary cancels that loader if it is still reachable.
 */
package com.fenvevan.datamodel.makefriends;

import android.content.Context;
import android.widget.ViewAnimator;

import com.fenvevan.android.R;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsUserProfile;
import com.fenvevan.comms.Transport;
import com.fenvevan.util.cache.ImageLoader;
import com.fenvevan.util.cache.ProgressAvatarLoader;

import java.lang.ref.WeakReference;

public class MakeFriendsUserProfileExtended {
	private String userId;
	private String aboutMe;
	private int age;
	private String currentCountry;
	private String avatarId;
	private String fullName;
	private String coverImageId;
	private String sex;
	
	private WeakReference<ProgressAvatarLoader> loader;
	
	public MakeFriendsUserProfileExtended(MakeFriendsUserProfile userProfile)
	{
		userId = userProfile.getUserId();
		aboutMe = userProfile.getAboutMe();
		age = userProfile.getAge();
		currentCountry = userProfile.getCurrentCountry();
		avatarId = userProfile.getAvatarId();
		fullName = userProfile.getFullName();
		coverImageId = userProfile.getCoverImageId();
		sex = userProfile.getSex();
	}
	
	public void startLoadingAvatar(Context ctx, Transport transport, ViewAnimator animator, ImageLoader.OnLoadedListener loadedLilstener, ImageLoader.OnFailedListener failedListener)
	{
		ProgressAvatarLoader avatarLoader = new ProgressAvatarLoader(ctx, transport, animator);
		// Only the latest loader is tracked. Calling this again replaces the reference without
		// cancelling the earlier loader.
		loader = new WeakReference<ProgressAvatarLoader>(avatarLoader);
		avatarLoader.setLoadedListener(loadedLilstener);
		avatarLoader.setOnFailedListener(failedListener);
		
		avatarLoader.load(userId, getAvatarId(), ctx.getResources().getDimensionPixelSize(R.dimen.big_avatar_size));
	}

	public void cancelAvatarDownloadIfNecessary() 
	{
		// The loader is only weakly held and may already have been collected
		ProgressAvatarLoader avatarLoader = loader != null ? loader.get() : null;
		if(avatarLoader != null)
			avatarLoader.cancel();
	}

	public String getUserId() {
		return userId;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public String getAvatarId() {
		return avatarId;
	}

	public int getAge() {
		return age;
	}
	
	/**
	 * A null name is replaced by "" and stored, so later calls and callers get a non-null value.
	 */
	public String getFullName()
	{
		if(fullName == null)
			fullName = "";
			
		return fullName;
	}
}
