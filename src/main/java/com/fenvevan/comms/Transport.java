/*
 * Declares the operations client code calls to reach the messaging service: chat and group
 * messages, contacts and subscriptions, file uploads and downloads, profiles and avatars, timeline
 * posts, make-friends features, presence and notification tokens. Most calls return a future
 * (RequestFuture, GenericFuture, DefaultClientFuture, UploadFileFuture or DownloadFileFuture), and
 * the caller reads the outcome from it. A few return void or boolean directly.
 * TransportConnection.getTransport hands out a PlaceHolderTransport while the service is unbound
 * and the bound connection's transport afterwards, so callers code against this interface alone.
 * The interface itself imposes no order of calls.
 */
package com.fenvevan.comms;

import android.net.Uri;

import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.voip.VoipRequest;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsFilter;
import com.fenvevan.comms.future.DownloadFileFuture;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.markup.utility.AppState;

import java.util.ArrayList;

public interface Transport {

	RequestFuture toggleMuteContactPush(String mxitId, boolean state);

	/**
	 * The three sendMessage overloads differ in result type. This one returns DefaultClientFuture
	 * and takes messageType before the message text. The other two return RequestFuture.
	 */
	DefaultClientFuture sendMessage(String mxitId, int messageType, String message);

	RequestFuture sendMessage(String mxitId, String message);

	/**
	 * This is the full form, with flags and a caller-supplied messageId. Here messageType follows
	 * the message text, the reverse of the three-argument overload.
	 */
	RequestFuture sendMessage(String mxitId, String message, int messageType, long flags, String messageId);

	// group stuff
	GenericFuture createGroup(String strGroupName, String nickName);

	GenericFuture leaveGroup(String mxitId);

	/**
	 * Being void, it gives the caller no future or confirmation for the event.
	 */
	void raiseMsgEvent(String msgId, String mxitId, long timestamp);

	/**
	 * It is overloaded by sendFileMessage(String, int, Uri), which returns a DefaultClientFuture
	 * instead of an UploadFileFuture.
	 */
	UploadFileFuture sendFileMessage(String string, String mimeType, Uri media);

	UploadFileFuture setAvatar(Uri media);

	UploadFileFuture uploadFile(int action, String name, String mimeType, Uri media);

	// file stuff
	DownloadFileFuture downloadFile(int action, String object_id, ManipulateImage mTransforms);

	DownloadFileFuture downloadMediaMessage(Uri destination, FilePayload payload);

	GenericFuture getMakeFriendsSettings();

	/**
	 * The wildcard accepts a list of any GetProfileItem subtype, so callers can pass lists of
	 * their own item classes without copying.
	 */
	RequestFuture getBulkProfile(ArrayList<? extends GetProfileItem> mxitids);

	GenericFuture getMakeFriendsProfilesInBatch(int startIndex, int length, MakeFriendsFilter filter);

	GenericFuture getMakeFriendsProfile();

	GenericFuture setMakeFriendsProfile(String aboutMe);

	GenericFuture setMakeFriendsSettings(int listingVisibility);

	GenericFuture getMakeFriendsSupportedFilters();

	/**
	 * Both setNotificationToken overloads are void, and the one-argument form omits the device
	 * version.
	 */
	void setNotificationToken(String token, String deviceVersion);

	void setNotificationToken(String token);

	RequestFuture setStatus(String status);

	RequestFuture setMood(int value);

	RequestFuture getNotificationTokensForUser();

	RequestFuture clearNotificationTokensForUser();

	GenericFuture uploadAddressbook(boolean fullSync);

	RequestFuture addSubscription(String mxitId, String nickname, int type, String groupName, boolean flag);

	RequestFuture denySubscription(String mxitId, String subNick);

	RequestFuture allowSubscription(String mxitId, String subNick);

	GenericFuture requestTimeline(String nickname, int sourceTypes, String filter, int timelineItems, boolean getBackdrop);

	RequestFuture blockSubscription(String mxitId);

	GenericFuture updateGroup(String mxitId, String groupName, String groupStatus);

	/**
	 * Same as the three-argument updateGroup, plus a group avatar string.
	 */
	GenericFuture updateGroup(String mxitId, String groupName, String groupStatus, String groupAvatar);

	RequestFuture editContact(String mxitId, String contactNickname, String mxitGroup);

	GenericFuture requestUnreadTimelinePostCount();

	GenericFuture listGroupMembers(String mxitId);

	GenericFuture removeGroupMembers(String mxitId, ArrayList<String> nicks);

	RequestFuture removeContact(String mxitId);

	GenericFuture smsInviteSent(String serialisedContactId, String message, String mobileNumber);

	GenericFuture sendGroupTextMessage(String mxitId, String message);

	GenericFuture sendGroupMediaMessage(String mxitId, Uri media);

	GenericFuture sendVoipPacket(VoipRequest packet);

	/** Sends the request through the server's HTTP gateway; the future gets its HttpGatewayResponse. */
	GenericFuture sendHttpGatewayRequest(GenericRequest request);

	GenericFuture getGroupHistory(String mxitId, long messageState);

	GenericFuture addGroupMembers(String groupNickname, ArrayList<String> currentGroup);

	GenericFuture postTextTimeline(String text);

	GenericFuture postMediaTimeline(String message, String dataRef, String mimeType, long fileSize, String thumbnail);

	GenericFuture enterMakeFriends();

	GenericFuture exitMakeFriends();

	RequestFuture updateProfile(MXitSetExtProfileRequest request);

	RequestFuture getProfile(String mxitId, int requestFlags);

	RequestFuture updateMxitId(String mxitId);

	RequestFuture setPresence(int presence);

	/**
	 * Answered directly as a boolean rather than through a future, as hideContacts is.
	 */
	boolean isMe(String nickname);

	/**
	 * Gets the app state
	 */
	AppState getAppState(String appState, int state);

	boolean hideContacts(ArrayList<String> mxitids);

	RequestFuture sendFriendInvitedEvent(String mxitId);

	void cancelFileTransfer(long transaction, String object_id, FilePayload transferstate, boolean remote);

	/**
	 * Sends any GenericPacket under a caller-chosen action code and returns a RequestFuture for
	 * it.
	 */
	RequestFuture sendGeneric(int action, GenericPacket pkt);

	/**
	 * This and the next two methods return DefaultClientFuture, like the three-argument
	 * sendMessage, rather than the RequestFuture or GenericFuture used by most calls.
	 */
	DefaultClientFuture sendFileMessage(String mxitId, int type, Uri data);

	DefaultClientFuture sendChatCard(String mxitId, int type, ChatCardPayload chatCardPayload);

	DefaultClientFuture sendBackdrop(String mxitId, int type, Uri destination);

	RequestFuture getAvatar(String object_id, String external_id, int size, String objectType);

	RequestFuture sendMakeFriendsProfileViewedEvent(String server_id);

	RequestFuture suggestContacts(int startIndex, String filter, int length, int contextsize);

	RequestFuture getConfiguration();
}
