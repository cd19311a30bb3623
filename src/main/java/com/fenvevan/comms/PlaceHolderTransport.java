/*
 * Implements every Transport operation with a fixed answer and no work. Each method ignores its
 * arguments, keeps no state and returns at once. Request-style calls return what
 * RequestFuture.createPlaceHolder gives, and downloads use DownloadFileFuture.createPlaceHolder.
 * Uploads and avatar changes use UploadFileFuture.createInvalid. Group, timeline, address book,
 * make-friends, VoIP and gateway calls use GenericFuture.createInvalid. Methods with no result do
 * nothing, the two boolean queries answer false, and getAppState builds a new AppState each time.
 * Since the class has no fields, calls need no order and none changes what a later call returns.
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

/**
 * Has no fields, so every instance answers identically; a caller reading a result has only the
 * returned future or fixed value to go on.
 */
public class PlaceHolderTransport implements Transport
{

    /**
     * Each RequestFuture method calls createPlaceHolder on every invocation instead of keeping one
     * future in a field; whether the returned object is new each time is up to that factory.
     */
    @Override
    public RequestFuture getConfiguration()
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture sendMessage(String target, String message)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture sendMessage(String target, String message, int type, long flags, String metaData)
    {
        return RequestFuture.createPlaceHolder();
    }

    /**
     * Declared to return DefaultClientFuture yet returns the RequestFuture factory's value, which
     * compiles only because that value is assignable to DefaultClientFuture; the other
     * DefaultClientFuture methods here rely on the same thing.
     */
    @Override
    public DefaultClientFuture sendChatCard(String target, int contactType, ChatCardPayload chatCardPayload) {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public DefaultClientFuture sendMessage(String address, int contactType, String message) {
        return RequestFuture.createPlaceHolder();
    }

    /**
     * The address, delivery id and event bits are discarded, so raising an event through this
     * transport has no effect.
     */
    @Override
    public void raiseMsgEvent(String address, String deliveryId, long event)
    {

    }

    @Override
    public RequestFuture getAvatar(String address, String avatarId, int size, String format)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture getProfile(String target, int contactType)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture getBulkProfile(ArrayList<? extends GetProfileItem> items)
    {
        return RequestFuture.createPlaceHolder();
    }

    /**
     * Both setNotificationToken overloads drop the token, and the token queries nearby still
     * return placeholders, so a token set here never shows up in getNotificationTokensForUser.
     */
    @Override
    public void setNotificationToken(String token)
    {

    }

    @Override
    public RequestFuture clearNotificationTokensForUser()
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture getNotificationTokensForUser()
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public void setNotificationToken(String token, String address) {

    }

    /**
     * Downloads use DownloadFileFuture's own placeholder factory to match the declared type; store
     * type, file id, transform, uri and payload are all ignored.
     */
    @Override
    public DownloadFileFuture downloadFile(int storeType, String fileId, ManipulateImage transform)
    {
        return DownloadFileFuture.createPlaceHolder();
    }

    @Override
    public DownloadFileFuture downloadMediaMessage(Uri uri, FilePayload filePayload)
    {
        return DownloadFileFuture.createPlaceHolder();
    }

    /**
     * Upload paths, setAvatar included, use the invalid factory rather than a placeholder, so code
     * that branches on future state sees a different kind of result than from the request methods.
     */
    @Override
    public UploadFileFuture sendFileMessage(String to, String description, Uri uri)
    {
        return UploadFileFuture.createInvalid();
    }

    @Override
    public UploadFileFuture uploadFile(int storeType, String name, String description, Uri uri)
    {
        return UploadFileFuture.createInvalid();
    }

    /**
     * Does nothing whatever the delete flag says, so no file or record is removed through this
     * transport.
     */
    @Override
    public void cancelFileTransfer(long id, String deliveryId, FilePayload filePayload, boolean delete)
    {

    }

    @Override
    public RequestFuture updateProfile(MXitSetExtProfileRequest extProfile)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture updateMxitId(String mxitId)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture editContact(String target, String group, String alias)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture allowSubscription(String target, String alias)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture denySubscription(String target, String reason)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture blockSubscription(String target)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public UploadFileFuture setAvatar(Uri uri)
    {
        return UploadFileFuture.createInvalid();
    }

    @Override
    public RequestFuture addSubscription(String target, String nickname, int contactType, String inviteMsg, boolean isUserID)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture removeContact(String target)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture setMood(int mood)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture setStatus(String status)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture setPresence(int presence)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture sendGeneric(int subSystem, GenericPacket packet)
    {
        return RequestFuture.createPlaceHolder();
    }

    /**
     * From here the group, timeline, address book, make-friends, VoIP and HTTP gateway methods
     * return GenericFuture.createInvalid. The two make-friends event senders are the exception and
     * return RequestFuture placeholders.
     */
    @Override
    public GenericFuture createGroup(String groupName, String groupTopic) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture removeGroupMembers(String address, ArrayList<String> members) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture listGroupMembers(String address) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture addGroupMembers(String address, ArrayList<String> members) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture getGroupHistory(String address, long cutOffDate) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture sendGroupTextMessage(String address, String message) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture sendGroupMediaMessage(String address, Uri uri) {
        return GenericFuture.createInvalid();
    }

    /**
     * The three-argument sendFileMessage overload above returns an invalid UploadFileFuture. This
     * overload, which takes a contact type, returns the RequestFuture placeholder instead, and so
     * does sendBackdrop.
     */
    @Override
    public DefaultClientFuture sendFileMessage(String address, int contactType, Uri uri) {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public DefaultClientFuture sendBackdrop(String address, int contactType, Uri uri) {
        return RequestFuture.createPlaceHolder();
    }

    /**
     * Answers false for every contact, null included, so no address is ever treated as the current
     * user.
     */
    @Override
    public boolean isMe(String contact) {
        return false;
    }

    @Override
    public GenericFuture leaveGroup(String address) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture updateGroup(String address, String name, String topic) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture updateGroup(String address, String name, String topic, String groupAvatarID) {
        return GenericFuture.createInvalid();
    }

    /**
     * Builds a new AppState from null, an empty string and zero on every call, whatever contact
     * and type are passed; callers get a distinct object each time.
     */
    @Override
    public AppState getAppState(String contact, int type) {
        return new AppState(null, "", 0);
    }

    @Override
    public RequestFuture suggestContacts(int inputType, String input, int startIndex, int numSuggestions)
    {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public GenericFuture requestTimeline(String address, int requestCount, String eventId, int requestType, boolean subscribe) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture postTextTimeline(String text) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture requestUnreadTimelinePostCount() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture postMediaTimeline(String text, String fileId, String fileName, long fileSize, String mimeType) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture uploadAddressbook(boolean always) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture smsInviteSent(String firstName, String lastName, String msisdn) {
        return GenericFuture.createInvalid();
    }

    /**
     * Reports false for any list, empty or null included, and hides nothing.
     */
    @Override
    public boolean hideContacts(ArrayList<String> addressesForHiding) {
        return false;
    }

    @Override
    public RequestFuture toggleMuteContactPush(String address, boolean mute) {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public GenericFuture enterMakeFriends() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture exitMakeFriends() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture setMakeFriendsProfile(String aboutTxt) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture getMakeFriendsProfilesInBatch(int checkpoint, int take, MakeFriendsFilter filter) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture getMakeFriendsSupportedFilters() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture getMakeFriendsProfile() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture getMakeFriendsSettings() {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture setMakeFriendsSettings(int visibility ) {
        return GenericFuture.createInvalid();
    }

    @Override
    public RequestFuture sendMakeFriendsProfileViewedEvent(String profileOwnerId) {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public RequestFuture sendFriendInvitedEvent( String makeFriendsUserId ) {
        return RequestFuture.createPlaceHolder();
    }

    @Override
    public GenericFuture sendVoipPacket(VoipRequest voipRequest) {
        return GenericFuture.createInvalid();
    }

    @Override
    public GenericFuture sendHttpGatewayRequest(GenericRequest request) {
        return GenericFuture.createInvalid();
    }

}
