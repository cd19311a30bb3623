/*
 * Turns account actions into protocol requests sent over the shared Connection, and applies the
 * replies that the connection passes to packetReceived to the user content provider, to
 * preferences and to broadcast events. Plain requests go straight out through
 * connection.sendRequest. Subsystem packets are wrapped in a generic item and registered in
 * genericMatcher under their match id before sending, and handleGeneric later decodes the reply
 * and resolves the waiting GenericFuture. Outgoing messages are written to the provider first, and
 * their state column is advanced as send, delivery and read results come back. The Account object
 * is shared state: most requests read its ids, and the login and register handlers rewrite it, so
 * those replies shape every later request.
 */
package com.fenvevan.comms;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.api.MediaScanner;
import com.fenvevan.client.http.HttpHeader;
import com.fenvevan.client.http.packet.GenericRequest;
import com.fenvevan.client.http.packet.voip.VoipRequest;
import com.fenvevan.client.json.JSONArray;
import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.protocol.packet.GenericItem;
import com.fenvevan.client.protocol.packet.MXitAllowSubRequest;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitBlockSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitDenySubscriptionRequest;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationRequest;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationResponse;
import com.fenvevan.client.protocol.packet.MXitGetContactsResponse;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitGetPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitGetRaisedMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitKeepAliveRequest;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitMuteNotificationsRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitSetMoodRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusRequest;
import com.fenvevan.client.protocol.packet.MXitSetPresenceStatusResponse;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceRequest;
import com.fenvevan.client.protocol.packet.MXitSetShownPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsRequest;
import com.fenvevan.client.protocol.packet.MXitSuggestContactsResponse;
import com.fenvevan.client.protocol.packet.MXitUpdateCtcInfoRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateMxitIdRequest;
import com.fenvevan.client.protocol.packet.MXitUpdateMxitIdResponse;
import com.fenvevan.client.protocol.packet.MxitSetMoodResponse;
import com.fenvevan.client.protocol.packet.PresenceItem;
import com.fenvevan.client.protocol.packet.RosterItem;
import com.fenvevan.client.protocol.packet.multimedia.Chunk;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsRequest;
import com.fenvevan.client.protocol.packet.multimedia.GetFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.ReceivedFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.RejectFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.client.protocol.packet.multimedia.SetAvatarRequest;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.StartUploadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.UploadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserRequest;
import com.fenvevan.client.protocol.packet.notification.MXitClearNotificationTokensForUserResponse;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitGetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensRequest;
import com.fenvevan.client.protocol.packet.notification.MXitSetNotificationTokensResponse;
import com.fenvevan.client.protocol.packet.notification.NotificationTokenWithStatus;
import com.fenvevan.client.protocol.packet.roster.MXitRemoveContactRequest;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.SearchResponse;
import com.fenvevan.client.socket.packet.addressbook.UploadAddressbookRequest;
import com.fenvevan.client.socket.packet.addressbook.UploadAddressbookResponse;
import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookContact;
import com.fenvevan.client.socket.packet.addressbook.entities.AddressbookEntry;
import com.fenvevan.client.socket.packet.friendsuggest.AddressbookMatchesRequest;
import com.fenvevan.client.socket.packet.friendsuggest.AddressbookMatchesResponse;
import com.fenvevan.client.socket.packet.friendsuggest.ViralLoopRequest;
import com.fenvevan.client.socket.packet.friendsuggest.ViralLoopResponse;
import com.fenvevan.client.socket.packet.friendsuggest.entities.AddressbookMatchContact;
import com.fenvevan.client.socket.packet.groupchat.AddGroupMembers;
import com.fenvevan.client.socket.packet.groupchat.CreateGroup;
import com.fenvevan.client.socket.packet.groupchat.GetGroupHistory;
import com.fenvevan.client.socket.packet.groupchat.GetGroupInfo;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.GroupChatResponse;
import com.fenvevan.client.socket.packet.groupchat.LeaveGroup;
import com.fenvevan.client.socket.packet.groupchat.ListGroupMembers;
import com.fenvevan.client.socket.packet.groupchat.ListGroupsForUser;
import com.fenvevan.client.socket.packet.groupchat.ListGroupsForUserResponse;
import com.fenvevan.client.socket.packet.groupchat.MuteAllGroupsNotifications;
import com.fenvevan.client.socket.packet.groupchat.RemoveGroupMembers;
import com.fenvevan.client.socket.packet.groupchat.SendMediaMessage;
import com.fenvevan.client.socket.packet.groupchat.SendMediaMessageResponse;
import com.fenvevan.client.socket.packet.groupchat.SendTextMessage;
import com.fenvevan.client.socket.packet.groupchat.SendTextMessageResponse;
import com.fenvevan.client.socket.packet.groupchat.UpdateGroupInfo;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayRequest;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayResponse;
import com.fenvevan.client.socket.packet.makefriends.EnterMakeFriendsRequest;
import com.fenvevan.client.socket.packet.makefriends.ExitMakeFriendsRequest;
import com.fenvevan.client.socket.packet.makefriends.GetMakeFriendsProfileBatchRequest;
import com.fenvevan.client.socket.packet.makefriends.GetMakeFriendsProfileRequest;
import com.fenvevan.client.socket.packet.makefriends.GetMakeFriendsSettingsRequest;
import com.fenvevan.client.socket.packet.makefriends.GetMakeFriendsSupportedFiltersRequest;
import com.fenvevan.client.socket.packet.makefriends.MakeFriendsPacket;
import com.fenvevan.client.socket.packet.makefriends.MakeFriendsResponsePacket;
import com.fenvevan.client.socket.packet.makefriends.SetMakeFriendsProfileRequest;
import com.fenvevan.client.socket.packet.makefriends.SetMakeFriendsSettingsRequest;
import com.fenvevan.client.socket.packet.makefriends.entities.MakeFriendsFilter;
import com.fenvevan.client.socket.packet.makefriends.events.FriendInvitedEvent;
import com.fenvevan.client.socket.packet.makefriends.events.ProfileViewedEvent;
import com.fenvevan.client.socket.packet.timeline.GetTimelineRequest;
import com.fenvevan.client.socket.packet.timeline.GetTimelineResponse;
import com.fenvevan.client.socket.packet.timeline.GetUnreadTimelinePostsRequest;
import com.fenvevan.client.socket.packet.timeline.PostTimelineEventRequest;
import com.fenvevan.client.socket.packet.timeline.PostTimelineMediaEventRequest;
import com.fenvevan.client.socket.packet.timeline.TimelinePacket;
import com.fenvevan.client.socket.packet.timeline.TimelineResponsePacket;
import com.fenvevan.client.socket.packet.timeline.events.TimelineEvent;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.future.DownloadFileFuture;
import com.fenvevan.comms.future.FutureMatcher;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.comms.future.GenericPacketMatcher;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.future.TransferFileFuture;
import com.fenvevan.comms.notifications.GCMRegisterUtils;
import com.fenvevan.comms.notifications.GCMUtils;
import com.fenvevan.comms.payload.AppPayload;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.comms.payload.PayloadFactory;
import com.fenvevan.comms.type.MessageEventState;
import com.fenvevan.compat.SharedPreferencesEditorCompat;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.markup.items.MarkupItems;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.ContactUtils;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.EncryptionUtils;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MessageUtils;
import com.fenvevan.util.ParcelUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.StringUtils;
import com.fenvevan.util.ThreadPool;
import com.fenvevan.voip.SipManager;
import com.fenvevan.voip.VoipAccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class ClientTransport implements SessionControl, Transport {

    /**
     * Configuration attribute names. getConfiguration requests all three, and
     * handleGetConfigurationResponse matches reply items against them by exact name.
     */
    private static final String VOIP_ENABLED = "voip_enabled";
    private static final String SMS_INVITE_MESSAGE = "sms_invite_message";
    private static final String GOOGLE_ANALYTICS_ITEM = "google_analytics";

    public static final String DSN_KEY_PUSH_NOTIFICATION_ANDROID_C2DM = "/notification/androidToken";

    /**
     * Our protocol version
     */
    public static final int PROTO_VER = 74;

    /**
     * Passed as the maximum reply length in both the register request and the login request built
     * by login.
     */
    private static final int MAX_REPLY_LENGTH = 150000;

    public static final String IMAGE_FORMAT_PNG = "PNG";
    public static final String IMAGE_FORMAT_JPEG = "JPEG";

    /**
     * Bit depth placed in every avatar request built by the public getAvatar.
     */
    public static final int IMAGE_BITDEPTH = 24;

    public static final int DEFAULT_COVER_IMAGE_WIDTH = 600 * 2;
    public static final int DEFAULT_COVER_IMAGE_HEIGHT = 600;

    /**
     * Upper bound on the messages asked for by each getGroupHistory request.
     */
    public static final int MESSAGE_HISTORY_COUNT = 50;

    /**
     * Byte limit used by shouldAutoDownloadOffer. With this value, a 150000-byte offer downloads
     * by itself, while a 250000-byte offer needs an image mime type or flag bit 2.
     */
    public static final int AUTO_DOWNLOAD_SIZE_THRESHOLD = 200000;

    /**
     * Only the static synchronized generateDeliveryId methods use this generator, so it is shared
     * by every transport and accessed under the class lock. It is seeded from the clock when the
     * class loads.
     */
    private static Random rand = new Random(System.currentTimeMillis());

    /**
     * The application context
     */
    private Context context;

    /**
     * Our read/write socket
     */
    private Connection connection;

    /**
     * The currently logged in user account
     */
    private Account account;

    /**
     * Sent as the mute lifetime by toggleMuteContactPush, for both muting and unmuting.
     */
    private final int SIMULATED_INDEFINITE_LIFETIME = 315569260;

    /**
     * Starts true and is set again when a complete roster is applied. While it is set, the next
     * subscriptions reply first marks every sub_type 65 contact deleted and then clears the flag.
     * Login and register replies also clear it, so later subscription replies only add rows.
     */
    private boolean isFullRoster = true;

    /**
     * Performs the chunked uploads and downloads. cancelFileTransfer asks it to cancel by delivery
     * id.
     */
    private FileTransferManager transferManager;

    /**
     * Holds the futures of generic subsystem requests that are still in flight, keyed by packet
     * match id. sendGenericPacket and the future-taking sendGroupChat add entries, handleGeneric
     * resolves them through matchResponse, and send failures remove them.
     */
    private final FutureMatcher genericMatcher;

    /**
     * Fetches avatars
     */
    private AvatarFetcher avatarFetcher;

    /**
     * Answers getAppState and is constructed with this transport.
     */
    private AppManager appManager;

    /**
     * Create the client transport
     */
    public ClientTransport(Context context, Connection connection) {
        this.context = context;
        this.connection = connection;
        // The account is read from the connection once. Login, register and address handling later
        // mutate this same object; the field is never reassigned.
        account = connection.getAccount();

        transferManager = new FileTransferManager(this, context);
        genericMatcher = new FutureMatcher(new GenericPacketMatcher());
        appManager = new AppManager(this);
        avatarFetcher = new AvatarFetcher(this);
        // The fetcher is started during construction, so it is already running before the public
        // getAvatar hands it any request.
        avatarFetcher.start();
    }

    /**
     * Gives other classes in this package the same matcher in which sendGenericPacket registers
     * futures.
     */
    final FutureMatcher getGenericMatcher() {
        return this.genericMatcher;
    }

    public final Account getAccount() {
        return this.account;
    }

    public final AppManager getAppManager() {
        return this.appManager;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * The keep-alive carries the protocol version and the current id. Its outcome is reported only
     * through the returned future.
     */
    @Override
    public RequestFuture sendKeepAlive() {
        MXitKeepAliveRequest item = new MXitKeepAliveRequest(PROTO_VER, account.getMxitId());
        return connection.sendRequest(item);
    }

    // ====================
    // Login
    // ====================

    @Override
    public RequestFuture login() {
        // An account with an empty id has never been registered, so a register request is built
        // instead of a login request. The display name fills both the name and the nickname
        // arguments. Both requests pass the stored last roster update. The replies are dispatched
        // by packetReceived: command 1 is cast to MXitLoginResponse and command 11 to
        // MXitRegisterResponse.
        MXitRequest request;
        if (TextUtils.isEmpty(account.getMxitId())) {
            request = new MXitRegisterRequest(PROTO_VER, account.getDisplayName(), account.getPassword(),
                    Config.getClientVersion(context), MAX_REPLY_LENGTH,
                    account.getDisplayName(),
                    account.getDateOfBirth(), account.isMale(),
                    account.getCountryCode(),
                    Config.getCapabilities(context), account.getDistributionCode(), Config.getFeatures(context),
                    account.getDialCode(), account.getLocale(),
                    PROTO_VER, account.getLastRosterUpdate(), true);
        } else {
            request = new MXitLoginRequest(PROTO_VER, account.getMxitId(), account.getPassword(),
                    Config.getClientVersion(context), false, Config.getCapabilities(context),
                    account.getDistributionCode(), Config.getFeatures(context), account.getDialCode(),
                    account.getLocale(), MAX_REPLY_LENGTH, PROTO_VER, account.getLastRosterUpdate(),
                    account.getSplashes());
        }
        // The analytics event is recorded before the request is sent, so it is counted even if the
        // send later fails.
        AnalyticsUtils.trackEvent(context, "Service", "service.loginMessage", "");

        return connection.sendRequest(request);
    }

    @Override
    public RequestFuture logout(boolean autoLogout) {
        // Save transport stats
        StatsManager.saveStatsToPreferences();
        // Stats are persisted before the logout request goes out. autoLogout only selects which
        // analytics event name is recorded; the request itself is the same in both cases.
        MXitLogoutRequest request = new MXitLogoutRequest(PROTO_VER, account.getMxitId(), true);
        AnalyticsUtils.trackEvent(context, "Service", autoLogout
                ? "service.autologoutMessage" : "service.logoutMessage", "");

        return connection.sendRequest(request);
    }

    // ====================
    // Handle packets
    // ====================

    @Override
    public void packetReceived(MXitRequest request, MXitResponse response) {
        // Dispatches on the response command number and casts the request and the response to the
        // classes each handler expects. Some handlers need the original request because the value
        // they store comes from it: the mood for command 41, the new id for command 16, the search
        // start index for command 13.
        try {
            switch (response.getCmd()) {
                case 1:
                    handleLoginResponse((MXitLoginResponse) response);
                    break;
                // These command numbers are accepted with no local handling. They are neither
                // counted as dropped nor logged.
                case 2:
                case 5:
                case 10:
                case 55:
                case 62:
                case 65:
                case 1000:
                    break;
                case 3:
                    handleGetContactsResponse((MXitGetContactsResponse) response);
                    break;
                case 7:
                    handleGetPresenceResponse((MXitGetPresenceResponse) response);
                    break;
                case 9:
                    // Counted before handling, so a message that is later dropped as a farewell or
                    // an app message still raises the received count.
                    StatsManager.incrementRxMessages();
                    handleGetMessagesResponse((MXitGetMsgResponse) response);
                    break;
                case 11:
                    handleRegisterResponse((MXitRegisterResponse) response);
                    break;
                case 13:
                    handleSuggestContacts((MXitSuggestContactsRequest) request,
                            (MXitSuggestContactsResponse) response);
                    break;
                case 15:
                    handleGetConfigurationResponse((MXitGetConfigurationResponse) response);
                    break;
                case 16:
                    handleUpdateMxitId((MXitUpdateMxitIdRequest) request,
                            (MXitUpdateMxitIdResponse) response);
                    break;
                case 27:
                    handleMultimediaResponse((MXitGetMMResponse) response);
                    break;
                case 33:
                    handleBlockSubscription((MXitBlockSubscriptionRequest) request,
                            (MXitBlockSubscriptionResponse) response);
                    break;
                case 35:
                    handleRaiseMessageEvent((MXitMsgEventRequest) request,
                            (MXitMsgEventResponse) response);
                    break;
                case 36:
                    handleGetMsgEvent((MXitGetRaisedMsgEventResponse) response);
                    break;
                case 41:
                    handleSetMood((MXitSetMoodRequest) request, (MxitSetMoodResponse) response);
                    break;
                case 51:
                    handleGetSubscriptionsResponse((MXitGetSubscriptionResponse) response);
                    break;
                case 57:
                    handleGetProfileResponse((MXitGetExtProfileRequest) request,
                            (MXitGetExtProfileResponse) response);
                    break;
                case 58:
                    handleSetExtendedProfile((MXitSetExtProfileRequest) request,
                            (MXitSetExtProfileResponse) response);
                    break;
                case 60:
                    handleSetPresence((MXitSetShownPresenceRequest) request,
                            (MXitSetShownPresenceResponse) response);
                    break;
                case 61:
                    handleSetPresenceStatus((MXitSetPresenceStatusRequest) request,
                            (MXitSetPresenceStatusResponse) response);
                    break;
                case 63:
                    handleGeneric((MXitGetGenericResponse) response);
                    break;
                case 66:
                    handleGetNotificationTokensResponse((MXitGetNotificationTokensResponse) response);
                    break;
                case 67:
                    handleSetNotificationTokensResponse((MXitSetNotificationTokensResponse) response);
                    break;
                case 68:
                    handleMXitClearNotificationTokensForUserResponse((MXitClearNotificationTokensForUserResponse) response);
                    break;
                default:
                    // Any command without a case is counted as dropped and logged with the
                    // response.
                    StatsManager.incrementDroppedRxPackets();
                    LogUtils.w("Unhandled packet: " + response);
                    break;
            }
        } catch (Throwable e) {
            // Catching Throwable also covers a ClassCastException from a response whose class does
            // not match its command number. Every handler failure ends here, logged, and is not
            // rethrown to the connection.
            LogUtils.e("packetReceived: error while handling response: " + response, e);
        }
    }

    /**
     * Reconciles the server's push tokens with the registration id stored locally for this user. A
     * server token counts as ours only if its value equals the stored id and its status is 0. The
     * search is skipped when a new registration is required, so in that case isRegIdPresent stays
     * false.
     */
    private void handleGetNotificationTokensResponse(MXitGetNotificationTokensResponse response) {
        final String currentRegId = GCMUtils.getRegistrationId(context, account.getUserId());
        boolean isRegIdPresent = false;
        final boolean isNewRegIdRequired = GCMUtils.isRegistrationRequired(context,
                account.getUserId());
        final boolean shouldClearToken;
        final List<NotificationTokenWithStatus> tokens = response.getTokens();

        // Determine if we need to clear token based on the following
        // 1. We are currently registered
        // 2. Our current reg id is present as shown in server. Ensures it is valid.
        if (isNewRegIdRequired == false) {
            for (NotificationTokenWithStatus token : tokens) {
                if (token.getValue().equals(currentRegId) && token.getStatus() == 0) {
                    isRegIdPresent = true;
                    break;
                }
            }
        }

        // Any server token counts against us unless ours was found. Example: the server holds one
        // stale token and no new registration is needed. The loop finds no match, tokens.size() is
        // 1, so shouldClearToken is true and a clear is sent. Its reply, command 68, then reaches
        // handleMXitClearNotificationTokensForUserResponse, which sets our id.
        shouldClearToken = tokens.size() > 0 && isRegIdPresent == false;

        // Clear or set token
        if (shouldClearToken) {
            clearNotificationTokensForUser();
        } else if (isNewRegIdRequired) {
            GCMRegisterUtils.registerBackground(this, context, account.getUserId());
        } else if (isRegIdPresent == false) {
            setNotificationToken(currentRegId);
        }
    }

    private void handleSetNotificationTokensResponse(MXitSetNotificationTokensResponse response) {
    }

    /**
     * Completes the clear begun by handleGetNotificationTokensResponse. It registers afresh in the
     * background when GCMUtils reports that registration is required. Otherwise it re-sends the
     * stored id, and setNotificationToken ignores that id if it is empty.
     */
    private void handleMXitClearNotificationTokensForUserResponse(
            MXitClearNotificationTokensForUserResponse response) {
        // Re-register
        if (GCMUtils.isRegistrationRequired(context, account.getUserId())) {
            GCMRegisterUtils.registerBackground(this, context, account.getUserId());
        } else {
            setNotificationToken(GCMUtils.getRegistrationId(context, account.getUserId()));
        }
    }

    /**
     * Runs when the server acknowledges a receipt we raised, and records locally that the receipt
     * was sent. Event 2 targets DELIVERY_SENT and event 4 targets READ_SENT. A target is written
     * only when the stored ordinal is lower than the target's, so this column never moves to a
     * lower ordinal. With no matching row, the query default of -1 is lower than any ordinal; a
     * value is put, and the update then matches nothing.
     */
    private void handleRaiseMessageEvent(MXitMsgEventRequest request, MXitMsgEventResponse response) {
        if (response.getErrorCode() == 0) {
            final Uri uri = UserContract.Messages.buildMessagesForContactUri(request.getMsTo(),
                    account.getAccountId());
            final long currentState = ContentResolverUtil.simpleQueryForLong(
                    context.getContentResolver(), uri, "message_event_state",
                    "delivery_id=?", new String[] {
                        request.getMsMsgId()
                    }, -1);
            final ContentValues values = new ContentValues();

            switch ((int) request.getMsEvent()) {
                case 2:
                    if (currentState < MessageEventState.DELIVERY_SENT.ordinal()) {
                        values.put("message_event_state",
                                MessageEventState.DELIVERY_SENT.ordinal());
                    }
                    break;
                case 4:
                    if (currentState < MessageEventState.READ_SENT.ordinal()) {
                        values.put("message_event_state",
                                MessageEventState.READ_SENT.ordinal());
                    }
                    break;
                default:
                    break;
            }

            // Only events 2 and 4 can put a value, so every other event, and a state already at or
            // past its target, skips the provider call.
            if (values.containsKey("message_event_state")) {
                context.getContentResolver().update(uri, values, "delivery_id=?",
                        new String[] {
                            request.getMsMsgId()
                        });
            }
        }
    }

    /**
     * On success, the blocked contact is marked deleted by an update of its deleted column rather
     * than removed here.
     */
    private void handleBlockSubscription(MXitBlockSubscriptionRequest request,
            MXitBlockSubscriptionResponse response) {
        if (response.getErrorCode() == 0) {
            final ContentValues values = new ContentValues();
            values.put("deleted", true);

            context.getContentResolver().update(
                    UserContract.Contacts.uriByAddress(request.getMsJid(), account.getAccountId()),
                    values, null, null);
        }
    }

    /**
     * The handlers for mood, presence and status write our own profile only after error code 0,
     * and they take the new value from the original request. A failed request therefore leaves the
     * stored value unchanged.
     */
    private void handleSetMood(MXitSetMoodRequest request, MxitSetMoodResponse response) {
        if (response.getErrorCode() == 0) {
            updateOwnMood(request.getMood());
        }
    }

    private void handleSetPresence(MXitSetShownPresenceRequest request,
            MXitSetShownPresenceResponse response) {
        if (response.getErrorCode() == 0) {
            updateOwnPresence(request.getMsShow());
        }
    }

    private void handleSetPresenceStatus(MXitSetPresenceStatusRequest request,
            MXitSetPresenceStatusResponse response) {
        if (response.getErrorCode() == 0) {
            updateOwnStatus(request.getMsStatus());
        }
    }

    private void handleUpdateMxitId(MXitUpdateMxitIdRequest request,
            MXitUpdateMxitIdResponse response) {
        if (response.getErrorCode() == 0) {
            // Only the account row changes. is_generated is cleared to 0, and the id held by the
            // in-memory account is not set by this handler.
            final ContentValues values = new ContentValues();
            values.put("mxit_id", request.getNewMxitId());
            values.put("is_generated", 0);

            context.getContentResolver().update(
                    UserContract.Accounts.buildAccountUri(account.getAccountId()), values, null,
                    null);
        }
    }

    /**
     * Copies the profile attributes the server accepted into our own profile row. fieldMap
     * translates wire attribute names into column names. An attribute with a non-zero status, or a
     * name missing from the map, is skipped. Example: fullname with status 0 and aboutme with
     * status 3 produce only display_name.
     */
    private void handleSetExtendedProfile(MXitSetExtProfileRequest request,
            MXitSetExtProfileResponse response) throws Exception {
        if (response.getErrorCode() == 0) {
            Map<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("gender", "gender");
            fieldMap.put("birthdate", "birthdate");
            fieldMap.put("fullname", "display_name");
            fieldMap.put("title", "title");
            fieldMap.put("firstname", "first_name");
            fieldMap.put("lastname", "last_name");
            fieldMap.put("email", "email");
            fieldMap.put("flags", "flags");
            fieldMap.put("whereami", "whereami");
            fieldMap.put("relationship", "relationship");
            fieldMap.put("mobilenumber", "mobile_number");
            fieldMap.put("statusmsg", "status");
            fieldMap.put("isreachable", "is_reachable");
            fieldMap.put("aboutme", "about_me");
            fieldMap.put("voipdid", "voip_did");
            fieldMap.put("voip", "voip_enabled");

            final ContentValues values = new ContentValues();

            for (MXitSetExtProfileResponse.AttributeItem attr : response.getAttributes()) {
                if (attr.getStatus() == 0) {
                    final String col = fieldMap.get(attr.getName());
                    if (col != null) {
                        values.put(col, attr.getValue());
                    }
                }
            }

            if (values.size() > 0) {
                // When at least one attribute was accepted, flags is set from the reply's own
                // flags value. This replaces any flags attribute that the loop put. When nothing
                // was accepted, no update is made, so flags is not written either.
                values.put("flags", response.getFlags());

                context.getContentResolver().update(
                        UserContract.Profiles.buildProfileUri(account.getUserId()), values, null,
                        null);
            }
        }
    }

    @Override
    public RequestFuture removeContact(String address) {
        // Only the request is sent. No local contact row is changed here, whatever the result.
        MXitRequest request = new MXitRemoveContactRequest(PROTO_VER, account.getMxitId(), address);
        return connection.sendRequest(request);
    }

    @Override
    public RequestFuture suggestContacts(int searchType, String name, int startAt, int count) {

        // Builds a search of searchType for count results starting at startAt. It requests every
        // global profile attribute except the two skipped below. The reply, command 13, is written
        // to profiles by handleSuggestContacts together with this request's start index.
        MXitSuggestContactsRequest req = new MXitSuggestContactsRequest(PROTO_VER,
                account.getMxitId());
        req.setInputType(searchType);
        req.setInput(name);
        req.setNumSuggestions(count);
        req.setStartIndex(startAt);

        for (String key : UserContract.Profiles.GLOBAL_ATTR_TO_COL.keySet()) {
            // Discard these for the time being
            if (!key.equals("lastseen")
                    && !key.equals("isreachable")) {
                req.addAttribute(key);
            }
        }

        return connection.sendRequest(req);
    }

    /**
     * Get the user timeline
     */
    @Override
    public GenericFuture requestTimeline(String msisdn, int numEvents, String eventId,
            int eventDirection, boolean newLoad) {

        // Timeline packets go out on subsystem 200031. handleGeneric matches the reply to this
        // future first and then, for packet type 2, writes its events through
        // handleGetTimelineResponse.
        final GetTimelineRequest request = new GetTimelineRequest(msisdn, numEvents, eventId,
                eventDirection, newLoad);
        return sendTimelinePacket(request);
    }

    @Override
    public GenericFuture postTextTimeline(String updateText) {

        final PostTimelineEventRequest request = new PostTimelineEventRequest(updateText);
        // Only the text is sent. The future resolves when handleGeneric matches a subsystem 200031
        // reply to this packet.
        return sendTimelinePacket(request);
    }

    @Override
    public GenericFuture requestUnreadTimelinePostCount() {

        final GetUnreadTimelinePostsRequest request = new GetUnreadTimelinePostsRequest();
        // Like the other timeline calls, this goes through sendTimelinePacket. The count arrives
        // in the reply matched to the returned future.
        return sendTimelinePacket(request);
    }

    @Override
    public GenericFuture postMediaTimeline(String postText, String fileId, String fileName,
            long fileSize, String mimeType) {

        // The post refers to a file that is already uploaded, by fileId, name, size and mime type.
        // The current user id is also passed.
        final PostTimelineMediaEventRequest request = new PostTimelineMediaEventRequest(postText,
                fileId, fileName, fileSize, mimeType, account.getUserId());

        return sendTimelinePacket(request);
    }

    /**
     * Uploads the users address book to the server
     *
     * @param addressbookContacts local address book contacts
     * @return future
     */
    private GenericFuture uploadAddressbook(final AddressbookContact[] addressbookContacts) {

        // Sends the given contacts as they are, with the user id and country code. The hash check
        // that decides whether an upload happens belongs to the public uploadAddressbook.
        UploadAddressbookRequest request = new UploadAddressbookRequest(addressbookContacts,
                account.getUserId(), account.getCountryCode(), true);

        return sendAddressbookPacket(request);
    }

    /**
     * Sends an address book packet to the MXit server
     *
     * @param packet address book packet object
     * @param <T> type of address book packet
     * @param <E> response object
     * @return future
     */
    private <T extends UploadAddressbookRequest, E extends UploadAddressbookResponse> GenericFuture<T, E, Integer> sendAddressbookPacket(
            T packet) {
        // 200032 is the subsystem that handleGeneric decodes as UploadAddressbookResponse. It runs
        // handleUploadAddressBookResponse before resolving this future, so listeners see the
        // matches request already sent.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 200032);
    }

    /**
     * Informs the MXit server that an sms invite has been sent
     *
     * @param firstName first name
     * @param lastName last name
     * @param msisdn msisdn
     * @return future
     */
    @Override
    public GenericFuture smsInviteSent(String firstName, String lastName, String msisdn) {

        // Example: firstName "Ann" and lastName "Lee" give the fullname "Ann Lee", which is sent
        // alongside the separate parts.
        final String fullname = new StringBuilder().append(firstName).append(" ").append(lastName)
                .toString();

        final ViralLoopRequest request = new ViralLoopRequest(firstName, lastName, msisdn, fullname,
                account.getCountryCode());

        return smsInviteSent(request);
    }

    /**
     * Sends an viral loop packet to the MXit server
     *
     * @param packet viral loop packet
     * @param <T> type of search packet
     * @param <E> response object
     * @return future
     */
    private <T extends ViralLoopRequest, E extends ViralLoopResponse> GenericFuture<T, E, Integer> smsInviteSent(
            T packet) {
        // Subsystem 200034 replies are decoded by handleGeneric as a SearchResponse. Packet type 4
        // reaches handleViralLoopResponse only when the response code is 0, but the reply is
        // matched to this future whatever the code.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 200034);
    }

    /**
     * Writes each suggestion into its profile row, all in one batch. The reply's attribute names
     * and each suggestion's values are parallel lists read by the same index i. An empty value is
     * skipped, so a blank does not overwrite a stored column.
     */
    private void handleSuggestContacts(MXitSuggestContactsRequest request,
            MXitSuggestContactsResponse resp) throws Exception {

        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        int idx = 0;

        for (MXitSuggestContactsResponse.SuggestionItem suggestion : resp.getSuggestions()) {
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                    UserContract.Profiles.buildProfileUri(suggestion.getUserId()));
            // Records the absolute result position. With a start index of 20, the first suggestion
            // gets 20 and the third gets 22.
            builder.withValue("last_search_idx", request.getStartIndex() + idx++);

            if (!TextUtils.isEmpty(suggestion.getSearchId())) {
                builder.withValue("address_book_name", suggestion.getSearchId());
            }

            for (int i = 0; i < resp.getNumAttributes(); i++) {
                final String attrName = resp.getAttributes().get(i);
                final String attrValue = suggestion.getValues().get(i);
                if (!TextUtils.isEmpty(attrValue)) {
                    // GLOBAL_ATTR_TO_COL turns the wire attribute name into its profile column.
                    builder.withValue(UserContract.Profiles.GLOBAL_ATTR_TO_COL.get(attrName),
                            attrValue);
                }
            }

            batch.add(builder.build());
        }

        // A reply with no suggestions makes no provider call.
        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }
    }

    /**
     * Marks every given contact hidden in one batch. If building or applying the batch throws, the
     * result is false. An empty list returns true without touching the provider.
     */
    @Override
    public boolean hideContacts(ArrayList<String> addresses) {
        boolean ok = true;

        try {
            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            for (String address : addresses) {
                final ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(UserContract.Contacts.uriByAddress(address,
                                account.getAccountId()));
                builder.withValue("hidden", true);

                batch.add(builder.build());
            }

            if (batch.size() > 0) {
                context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
            }
        } catch (Exception e) {
            LogUtils.e(e);
            ok = false;
        }

        return ok;
    }

    @Override
    public RequestFuture setMood(int mood) {
        // The local mood changes only when the acknowledgement arrives, in handleSetMood with
        // error code 0.
        MXitSetMoodRequest req = new MXitSetMoodRequest(PROTO_VER, account.getMxitId(), mood);
        return connection.sendRequest(req);
    }

    @Override
    public RequestFuture setStatus(String status) {
        // The stored status is updated later by handleSetPresenceStatus, and only on success.
        MXitSetPresenceStatusRequest req = new MXitSetPresenceStatusRequest(PROTO_VER,
                account.getMxitId(), status);
        return connection.sendRequest(req);
    }

    @Override
    public RequestFuture setPresence(int presence) {
        // The stored presence is updated later by handleSetPresence, and only on success.
        MXitSetShownPresenceRequest req = new MXitSetShownPresenceRequest(PROTO_VER,
                account.getMxitId(), presence);
        return connection.sendRequest(req);
    }

    /**
     * Sends a GenericPacket to the MXit server
     *
     * @param subSystem subsystem id
     * @param packet the modern packet
     * @return future
     */
    @Override
    public RequestFuture sendGeneric(int subSystem, GenericPacket packet) {
        // Wraps an encoded subsystem packet in the generic item of a send request: flags 0, the
        // subsystem id, the packet's own type cast to a short, and its binary encoding. Nothing is
        // registered in genericMatcher, so a reply is seen only by handleGeneric. Callers that
        // need the reply use sendGenericPacket instead.
        final MXitSendGenericRequest req = new MXitSendGenericRequest(PROTO_VER,
                account.getMxitId());

        final GenericItem to = req.getItem();
        to.setFlags(0);
        to.setSubSystem(subSystem);
        to.setDataPacketType((short) packet.getPacketType());
        to.setData(packet.encodeBinary());

        return connection.sendRequest(req);
    }

    /**
     * Sends a GenericPacket and listens to the future for specific responses
     *
     * @param future future to monitor
     * @param packet the modern packet
     * @param subSystem subsystem id
     * @param <Request> request packet type
     * @param <Response> response packet type
     * @return future
     */
    private <Request extends GenericPacket, Response extends GenericPacket> GenericFuture<Request, Response, Integer> sendGenericPacket(
            final GenericFuture<Request, Response, Integer> future, Request packet, int subSystem) {

        // The future is registered before sending, so handleGeneric can find it by match id even
        // if the reply is processed before this method returns.
        genericMatcher.watch(packet.getMatchId(), future);

        final RequestFuture requestFuture = sendGeneric(subSystem, packet);

        // Only failures are handled in this listener. When the send succeeds, the generic future
        // stays pending until handleGeneric matches a subsystem reply to it.
        requestFuture.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture clientFuture) {
                if (requestFuture.isFailed()) {
                    // A failed send fails the generic future with the request's error code and
                    // then removes it from the matcher.
                    future.fail(requestFuture.getResponse().getErrorCode());
                    removeFuture();
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                future.fail(throwable);
                removeFuture();
            }

            private void removeFuture() {
                // Removes the entry by the match id of the future's own request, which is the
                // packet registered above.
                genericMatcher.remove(((GenericPacket) future.getRequest()).getMatchId());
            }
        });

        return future;
    }

    /**
     * Sends a MakeFriends packet to the MXit server
     *
     * @param packet MakeFriends packet object
     * @param <T> type of MakeFriends packet
     * @param <E> response object
     * @return future
     */
    private <T extends MakeFriendsPacket, E extends MakeFriendsResponsePacket> GenericFuture<T, E, Integer> sendMakeFriendsPacket(
            T packet) {
        // Subsystem 200040 replies are decoded as MakeFriendsResponsePacket. handleGeneric logs
        // status 99 and 98 and matches every status to the waiting future.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 200040);
    }

    /**
     * Sends a Timeline packet to the MXit server
     *
     * @param packet Timeline packet object
     * @param <T> type of Timeline packet
     * @param <E> response object
     * @return future
     */
    private <T extends TimelinePacket, E extends TimelineResponsePacket> GenericFuture<T, E, Integer> sendTimelinePacket(
            T packet) {
        // Subsystem 200031 replies are matched first and only then stored, unlike the address book
        // and search replies.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 200031);
    }

    private <T extends GroupChat, E extends GroupChatResponse> GenericFuture<T, E, Integer> sendGroupChat(
            T packet) {
        // Group chat packets use subsystem 300022. handleGeneric passes their replies to a new
        // GroupChatManager.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 300022);
    }

    private <T extends HttpGatewayRequest, E extends HttpGatewayResponse> GenericFuture<T, E, Integer> sendHttpGateWayRequest(
            T packet) {
        // Every gateway request gets a User-Agent header of device brand and model joined by a
        // slash, such as "Brand/Model", before it is encoded.
        packet.genericRequest.addHeader(new HttpHeader("User-Agent", PhoneUtils.getDeviceBrand()
                + "/" + PhoneUtils.getDeviceModel()));
        final GenericItem item = new GenericItem();
        item.setContactAddress("");
        item.setFlags(0);
        item.setSubSystem(200035);
        item.setDataPacketType((short) 1);
        item.setData(packet.encodeBinary());
        // Subsystem 200035 replies are decoded as HttpGatewayResponse and only matched to the
        // waiting future; they have no other local effect.
        return sendGenericPacket(new GenericFuture<T, E, Integer>(packet), packet, 200035);
    }

    /**
     * Variant that registers a future supplied by the caller, so one future can serve both the
     * group send and a listener added by the caller, as transferGroupMediaMessage does. Unlike
     * sendGenericPacket, a failed send fails the future with the fixed code 1001 rather than with
     * the request's error code.
     */
    private <T extends GroupChat, E extends GroupChatResponse> GenericFuture<T, E, Integer> sendGroupChat(
            final GenericFuture<T, E, Integer> future, T packet) {

        genericMatcher.watch(packet.getMatchId(), future);

        final RequestFuture requestFuture = sendGeneric(300022, packet);

        requestFuture.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture f) {
                if (requestFuture.isFailed()) {
                    future.fail(1001);
                    removeFuture();
                }
            }

            @Override
            public void exceptionCaught(ClientFuture f, Throwable error) {
                future.fail(error);
                removeFuture();
            }

            private void removeFuture() {
                genericMatcher.remove(((GroupChat) future.getRequest()).getMatchId());
            }
        });

        return future;
    }

    /**
     * Applies pending subscription requests in one batch. Each sender's profile gets the invite
     * text, nickname and contact type. Its contact row gets sub_type 65 and is set not deleted and
     * not hidden. A one-off incoming invite message is also added.
     */
    private void handleGetSubscriptionsResponse(MXitGetSubscriptionResponse response)
            throws Exception {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // After a complete roster, every existing sub_type 65 contact is first marked deleted.
        // Senders absent from this reply therefore stay deleted, while those present are undeleted
        // by their own update below.
        if (isFullRoster) {
            // Delete all APP services
            Uri uri = UserContract.Contacts.uriByAccount(account.getAccountId());

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(uri)
                    .withSelection("sub_type=65", null)
                    .withValue("deleted", true);
            batch.add(builder.build());

            isFullRoster = false;
        }

        for (MXitGetSubscriptionResponse.Subscription sub : response.getMsSubscriptions()) {
            final String address = sub.getMsisdn();
            Uri uri = UserContract.Profiles.buildProfileUri(address);

            final String inviteStatus;
            // An empty message from the server falls back to the localized invite_status string,
            // which is used both for the profile and for the inserted message.
            if (TextUtils.isEmpty(sub.getMsg())) {
                inviteStatus = context.getResources().getString(R.string.invite_status);
            } else {
                inviteStatus = sub.getMsg();
            }

            // Update profile
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
                    .withValue("invite_status", inviteStatus)
                    .withValue("default_display_name", sub.getNickName())
                    .withValue("contact_type", sub.getType());
            batch.add(builder.build());

            // Update contact
            uri = UserContract.Contacts.uriByAddress(address, account.getAccountId());
            batch.add(ContentProviderOperation.newUpdate(uri)
                    .withValue("name", sub.getNickName())
                    .withValue("sub_type", Byte.valueOf((byte) 65))
                    .withValue("deleted", false)
                    .withValue("hidden", false).build());

            // Add pending sub if not already added
            final int msgAdded = ContentResolverUtil.simpleQueryForInt(context.getContentResolver(),
                    uri, "invite_msg_added", 0);

            if (msgAdded == 0) {

                // Add invite message
                final Uri messagesUri = UserContract.Messages.buildMessagesForContactUri(address,
                        account.getAccountId());
                // The message appears as received from the sender: sender as tx, our profile as
                // rx, unsent and unviewed, with a fresh delivery id and state 7. It is stored with
                // the same text the profile gets.
                batch.add(ContentProviderOperation.newInsert(messagesUri)
                        .withValue("timestamp", System.currentTimeMillis())
                        .withValue("delivery_id", generateDeliveryId(account))
                        .withValue("flags", 0)
                        .withValue("state", 7)
                        .withValue("subsystem", 10000)
                        .withValue("packet_type", 3)
                        .withValue("file_category", 0)
                        .withValue("payload", inviteStatus)
                        .withValue("tx_profile_id", address)
                        .withValue("rx_profile_id", account.getProfileId())
                        .withValue("is_sent", false)
                        .withValue("is_viewed", false).build());

                // Mark as added
                batch.add(ContentProviderOperation.newUpdate(uri)
                        .withValue("invite_msg_added", 1).build());
            }
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }
    }

    /**
     * Add a subscription.
     *
     * @param address the MSISDN, MxitID or contact id.
     * @param alias the alias, if applicable
     * @param type the MXit contact type
     */
    @Override
    public RequestFuture addSubscription(String address, String alias, int type,
            String inviteMessage, boolean inviteAPP) {

        // The subscribe request carries an empty string between the current id and the address. No
        // local row changes here; contacts appear when later roster or subscription replies are
        // applied.
        final MXitSubscribeRequest request = new MXitSubscribeRequest(PROTO_VER,
                account.getMxitId(), "", address, alias, type, inviteMessage, inviteAPP);
        final RequestFuture retval;

        retval = connection.sendRequest(request);

        return retval;
    }

    /**
     * Allow a subscription request.
     *
     * @param address the MSISDN, MxitID or contact id.
     * @param alias the alias, if applicable
     */
    @Override
    public RequestFuture allowSubscription(String address, String alias) {
        // Sends the acceptance with an empty string between the address and the alias. The local
        // contact is updated by later roster replies, not here.
        MXitRequest request = new MXitAllowSubRequest(PROTO_VER, account.getMxitId(), address, "",
                alias);
        return connection.sendRequest(request);
    }

    /**
     * Edit a contact. Moves the contact into group <i>group</i> and gives it an alias of
     * <i>alias</i>
     *
     * @param address the address of the contact to edit
     * @param group the contact group.
     * @param alias the contact alias.
     */
    @Override
    public RequestFuture editContact(String address, String group, String alias) {
        // Moves the contact to a group and sets its alias on the server. The stored contact_group
        // and name change only when a roster reply arrives.
        final MXitRequest request = new MXitUpdateCtcInfoRequest(PROTO_VER, account.getMxitId(),
                group, address, alias);
        return connection.sendRequest(request);
    }

    /**
     * Deny a subscription request.
     *
     * @param address the MSISDN, MxitID or contact id.
     */
    @Override
    public RequestFuture denySubscription(final String address, String reason) {
        final RequestFuture retVal;
        MXitRequest request = new MXitDenySubscriptionRequest(PROTO_VER, account.getMxitId(),
                address, reason);
        retVal = connection.sendRequest(request);
        // The contact is marked deleted only after the server reports success. A failed request or
        // an exception leaves the contact as it was.
        retVal.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture clientFuture) {
                if (retVal.isSucceeded()) {
                    final ContentValues values = new ContentValues();
                    values.put("deleted", true);

                    context.getContentResolver().update(
                            UserContract.Contacts.uriByAddress(address, account.getAccountId()),
                            values, null, null);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                //nothing to do
            }
        });
        return retVal;
    }

    /**
     * Block subscription request
     *
     * @param address the MSISDN, MxitID or contact id.
     */
    @Override
    public RequestFuture blockSubscription(String address) {
        // The local soft delete happens in handleBlockSubscription, when command 33 returns error
        // code 0.
        MXitRequest request = new MXitBlockSubscriptionRequest(PROTO_VER, account.getMxitId(),
                address);
        return connection.sendRequest(request);
    }

    /**
     * Called from login when the server returns an address different from the stored user id. The
     * in-memory user id is set first, then the account rows are reconciled with any local profile
     * that already has that address. There are three cases: the profile already belongs to some
     * account row, the profile exists only as a contact, or no profile has the address.
     */
    private void updateAccountAddress(final String address) {
        account.setUserId(address);
        final long profileId = ContentResolverUtil.simpleQueryForLong(
                context.getContentResolver(), UserContract.Profiles.CONTENT_URI,
                "_id", "address=?", new String[] {
                    address
                }, 0);

        // A profile id of 0, the query default, means no profile row has this address.
        if (profileId > 0) {
            try {
                final long oldAccountId = ContentResolverUtil.simpleQueryForLong(
                        context.getContentResolver(), UserContract.Accounts.CONTENT_URI,
                        UserContract.Accounts.qualify("_id"),
                        "profile_id=?", new String[] {
                            String.valueOf(profileId)
                        },
                        0);

                final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                // Captured before the account id may be switched below, so the delete still
                // targets the row made for the previous address.
                final long newAccountId = account.getAccountId();
                final ContentProviderOperation.Builder builder;

                // The profile already has an account row. This session's credentials and sync
                // state are copied onto that row, the row is made current, and the row created for
                // the previous address is deleted, all in one batch. account.setAccountId runs
                // before the current-account operation is built, so that operation stores the old
                // row's id.
                if (oldAccountId > 0) {
                    // This profile already exists for an account, use this account instead

                    builder = ContentProviderOperation
                            .newUpdate(UserContract.Accounts.CONTENT_URI)
                            .withValue("mxit_id", account.getMxitId())
                            .withValue("password", account.getPassword())
                            .withValue("distribution_code",
                                    account.getDistributionCode())
                            .withValue("client_key", account.getClientKey())
                            .withValue("socket_connections",
                                    account.getSocketConnections())
                            .withValue("last_roster_update",
                                    account.getLastRosterUpdate())
                            .withValue("last_profile_update",
                                    account.getLastProfileUpdate())
                            .withValue("is_generated", account.isGenerated())
                            .withValue("OTP", account.getOTP())
                            .withValue("offline_err_state", account.getOfflineErrState())
                            .withValue("offline_err_message", account.getOfflineErrMessage())
                            .withValue("res_url", account.getResUrl())
                            .withValue("dotbot_url", account.getDotbotUrl())
                            .withValue("is_password_generated", account.isPasswordGenerated())
                            .withSelection("_id=?", new String[] {
                                String.valueOf(oldAccountId)
                            });
                    batch.add(builder.build());

                    account.setAccountId(oldAccountId);

                    // Set current account id
                    batch.add(ContentProviderOperation
                            .newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                            .withValue("account_id", account.getAccountId())
                            .build());

                    // Delete new account created for previous address
                    batch.add(ContentProviderOperation.newDelete(UserContract.Accounts.CONTENT_URI)
                            .withSelection("_id=?", new String[] {
                                String.valueOf(newAccountId)
                            })
                            .build());
                } else {
                    // This profile does not exist for any account, but is already known as another
                    // contact

                    // Set profile in account
                    account.setProfileId(profileId);

                    // The address belongs to a known contact profile but to no account. The
                    // current account row is pointed at that profile, and the in-memory account
                    // already holds the profile id.
                    builder = ContentProviderOperation
                            .newUpdate(UserContract.Accounts.CONTENT_URI)
                            .withValue("profile_id", profileId)
                            .withSelection("_id=?", new String[] {
                                String.valueOf(newAccountId)
                            });
                    batch.add(builder.build());
                }

                if (batch.size() > 0) {
                    context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
                }

            } catch (Exception e) {
                // Failures are only logged. By this point the in-memory account may already hold
                // the new user id, account id or profile id, even though the batch did not apply.
                LogUtils.e(e);
            }

        } else {
            // No profile has the address, so our own profile row is renamed to it.
            final ContentValues values = new ContentValues();
            values.put("address", address);

            context.getContentResolver().update(UserContract.Profiles.CONTENT_URI, values,
                    "_id=?", new String[] {
                        String.valueOf(account.getProfileId())
                    });
        }
    }

    /**
     * Completes a successful login. It reconciles a changed address, stores the server's roster
     * and profile timestamps, and marks us online. On the session's first login it also fetches
     * configuration, a changed profile and push tokens, and starts the address book upload. The
     * comparisons with the stored timestamps must run before the account's copies are overwritten
     * near the end; moving those setters earlier would make both checks always equal. A non-zero
     * error code does nothing.
     */
    private void handleLoginResponse(MXitLoginResponse response) {
        // Save transport stats
        StatsManager.saveStatsToPreferences();
        // Any login reply clears the flag, so the next subscriptions reply does not clear pending
        // contacts unless a complete roster has arrived first.
        isFullRoster = false;

        final int errorCode = response.getErrorCode();
        if (errorCode == 0) {
            final String address = response.getRMXitId();

            // updateAccountAddress also sets the in-memory user id, so every later step in this
            // method, including the timeline request, uses the returned address.
            if (!address.equals(account.getUserId())) {
                updateAccountAddress(address);
                // Unmute subscribed groups
                sendGroupChat(new MuteAllGroupsNotifications(address, false));
            }

            account.setServerAddress(response.getRServerIP());
            // The provider is written only when either timestamp differs from the account's copy.
            // The in-memory copies stay old until the end of this method, because the checks below
            // still need them.
            if ((account.getLastRosterUpdate() != response.getRLastRosterModified())
                    || account
                    .getLastProfileUpdate() != response.getRLastProfileModified()) {
                final Uri uri = UserContract.Accounts.buildAccountUri(account.getAccountId());

                final ContentValues values = new ContentValues();
                values.put("last_roster_update", response.getRLastRosterModified());
                values.put("last_profile_update", response.getRLastProfileModified());

                context.getContentResolver().update(uri, values, null, null);
            }

            updateOwnPresence(1);

            // Runs only when the connection reports the first login of this session, so later
            // logins in the same session skip configuration, profile, token and address book work.
            if (connection.isFirstLoginForSession()) {
                getConfiguration();

                if (account.getLastProfileUpdate() != response.getRLastProfileModified()) {
                    getProfile(address);
                }

                getNotificationTokensForUser();

                // Upload address book only on the first login of the session
                uploadAddressbook(false);
            }

            // The newest stored timeline event id, or an empty string when the table is empty, is
            // sent as the reference point of the timeline request that every login makes.
            String eventid = ContentResolverUtil.simpleQueryForString(
                    context.getContentResolver(), UserContract.Timeline.CONTENT_URI,
                    "event_id", null, null,
                    "timestamp DESC", "");

            // Update timeline on each login
            requestTimeline(account.getUserId(), 100,
                    eventid, 0, true);

            if (account.getLastRosterUpdate() == response.getRLastRosterModified()) {
                // Only sync group chats if the roster is up to date
                haveSyncedGroupChat = true;
                final GroupChatManager groupChatManager = new GroupChatManager(context, this);
                groupChatManager.syncHistory();
            }

            account.setLastRosterUpdate(response.getRLastRosterModified());
            account.setLastProfileUpdate(response.getRLastProfileModified());

            // VoIP
            if (Preferences.isVoipEnabled(context)) {
                // The application context is cast to SipManager, so the application object has to
                // implement it whenever VoIP is enabled.
                final SipManager pm = (SipManager) context.getApplicationContext();

                // Don't get account if we are about to do login sequence
                if (pm.isReregisterExpiredEndpointOnIncomingCall() == false) {
                    prepareVoipAccount();
                }
            }

            // login_ok is broadcast last, so its address and account id reflect any change made by
            // updateAccountAddress.
            sendLoginOkEvent();
        }

    }

    private void prepareVoipAccount() {
        // Initialises the shared VoipAccountManager with this context and transport before asking
        // it to retrieve the account.
        VoipAccountManager.getInstance().init(context, this);
        VoipAccountManager.getInstance().retrieveAccount();
    }

    private void sendLoginOkEvent() {
        // The event carries the user id under "address" and the current account id, which may have
        // been switched during login.
        final Bundle data = new Bundle();
        data.putString("address", account.getUserId());
        data.putLong("account_id", account.getAccountId());

        Event.send(context, "com.fenvevan.login_ok", data);
    }

    /**
     * Set true once login or register has dealt with group chat history. handleGetContactsResponse
     * syncs history only while it is false, and no code in this class sets it back to false.
     */
    private boolean haveSyncedGroupChat;

    /**
     * Reads the phone contacts on the ThreadPool and uploads them only if their hash differs from
     * the one saved for this user, or when always is true. The returned future is created at once
     * around an empty request, so callers get it immediately. It is then given the real request
     * and, when the inner upload ends, its response or its failure. An unchanged address book
     * completes it with a new, empty UploadAddressbookResponse.
     */
    @Override
    public GenericFuture uploadAddressbook(final boolean always) {
        final GenericFuture future = new GenericFuture(
                new UploadAddressbookRequest(new AddressbookContact[0], account.getUserId(),
                        account.getCountryCode(), true));

        ThreadPool.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                final AddressbookContact[] addressbookContacts = PhoneUtils
                        .getContacts(context.getContentResolver());
                final String key = getKey(addressbookContacts);
                final String prefUploadedAddressbook = "pref_uploaded_address_book";

                // The hash is kept per user, in preferences named by the user id, under
                // pref_uploaded_address_book.
                final SharedPreferences preferences = context.getSharedPreferences(
                        account.getUserId(), Context.MODE_PRIVATE);
                final String prevKey = preferences.getString(prefUploadedAddressbook, "");

                if (always || !key.equals(prevKey)) {
                    // The local phone book table is rewritten and the new hash committed before
                    // the upload request is even sent.
                    persistAddressBook(addressbookContacts);

                    preferences.edit().putString(prefUploadedAddressbook, key).commit();

                    final GenericFuture uploadFuture = uploadAddressbook(addressbookContacts);
                    future.setValue(uploadFuture.getRequest());

                    uploadFuture.addListener(new ClientFutureListener() {
                        @Override
                        public void operationComplete(ClientFuture f) {
                            future.setValue(uploadFuture.getResponse());
                        }

                        @Override
                        public void exceptionCaught(ClientFuture f, Throwable error) {
                            future.fail(error);
                        }
                    });
                } else {
                    future.setValue(new UploadAddressbookResponse());
                }
            }
        });

        return future;
    }

    /**
     * Replaces the local phone book in one batch, in three steps. Every row is marked deleted.
     * Each current entry is updated by device lookup key and value, with deleted set to false.
     * Rows still marked deleted are then removed. Example: a number that changed on the phone no
     * longer matches its old row's selection, so that row stays marked and is removed in the last
     * step. Errors are only logged.
     */
    private void persistAddressBook(AddressbookContact[] addressbookContacts) {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        try {
            ContentProviderOperation.Builder builder;
            final Uri uri = UserContract.PhoneBook.CONTENT_URI;

            // Mark the previous uploaded address book for deletion
            builder = ContentProviderOperation.newUpdate(uri);
            builder.withValue("deleted", true);
            batch.add(builder.build());

            // Iterate through each local contact
            for (AddressbookContact contact : addressbookContacts) {
                for (AddressbookEntry entry : contact.getAddressbookEntries()) {
                    builder = ContentProviderOperation.newUpdate(UserContract.PhoneBook.CONTENT_URI);
                    // The display name joins first and last name with a space, so "Ann" and "Lee"
                    // are stored as "Ann Lee".
                    builder.withValue("display_name",
                            contact.getFirstname() + " " + contact.getLastname());
                    builder.withValue("lookup", contact.getDeviceContactId());
                    builder.withValue("value_type", entry.getEntryType());
                    builder.withValue("value", entry.getValue());
                    builder.withValue("deleted", false);
                    builder.withSelection("lookup=? AND value=?", new String[] {
                                contact.getDeviceContactId(), entry.getValue()
                            });

                    batch.add(builder.build());
                }
            }

            // Remove all previous existing book entries
            builder = ContentProviderOperation.newDelete(uri);
            builder.withSelection("deleted=?",
                    new String[] {
                        "1"
                    });

            batch.add(builder.build());

            if (batch.size() > 0) {
                context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
            }

        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    /**
     * One address book match: the matched user id, its stored sub_type (83 when no contact row
     * exists) and the first and last name joined with a space.
     */
    static class MatchedContact {
        String address;
        int subType;
        String name;

        MatchedContact(String address, int subType, String name) {
            this.address = address;
            this.subType = subType;
            this.name = name;
        }

    }

    /**
     * Fingerprints the contacts by encoding each one to JSON, in array order, and hashing the
     * joined array string. The same contacts in a different order therefore give a different key
     * and trigger a new upload. If any encode throws, an empty string is hashed instead.
     */
    private String getKey(AddressbookContact[] addressbookContacts) {
        String addressBook = "";
        try {
            final JSONArray jsonarray = new JSONArray();

            for (int i = 0; i < addressbookContacts.length; i++) {
                final JSONObject jsonobj = addressbookContacts[i].encode();
                jsonarray.put(jsonobj);
            }

            addressBook = jsonarray.toString();
        } catch (Exception e) {
            // Ignore
        }

        return StringUtils.getHash(addressBook);

    }

    /**
     * Request the matches for the uploaded address book
     */
    private void getAddressBookMatches() {
        // Sent without a future or matcher entry. The reply is picked up only in handleGeneric, as
        // search packet type 2, and is handled only when its response code is 0.
        final AddressbookMatchesRequest packet = new AddressbookMatchesRequest(account.getUserId());
        sendGeneric(200034, packet);
    }

    /**
     * Completes registration. It stores the returned address on our profile row and the returned
     * MSISDN as mxit_id, then runs a login-like sequence. Unlike login, push tokens are fetched
     * after every successful register reply, not only on the first of the session. Group chat
     * history is only flagged as synced, without calling syncHistory. A failure broadcasts
     * registration_fail carrying the server's error message.
     */
    private void handleRegisterResponse(MXitRegisterResponse response) {
        // Save transport stats
        StatsManager.saveStatsToPreferences();

        isFullRoster = false;

        final int errorCode = response.getErrorCode();
        if (errorCode == 0) {

            // Set the user address
            final String address = response.getRMXitId();
            final ContentValues values = new ContentValues();
            values.put("address", address);
            context.getContentResolver().update(UserContract.Profiles.CONTENT_URI, values,
                    "_id=?", new String[] {
                        String.valueOf(account.getProfileId())
                    });

            // The in-memory user id is set after the profile row, so updateOwnPresence and
            // getProfile below act on the new address.
            account.setUserId(address);

            final Uri uri = UserContract.Accounts.buildAccountUri(account.getAccountId());

            final ContentValues accValues = new ContentValues();
            accValues.put("mxit_id", response.getRMsisdn());
            accValues.put("last_roster_update", response.getRLastRosterModified());
            accValues.put("last_profile_update", response.getRLastProfileModified());

            context.getContentResolver().update(uri, accValues, null, null);

            // mxit_id is set in memory as well, because sendOTPinfo and every later request read
            // it from the account.
            account.setMxitId(response.getRMsisdn());
            updateOwnPresence(1);
            sendOTPinfo();

            if (connection.isFirstLoginForSession()) {
                getConfiguration();
                // Compared before the in-memory timestamps are overwritten below, so a changed
                // profile still triggers getProfile.
                if (account.getLastProfileUpdate() != response.getRLastProfileModified()) {
                    getProfile(address);
                }

                haveSyncedGroupChat = true;
                uploadAddressbook(false);
            }

            getNotificationTokensForUser();
            account.setLastRosterUpdate(response.getRLastRosterModified());
            account.setLastProfileUpdate(response.getRLastProfileModified());

            if (Preferences.isVoipEnabled(context)) {
                prepareVoipAccount();
            }

            Event.send(context, "com.fenvevan.registration_ok");
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("error_msg", response.getErrorMsg());
            Event.send(context, "com.fenvevan.registration_fail", bundle);
        }
    }

    private void sendOTPinfo() {
        // Sends the id, mobile number, OTP, password and names held by the account as one profile
        // update through updateProfile, whose reply is handled as command 58.
        final MXitSetExtProfileRequest request = new UpdateProfileBuilder()
                .setMxitId(account.getMxitId())
                .setMobileNumber(account.getMobileNumber())
                .setOTP(account.getOTP())
                .setPassword(account.getPassword())
                .setFirstName(account.getFirstName())
                .setLastName(account.getLastName())
                .build();
        updateProfile(request);

    }
    /**
     * Our own profile row is keyed by the current user id, so these helpers act on the new address
     * only after login or register has set it.
     */
    private void updateOwnMood(int mood) {
        UserContract.Profiles.update(context, account.getUserId(), "mood", mood);
    }

    private void updateOwnPresence(int presence) {
        UserContract.Profiles.update(context, account.getUserId(), "presence", presence);
    }

    private void updateOwnStatus(String status) {
        UserContract.Profiles.update(context, account.getUserId(), "status", status);
    }

    /**
     * Retransmit messages that failed to be transmitted the last session
     */
    @Override
    public void retransmitMessages() {

        // Makes two passes over this account's messages, each ordered by address and then by
        // message id, so each contact's messages go out in their original order. The first pass
        // resends our messages still at state 1 or 6, choosing the path by subsystem. The second
        // pass re-raises receipts that are still pending for incoming messages. Any exception is
        // logged and ends both passes; rows already handled have been sent.
        try {
            final Uri uri = UserContract.Accounts.buildMessagesUri(account.getAccountId());

            Cursor cursor = context.getContentResolver().query(uri, new String[] {
                    "messages._id AS _id",
                    "address",
                    UserContract.Messages.qualify("flags"),
                    "delivery_id",
                    "subsystem", "packet_type", "payload",
                    "contact_type" }, "is_sent=? AND state IN (?,?)",
                    new String[] {
                            "1", String.valueOf(1),
                            String.valueOf(6)
                    }, "address," + UserContract.Messages.qualify("_id"));

            try {
                if (cursor.moveToFirst()) {
                    do {
                        final long id = cursor.getLong(0);
                        final String address = cursor.getString(1);
                        final long flags = cursor.getLong(2);
                        final String deliveryId = cursor.getString(3);
                        final int subSystem = cursor.getInt(4);
                        final int packetType = cursor.getInt(5);
                        final String payload = cursor.getString(6);
                        final int contactType = cursor.getInt(7);
                        final Uri insertedMsgUri = UserContract.Messages.buildIdUri(id);

                        // The subsystem picks the resend path: 10000 goes through doSendMessage,
                        // 10001 through a file upload, 410000 through transferChatCard, and 300022
                        // through the group paths. Any other subsystem is skipped.
                        switch (subSystem) {

                            case 10000:
                                // The stored packet type is mapped back to a message type, so
                                // packet 2 is resent as type 7 and any other as type 1. The
                                // original delivery id is kept.
                                doSendMessage(address, payload,
                                        packetTypeToMessageType(packetType), flags, deliveryId, null);
                                break;

                            case 10001:
                                final FilePayload filePayload = FilePayload.create(payload);
                                // A fresh UploadFileFuture is used. Its only listener is the one
                                // transferMediaMessage adds, so the outcome is seen through the
                                // message row alone.
                                transferMediaMessage(new UploadFileFuture(), address,
                                                insertedMsgUri, deliveryId, filePayload);
                                break;

                            case 410000:
                                final ChatCardPayload card = ChatCardPayload.create(payload);
                                transferChatCard(insertedMsgUri, address, contactType, flags,
                                        deliveryId, card);
                                break;

                            case 300022:
                                switch (packetType) {
                                    // Packet type 19 is what sendGroupTextMessage stores and 24
                                    // what sendGroupMediaMessage uploads with. Other packet types
                                    // under 300022 are skipped.
                                    case 19:
                                        transferGroupTextMessage(insertedMsgUri, address, payload,
                                                null);
                                        break;
                                    case 24:
                                        final FilePayload fPayload = FilePayload.create(payload);
                                        // An empty file id means the upload never finished, so the
                                        // file is uploaded again before the group message is sent.
                                        // With a file id, only the group message is resent.
                                        if(TextUtils.isEmpty(fPayload.getFileId())) {
                                            retransmitGroupFile(insertedMsgUri, address, deliveryId, fPayload);
                                        } else {
                                            transferGroupMediaMessage(
                                                    new GenericFuture<SendMediaMessage, SendMediaMessageResponse, Object>(
                                                            new SendMediaMessage(account.getUserId(),
                                                                    address)), insertedMsgUri,
                                                    fPayload);
                                        }
                                        break;
                                }
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            cursor = context.getContentResolver().query(uri, new String[] {
                    "messages._id AS _id",
                    "address", "delivery_id",
                    "message_event_state" }, "is_sent=? AND message_event_state IN (?,?)",
                    new String[] {
                            "0", MessageEventState.DELIVERY_SENDING.toString(),
                            MessageEventState.READ_SENDING.toString()
                    }, "address," + UserContract.Messages.qualify("_id"));

            try {
                if (cursor.moveToFirst()) {
                    do {
                        final String address = cursor.getString(1);
                        final String deliveryId = cursor.getString(2);
                        final MessageEventState eventState = MessageEventState.fromInteger(cursor
                                .getInt(3));
                        long event = -1;

                        // DELIVERY_SENDING resends event 2, the same code
                        // handleGetMessagesResponse raises on arrival, and READ_SENDING resends
                        // event 4. Any other state leaves event at -1, so nothing is sent.
                        switch (eventState) {
                            case DELIVERY_SENDING:
                                LogUtils.d("Retransmitting EVENT_MSG_DELIVERED");
                                event = 2L;
                                break;
                            case READ_SENDING:
                                LogUtils.d("Retransmitting EVENT_MSG_DISPLAYED");
                                event = 4L;
                                break;
                            default:
                                break;
                        }

                        if (event != -1) {
                            LogUtils.d("Sending event: " + event);
                            raiseMsgEvent(address, deliveryId, event);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            LogUtils.e("Failed to resend messages", e);
        }

    }

    /**
     * Re-uploads a group file whose upload never finished, then sends the group media message only
     * if the upload succeeds. On failure, transferMediaMessage's listener has already marked the
     * row with state 8, so this listener does nothing more.
     */
    private void retransmitGroupFile(final Uri insertedMsgUri, final String address,
                                     final String deliveryId, final FilePayload filePayload) {
        final UploadFileFuture uploadFuture = new UploadFileFuture();
        transferMediaMessage(uploadFuture, address, insertedMsgUri, deliveryId, filePayload);
        uploadFuture.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture clientFuture) {
                if(uploadFuture.isSucceeded()) {
                    transferGroupMediaMessage(new GenericFuture<SendMediaMessage, SendMediaMessageResponse, Object>(
                            new SendMediaMessage(account.getUserId(), address)), insertedMsgUri, filePayload);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {

            }
        });
    }

    /**
     * Applies a roster reply. A complete roster first marks every contact except sub_types 65 and
     * 83 deleted; each listed item is then updated and undeleted. Contacts missing from the roster
     * therefore end up deleted, while pending subscriptions (65) and address book matches (83) are
     * kept.
     */
    private void handleGetContactsResponse(MXitGetContactsResponse resp) throws Exception {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // All contacts other than sub types 65 and 83
        if (resp.isCompleteRoster()) {
            Uri uri = UserContract.Contacts.uriByAccount(account.getAccountId());
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(uri)
                    .withSelection("sub_type NOT IN(65,83)", null)
                    .withValue("deleted", true);
            batch.add(builder.build());

            // Tells the next subscriptions reply to clear its sub_type 65 contacts as well before
            // re-adding them.
            isFullRoster = true;
        }

        for (RosterItem ri : resp.getRosterItems()) {
            final String address = ri.getMsisdn();
            Uri uri = UserContract.Profiles.buildProfileUri(address);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
                    .withValue("presence", ri.getPresence())
                    .withValue("mood", ri.getMood())
                    .withValue("contact_type", ri.getType())
                    .withValue("default_display_name", ri.getNickname());
            batch.add(builder.build());

            // hidden is derived from a single roster flag bit. Any flags value with bit
            // 0x40000000000 set stores the contact hidden, and clearing that bit on the server
            // unhides it at the next roster.
            batch.add(ContentProviderOperation
                    .newUpdate(UserContract.Contacts.uriByAddress(address, account.getAccountId()))
                    .withValue("contact_group", ri.getGroup())
                    .withValue("name", ri.getNickname())
                    .withValue("flags", ri.getFlags())
                    .withValue("sub_type", Byte.valueOf((byte) ri.getSubType()))
                    .withValue("deleted", false)
                    .withValue("hidden",
                            (ri.getFlags() & 0x40000000000L) != 0).build());
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }

        // Group history is synced here only if neither login nor register has already dealt with
        // it.
        if (!haveSyncedGroupChat) {
            final GroupChatManager groupChatManager = new GroupChatManager(context, this);
            groupChatManager.syncHistory();
        }
    }

    /**
     * Writes each presence item into the profile row named by its address. Avatar ids are stored
     * in lower case, and typing_state is reset to 32 on every update. Presence 0 also stamps
     * last_online with the device clock at the moment the item is applied.
     */
    private void handleGetPresenceResponse(MXitGetPresenceResponse resp) throws Exception {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for (PresenceItem pi : resp.getPresenceItems()) {

            Uri uri = UserContract.Profiles.CONTENT_URI.buildUpon()
                    .appendPath(pi.getRContactAddress()).build();

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri)
                    .withValue("presence", pi.getRPresence())
                    .withValue("mood", pi.getRMood())
                    .withValue("status", pi.getRStatusMsg())
                    .withValue("avatar_id", pi.getRAvatarId().toLowerCase())
                    .withValue("presence_flags", pi.getrFlags())
                    .withValue("typing_state", 32);

            if (pi.getRPresence() == 0) {
                builder.withValue("last_online", System.currentTimeMillis());
            }

            batch.add(builder.build());

        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }
    }

    /**
     * Maps message type 7 to packet type 2 and every other type to 1. packetTypeToMessageType
     * inverts this for those two values, so type 7 round-trips to 7 while type 1000 comes back as
     * 1.
     */
    private int messageTypeToPacketType(int type) {
        final int packetType;
        switch (type) {
            case 7:
                packetType = 2;
                break;
            default:
                packetType = 1;
                break;
        }
        return packetType;
    }

    /**
     * Inverse of messageTypeToPacketType for packet types 1 and 2; every other packet type maps to
     * message type 1.
     */
    private int packetTypeToMessageType(int packetType) {
        final int messageType;
        switch (packetType) {
            case 2:
                messageType = 7;
                break;
            default:
                messageType = 1;
                break;
        }
        return messageType;
    }

    /**
     * Reads the stored contact type of the profile with this address, or 0 when the profile has no
     * row.
     */
    public int getContactType(String address) {
        return ContentResolverUtil.simpleQueryForInt(context.getContentResolver(),
                UserContract.Profiles.buildProfileUri(address),
                "contact_type", 0);
    }

    private boolean isInContactsList(String address) {
        return -1 != ContentResolverUtil.simpleQueryForInt(context.getContentResolver(),
                UserContract.Contacts.uriByAddress(address, account.getAccountId()),
                "_id", -1);
    }

    /**
     * Stores one incoming message and then broadcasts a notification. A delivery receipt is raised
     * first whenever flag bit 2 is set, even if the message is dropped afterwards. Messages from
     * service contacts are dropped when pref_show_apps is off for this user. A message that is
     * kept ends up with a payload in one of three forms: decrypted text, a chat card built from
     * the metadata, or markup built by AppPayload.
     */
    private void handleGetMessagesResponse(MXitGetMsgResponse resp) {
        final long flags = resp.getRFlags();

        // Raise EVENT_MSG_DELIVERED
        if ((flags & 2L) != 0) {
            raiseMsgEvent(resp.getRJid(), resp.getRMsgId(), 2L);
        }

        // Drop farewell message
        if ((flags & 0x800L) != 0) {
            LogUtils.i("Dropping farewell message: " + resp.getRMsg());
        }
        // Drop APPS message
        else if (! context.getSharedPreferences(account.getUserId(), Context.MODE_PRIVATE).getBoolean("pref_show_apps", true) && ContactUtils.isService(getContactType(resp.getRJid()))) {
            LogUtils.i("Dropping apps message: " + resp.getRMsg());
        } else {
            // Save Message
            String payload = resp.getRMsg();
            String notificationMessage = payload;

            // Flag bits 0x80 or 0x20 mark the text as encrypted. The key is built from the
            // clear-text password and the client key. If decryption throws, the stored payload and
            // the notification keep the received text.
            final boolean isEncrypted = isMsgTransportEncrypted(flags);
            if (isEncrypted) {
                final String key = EncryptionUtils.createTransportKey(
                        account.getClearTextPassword(), account.getClientKey());
                try {
                    payload = Encryption.decrypt(key, EncryptionUtils.stripPrefix(payload));
                    notificationMessage = payload;
                } catch (Exception e) {
                    LogUtils.e("Message encryption failed", e);
                }
            }
            int payloadType = 10000;
            int payloadPacketType = messageTypeToPacketType(resp.getRType());
            byte parsedPayload[] = null;
            ChatCardPayload card = null;

            // Chat cards are parsed only for non-service contacts and message types other than 7.
            // A card replaces the payload with its encoding, the notification text with the card's
            // text, and the subsystem and packet type with its own values.
            if ((!ContactUtils.isService(getContactType(resp.getRJid()))) && resp.getRType() != 7) {
                card = (ChatCardPayload) PayloadFactory.create(resp.getRMetaData());
                if (card != null) {
                    payload = card.encode();
                    notificationMessage = card.getText();
                    payloadType = card.getSubSystem();
                    payloadPacketType = card.getPayloadPacketType();
                }
            } else {
                final AppPayload app = new AppPayload(this, resp.getRJid(), payload,
                        getContactType(resp.getRJid()), flags);

                final MarkupItems items = app.process();
                // Markup with no items ends here: nothing is stored and no notification is sent,
                // though the receipt above may already have been raised.
                if (!items.hasItems()) {
                    return;
                }

                parsedPayload = ParcelUtils.encode(items);

                payload = new MarkupBuilder(context).setMarkupItems(items).build().toString();

                if (payload != null) {
                    payload = payload.trim();
                }

                notificationMessage = payload;
            }
            // The server time is in seconds and is stored in milliseconds, so 1500 becomes
            // 1500000, while notifyMessageReceived gets the raw seconds. The update-first path is
            // taken only for chat cards, matching rows by delivery id; plain messages are always
            // inserted.
            upsertMessage(resp.getRJid(), 1000L * resp.getRDateTime(), resp.getRMsgId(), flags,
                    7, payloadType, payloadPacketType,
                    0, payload, parsedPayload, resp.getRJid(), account.getUserId(),
                    card != null);

            notifyMessageReceived(resp.getRJid(), resp.getRDateTime(), resp.getRType(),
                    notificationMessage, account.getUserId());
        }
    }

    @Override
    public AppState getAppState(String address, int serviceType) {
        // Delegates to appManager, which was created with this transport.
        return appManager.getAppState(address, serviceType);
    }

    void notifyMessageReceived(String address, long timestamp, int type, String message,
            String receiver) {
        // The broadcast carries the sender, the timestamp in whatever unit the caller passed, the
        // message type, the text and the receiving user.
        final Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putLong("timestamp", timestamp);
        bundle.putInt("type", type);
        bundle.putString("message", message);
        bundle.putString("receiver", receiver);

        Event.send(context, "com.fenvevan.notification", bundle);
    }

    private boolean putProfileAddressOrId(ContentValues values, String field, String address) {
        final boolean isMe = isMe(address);
        if (isMe) {
            values.put(field, account.getProfileId());
        } else {
            values.put(field, address);
        }

        return isMe;
    }

    /**
     * Inserts one message row through a single-operation batch and returns the row's URI. Our own
     * address on either side is replaced by our profile id. is_sent and is_viewed are true only
     * for messages we sent, and message_event_state starts at DELIVERY_SENDING. On any exception
     * it returns the contact's messages URI with id -1, which callers test with
     * ContentUris.parseId and treat as a duplicate.
     */
    private Uri insertMessage(String address, long dateTime, String deliveryId, long flags,
            int state, int subSystem, int packetType, int fileCategory,
            String payload, byte[] parsedPayload, String from, String to) {
        final Uri messagesUri = UserContract.Messages.buildMessagesForContactUri(address,
                account.getAccountId());

        final Uri insertedMsgUri;
        try {
            final boolean isSent = isMe(from);

            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder builder;

            // Save message
            builder = ContentProviderOperation.newInsert(messagesUri)
                    .withValue("timestamp", dateTime)
                    .withValue("delivery_id", deliveryId)
                    .withValue("flags", flags)
                    .withValue("state", state)
                    .withValue("subsystem", subSystem)
                    .withValue("packet_type", packetType)
                    .withValue("tx_profile_id", isSent ? account.getProfileId() : from)
                    .withValue("rx_profile_id", isMe(to) ? account.getProfileId() : to)
                    .withValue("is_sent", isSent)
                    .withValue("message_event_state",
                                MessageEventState.DELIVERY_SENDING.ordinal())
                    .withValue("is_viewed", isSent);

            // file_category is written only together with a payload. A null payload leaves both
            // columns to their defaults.
            if (payload != null) {
                builder.withValue("file_category",
                        fileCategory);
                builder.withValue("payload",
                        payload);
            }

            if (parsedPayload != null) {
                builder.withValue("parsed",
                        parsedPayload);
            }

            batch.add(builder.build());

            insertedMsgUri = context.getContentResolver()
                    .applyBatch("com.fenvevan.android.user", batch)[0].uri;
        } catch (Exception e) {
            return messagesUri.buildUpon().appendPath("-1").build();
        }

        return insertedMsgUri;
    }

    /**
     * With attemptUpdate, first rewrites the row with the same delivery id under this contact and
     * inserts only if the update matched nothing. Without it, it always inserts. Errors in either
     * step are logged, not thrown.
     */
    private void upsertMessage(String address, long dateTime, String deliveryId, long flags,
            int state, int subSystem, int packetType, int fileCategory, String payload,
            byte[] parsedPayload, String from, String to, boolean attemptUpdate) {
        final Uri uri = UserContract.Messages.buildMessagesForContactUri(address,
                account.getAccountId());
        int count = 0;
        try {
            if (attemptUpdate) {
                final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                ContentProviderOperation.Builder builder;

                // Update message

                builder = ContentProviderOperation.newUpdate(uri)
                        .withValue("state", state)
                        .withValue("timestamp", dateTime)
                        .withValue("delivery_id", deliveryId)
                        .withValue("flags", flags)
                        .withValue("state", state)
                        .withValue("subsystem", subSystem)
                        .withValue("packet_type", packetType);

                if (payload != null) {
                    builder.withValue("file_category",
                            fileCategory);
                    builder.withValue("payload",
                            payload);
                }

                if (parsedPayload != null) {
                    builder.withValue("parsed",
                            parsedPayload);
                }

                builder.withSelection("delivery_id=?", new String[] {
                    deliveryId
                });

                batch.add(builder.build());

                if (batch.size() > 0) {
                    count = context.getContentResolver().applyBatch("com.fenvevan.android.user", batch)[0].count;
                }
            }

            if (count == 0) {
                insertMessage(address, dateTime, deliveryId, flags, state, subSystem, packetType,
                        fileCategory,
                        payload, parsedPayload, from, to);
            }
        } catch (Exception e) {
            LogUtils.e("Error on Upsert of message", e);
        }
    }

    private void updateMessageFailed(final Uri uri) {
        // State 8 is the value this class writes for every failed send, upload or download.
        updateMessageStateAndPayload(uri, 8, null);
    }

    /**
     * Always writes the state. The payload and its file category are written only when a payload
     * is given. Example: a finished download writes state 7 together with a payload that now
     * carries the local file URI.
     */
    private void updateMessageStateAndPayload(final Uri uri, int state, final FilePayload payload) {
        final ContentValues values = new ContentValues();
        if (payload != null) {
            values.put("file_category", payload.getCategory());
            values.put("payload", payload.encode());
        }
        values.put("state", state);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Used after a group send succeeds, to replace the local delivery id and timestamp with the
     * server's event id and time. A null URI is ignored.
     */
    private void updateMessage(final Uri uri, String deliveryId, long dateTime, int state) {
        if (uri != null) {
            final ContentValues values = new ContentValues();
            values.put("delivery_id", deliveryId);
            values.put("timestamp", dateTime);
            values.put("state", state);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Sets the state of the message found by contact and delivery id; an empty delivery id does
     * nothing. For states 1 to 4 the update is skipped when the stored state is higher. Example:
     * if the delivery receipt set state 3 before the send acknowledgement asks for 2, the 2 is
     * ignored. Other states, such as 8, are written whatever the stored value.
     */
    private void updateMessageState(String address, String deliveryId, int state) {
        final Uri uri;
        int currentState = -1;
        if (!TextUtils.isEmpty(deliveryId)) {
            uri = UserContract.Messages.buildMessagesForContactUri(address,
                    account.getAccountId());
            currentState = ContentResolverUtil.simpleQueryForInt(context.getContentResolver(), uri,
                    "state",
                    "delivery_id=?", new String[] {
                        deliveryId
                    }, -1);
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Never move a message back to an earlier state
                    if (currentState > state) {
                        return;
                    }
                    break;
            }
            final ContentValues values = new ContentValues();
            values.put("state", state);
            context.getContentResolver().update(uri, values,
                    "delivery_id=?", new String[] {
                        deliveryId
                    });
        }
    }

    /**
     * Stores the raw event code, one of 16, 32, 64 or 128 from handleGetMsgEvent, as the contact's
     * typing_state.
     */
    private void updateTypingIndicatorState(String address, int eventState) {
        final ContentValues values = new ContentValues();
        values.put("typing_state", eventState);
        context.getContentResolver().update(UserContract.Profiles.buildProfileUri(address), values,
                null, null);
    }

    @Override
    public RequestFuture getConfiguration() {
        // Asks for the three named attributes only. handleGetConfigurationResponse applies them
        // when command 15 arrives.
        final MXitGetConfigurationRequest req = new MXitGetConfigurationRequest(PROTO_VER,
                account.getMxitId());
        req.addAttribute(GOOGLE_ANALYTICS_ITEM);
        req.addAttribute(SMS_INVITE_MESSAGE);
        req.addAttribute(VOIP_ENABLED);
        return connection.sendRequest(req);
    }

    /**
     * Values are compared with "true" exactly, so "TRUE", any other value, or a missing analytics
     * attribute leaves analytics off. analyticsSwitch runs even for an empty reply, which turns
     * analytics off. The SMS invite and VoIP preferences change only when their attribute is
     * present.
     */
    private void handleGetConfigurationResponse(MXitGetConfigurationResponse response) {
        final List<MXitGetConfigurationResponse.AttributeItem> list = response.getAttributes();
        boolean analyticsOn = false;

        for (MXitGetConfigurationResponse.AttributeItem item : list) {
            if (GOOGLE_ANALYTICS_ITEM.equals(item.getName())
                    && item.getValue().equals("true")) {
                analyticsOn = true;
            }

            if (SMS_INVITE_MESSAGE.equals(item.getName())) {
                Preferences.setSmsInviteMessage(context, item.getValue());
            }

            if (VOIP_ENABLED.equals(item.getName())) {
                Preferences.setVoipEnabled(context, item.getValue().equals("true"));
            }
        }

        analyticsSwitch(analyticsOn);
    }

    /**
     * An offer downloads by itself if its mime type starts with image/, if it is smaller than
     * AUTO_DOWNLOAD_SIZE_THRESHOLD bytes, or if flag bit 2 is set. Example: a 150000-byte PDF
     * qualifies by size, while a 3000000-byte video qualifies only with the flag.
     */
    private boolean shouldAutoDownloadOffer(OfferFileResponse chunk) {
         return chunk.getMimeType().startsWith("image/") ||
                 chunk.getSize() < AUTO_DOWNLOAD_SIZE_THRESHOLD ||
                 (chunk.getFlags() & 2) != 0;
    }

    /**
     * Turns a file offer into an incoming file message. The payload gets store type 2, and the
     * offer id serves as both its file id and the row's delivery id. Auto-downloaded offers are
     * stored with state 6 and the rest with state 0. An offer with a non-zero error code is
     * ignored.
     */
    private void handleOfferFileResponse(final OfferFileResponse chunk, final int errCode) {
        // No error, then offer
        if (errCode == 0) {

            if (TextUtils.isEmpty(chunk.getMimeType())) {
                chunk.setMimeType("application/octet-stream"); // force content
            }

            final FilePayload message = new FilePayload(chunk.getMimeType(), chunk.getSize());
            final String fileId = String.valueOf(chunk.getId());
            message.setFileId(fileId);
            message.setMediaFlags(chunk.getFlags());
            message.setFileSize(chunk.getSize());
            message.setDescription(chunk.getDescription());
            message.setFileName(chunk.getName());
            message.setStoreType(2);

            final boolean shouldAutoDownload = shouldAutoDownloadOffer(chunk);

            final Uri insertedMsgUri = insertMessage(chunk.getJid(), chunk.getTimestamp(), fileId,
                    chunk.getFlags(), shouldAutoDownload ? 6
                            : 0, 10001,
                    1, message.getCategory(), message.encode(), null,
                    chunk.getJid(), account.getUserId());

            // An insert that failed comes back with id -1. It is logged as a duplicate and gets
            // neither a notification nor a download.
            if (ContentUris.parseId(insertedMsgUri) == -1) {
                LogUtils.w("Dropping duplicate file offer: " + chunk);
            } else {
                final String notificationMessage = FileUtils.getFileNotificationMessage(context,
                        chunk.getMimeType());
                notifyMessageReceived(chunk.getJid(), chunk.getTimestamp(), 1,
                        notificationMessage, account.getUserId());

                if (shouldAutoDownload) {
                    // setQueued is false because the row was already inserted with state 6.
                    doDownloadMediaMessage(insertedMsgUri, message, false);
                }
            }
        }
    }

    @Override
    public DownloadFileFuture downloadMediaMessage(Uri msgUri, FilePayload payload) {
        // A download started by the user marks the row queued (state 6) with its payload if the
        // transfer is not yet ready.
        return doDownloadMediaMessage(msgUri, payload, true);
    }

    /**
     * Asks the transfer manager for a download future for the payload's file id. A future that is
     * already ready gets no listener, so this call does not update the row. When the download
     * succeeds, the file is media-scanned, its URI is stored in the payload, and the row is set to
     * state 7; store type 2 files are also acknowledged with receivedFile. On an exception the row
     * is marked failed, and receivedFile is sent whatever the store type.
     */
    DownloadFileFuture doDownloadMediaMessage(final Uri msgUri, final FilePayload payload,
            boolean setQueued) {
        final int storeType = getStoreType(payload);
        final DownloadFileFuture future = downloadFile(storeType, payload.getFileId(),null);

        // If not ready
        if (future.isReady() == false) {
            if (setQueued) {
                updateMessageStateAndPayload(msgUri, 6, payload);
            }

            // The store id is the numeric file id. A non-numeric id parses to 0.
            final long storeId = StringUtils.parseLong(payload.getFileId(), 0);
            // Start listening on future
            future.addListener(new TransferFileFuture.Listener() {

                @Override
                public void onProgress(ClientFuture clientFuture, int totalAmount, int amount) {
                }

                @Override
                public void operationComplete(ClientFuture clientFuture) {
                    if (future.isSucceeded()) {
                        new MediaScanner(context, future.getFileUri());
                        payload.setUri(future.getFileUri());
                        updateMessageStateAndPayload(msgUri, 7, payload);

                        if (storeType == 2) {
                            receivedFile(storeId, 0);
                        }
                    } else {
                        throw new RuntimeException("future failed");
                    }
                }

                @Override
                public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                    LogUtils.e("download failed", throwable);
                    updateMessageFailed(msgUri);

                    receivedFile(storeId, 0);
                }
            });
        }

        return future;
    }

    private void handleMultimediaResponse(MXitGetMMResponse response) {
        final int err = response.getErrorCode();
        final Chunk chunk = response.getChunk();
        // Only offers, chunk type 6, are acted on here. Other chunk types in this list are
        // resolved elsewhere, and any type outside it is counted as dropped.
        switch (chunk.getChunkType()) {
            case 6:
                handleOfferFileResponse((OfferFileResponse) chunk, err);
                break;
            case 1:
            case 7:
            case 9:
            case 10:
            case 14:
            case 19:
            case 20:
            case 21:
            case 22:
                // Handled by generic listeners
                break;
            default:
                // Unhandled packet
                StatsManager.incrementDroppedRxPackets();
                LogUtils.w("Unhandled multimedia packet: " + response);
                break;
        }
    }

    /**
     * Applies a receipt or typing event from a contact. Event 2 asks updateMessageState for state
     * 3 and event 4 for state 4, so a late delivery receipt cannot pull a read message back from 4
     * to 3. Typing events only touch the contact's profile row, not any message.
     */
    private void handleGetMsgEvent(MXitGetRaisedMsgEventResponse item) {

        final String address = item.getUserId();
        final String deliveryId = item.getId();
        int messageState = -1;

        switch ((int) item.getEvent()) {

            case 2:
                messageState = 3;
                updateMessageState(address, deliveryId, messageState);
                break;
            case 4:
                messageState = 4;
                updateMessageState(address, deliveryId, messageState);
                break;
            case 16:
            case 32:
            case 64:
            case 128:
                // Typing indicator events
                updateTypingIndicatorState(address, (int) item.getEvent());
                break;
            default:
                updateMessageState(address, deliveryId, messageState);
                break;
        }
    }

    /**
     * Check if the attributes we are about to sync is enough to store in DB. If the attribute
     * returned by the server is same as those listed below, then do not store anything in DB.
     *
     * The following attributes are ignored: lastmodified, lastseen, isreachable.
     *
     * @param attributes
     */
    private boolean hasSyncableProfileAttr(MXitGetExtProfileResponse.AttributeItem[] attributes) {
        // Counts attributes with status 0 whose name is not one of the three ignored names.
        int count = 0;
        final String[] profileAttrToIgnore = {
                "lastmodified",
                "lastseen",
                "isreachable"
        };

        // Example: lastmodified and lastseen, both with status 0, leave the count at 0 and give
        // false. Adding aboutme with status 0 makes the count 1 and the result true. An attribute
        // with a non-zero status never counts.
        iter: for (MXitGetExtProfileResponse.AttributeItem attr: attributes) {
            if (attr.getStatus() == 0) {
                for (int i = 0; i < profileAttrToIgnore.length; i++) {
                    if (profileAttrToIgnore[i].equals(attr.getName())) {
                        continue iter;
                    }
                }
                count++;
            }
        }
        return (count > 0);
    }


    /**
     * Writes fetched profile attributes, all users in one batch. On an error reply, every user
     * named in the request gets last_fetched and last_modified set to the current time, and
     * nothing else is written. On success, each user's accepted attributes are mapped to columns
     * through ATTR_TO_COL, and names without a mapping are skipped.
     */
    private void handleGetProfileResponse(final MXitGetExtProfileRequest request,
            MXitGetExtProfileResponse profiles) throws Exception {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        final long currentTime = System.currentTimeMillis();

        if (profiles.getErrorCode() != 0) {
            // The request failed, so set the last fetched time of every requested user to now
            LogUtils.w("Get profile failed: " + profiles);

            if (request != null) {
                for (MXitGetExtProfileRequest.UserItem ui : request.getUsers()) {
                    final Uri uri = UserContract.Profiles.buildProfileUri(ui.getUserId());
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(uri);
                    builder.withValue("last_fetched", currentTime);
                    builder.withValue("last_modified", currentTime);
                    batch.add(builder.build());
                }
            }

        } else {
            for (final MXitGetExtProfileResponse.UserItem ui : profiles.getUsers()) {

                final String address = ui.getUserId();
                final Uri uri = UserContract.Profiles.buildProfileUri(ui.getUserId());
                final ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(uri);

                if (hasSyncableProfileAttr(ui.getAttributes())) {
                    // last_fetched is stamped only when some attribute other than lastmodified,
                    // lastseen or isreachable came back with status 0.
                    builder.withValue("last_fetched", currentTime);
                }

                for (MXitGetExtProfileResponse.AttributeItem ai : ui.getAttributes()) {

                    if (ai.getStatus() == 0) {
                        final String col = UserContract.Profiles.ATTR_TO_COL.get(ai.getName());
                        if (col != null) {
                            builder.withValue(col, ai.getValue());
                        }
                    } else {
                        LogUtils.d("Unable to retrieve profile attr=" + ai.getName()
                                + " for address=" + address + " status=" + ai.getStatus());

                        // Stop trying if not found
                        if (ai.getName().equals("lastmodified")) {
                            builder.withValue("last_modified", currentTime);
                        }
                    }
                }

                try {
                    // ContentProviderOperation.Builder.build throws IllegalArgumentException for
                    // an update with no values. That happens when nothing was mapped or stamped
                    // for a user, and such a user is skipped instead of failing the whole batch.
                    batch.add(builder.build());
                } catch (IllegalArgumentException ex) {
                    LogUtils.e(ui.getUserId() + " has no profile attributes");
                }
            }
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }
    }

    /**
     * Decodes a generic item by subsystem into its packet class and resolves the future waiting in
     * genericMatcher. For address book and search replies the local handlers run before the match,
     * so a listener on the future sees the provider already updated. Timeline replies are matched
     * before their events are stored. Group chat packets go to a new GroupChatManager instead of
     * the matcher, and unknown subsystems are ignored.
     */
    private void handleGeneric(MXitGetGenericResponse response) throws Exception {
        final GenericItem item = response.getItem();

        switch (item.getSubSystem()) {
            case 200032: {
                final UploadAddressbookResponse addressbookResponse = new UploadAddressbookResponse();
                addressbookResponse.parseBinary(item.getData());

                handleUploadAddressBookResponse(addressbookResponse);
                genericMatcher.matchResponse(addressbookResponse);
                break;
            }

            case 200034: {
                final SearchResponse searchResponse = SearchResponse.create(item.getDataPacketType());
                searchResponse.parseBinary(item.getData());

                // Handlers run only for response code 0, but the packet is matched either way, so
                // the waiting future still receives a failed reply.
                if (searchResponse.getResponseCode() == 0) {
                    switch (searchResponse.getPacketType()) {

                        case 2:
                            handleAddressbookMatchesResponse((AddressbookMatchesResponse) searchResponse);
                            break;
                        case 4:
                            handleViralLoopResponse((ViralLoopResponse) searchResponse);
                            break;
                        case 5:
                            handleRecommendedNotificationResponse((AddressbookMatchesResponse) searchResponse);
                            break;
                    }
                }

                genericMatcher.matchResponse(searchResponse);
                break;
            }
            case 200035:
                final HttpGatewayResponse gatewayResponse = new HttpGatewayResponse();
                gatewayResponse.parseBinary(item.getData());
                genericMatcher.matchResponse(gatewayResponse);
                break;
            case 200040: {
                final MakeFriendsResponsePacket MakeFriendsResponse = (MakeFriendsResponsePacket) MakeFriendsResponsePacket
                        .create(item.getDataPacketType());
                MakeFriendsResponse.parseBinary(item.getData());

                final int status = MakeFriendsResponse.getStatus();

                // Status 99 and 98 are only logged. Every status, including these, is passed to
                // the matcher.
                switch (status) {
                    case 99:
                        LogUtils.e("MakeFriends response failed packetType="
                                + MakeFriendsResponse.getPacketType()
                                + " result=" + MakeFriendsResponse.getStatus()
                                + " error=" + MakeFriendsResponse.getStatusMessage());
                        break;
                    case 98:
                        LogUtils.e("MakeFriends packet not implemented! packetType="
                                + MakeFriendsResponse.getPacketType()
                                + " result=" + MakeFriendsResponse.getStatus()
                                + " error=" + MakeFriendsResponse.getStatusMessage());
                        break;
                    default:
                        // Ignore
                }

                genericMatcher.matchResponse(MakeFriendsResponse);
                break;
            }
            case 300022:
                final GroupChat groupChat = (GroupChat) GroupChat.create(item.getDataPacketType());
                // A packet type that GroupChat.create does not know yields null, and the item is
                // dropped without parsing.
                if (groupChat == null) {
                    break;
                }
                groupChat.parseBinary(item.getData());
                final GroupChatManager groupChatManager = new GroupChatManager(context, this);
                groupChatManager.handleMessage(groupChat);
                break;
            case 200031:
                final TimelinePacket timeline = (TimelinePacket) TimelinePacket.create(item.getDataPacketType());
                timeline.parseBinary(item.getData());
                genericMatcher.matchResponse(timeline);

                // Only packet type 2 has local storage. Every timeline packet has already been
                // matched above.
                switch (item.getDataPacketType()) {
                    case 2:
                        handleGetTimelineResponse((GetTimelineResponse) timeline);
                        break;
                }
                break;
        }
    }

    @Override
    public GenericFuture enterMakeFriends() {
        // All make friends requests share sendMakeFriendsPacket, so their futures resolve through
        // the subsystem 200040 branch of handleGeneric.
        final EnterMakeFriendsRequest enterMakeFriendsRequest = new EnterMakeFriendsRequest();
        return sendMakeFriendsPacket(enterMakeFriendsRequest);
    }

    @Override
    public GenericFuture exitMakeFriends() {
        return sendMakeFriendsPacket(new ExitMakeFriendsRequest());
    }

    @Override
    public GenericFuture getMakeFriendsProfilesInBatch(final int checkpoint,
            final int take, MakeFriendsFilter filter) {
        // checkpoint, take and the filter are passed as they are. Paging is left to the caller,
        // who sends the next checkpoint.
        return sendMakeFriendsPacket(new GetMakeFriendsProfileBatchRequest(checkpoint, take, filter));
    }

    @Override
    public GenericFuture getMakeFriendsProfile() {
        return sendMakeFriendsPacket(new GetMakeFriendsProfileRequest());
    }

    @Override
    public GenericFuture getMakeFriendsSettings() {
        return sendMakeFriendsPacket(new GetMakeFriendsSettingsRequest());
    }

    @Override
    public GenericFuture getMakeFriendsSupportedFilters() {
        final GetMakeFriendsSupportedFiltersRequest getMakeFriendsSupportedFiltersRequest = new GetMakeFriendsSupportedFiltersRequest();
        return sendMakeFriendsPacket(getMakeFriendsSupportedFiltersRequest);
    }

    @Override
    public GenericFuture setMakeFriendsProfile(String description) {
        final SetMakeFriendsProfileRequest setMakeFriendsProfileRequest = new SetMakeFriendsProfileRequest(
                description);
        return sendMakeFriendsPacket(setMakeFriendsProfileRequest);
    }

    @Override
    public RequestFuture sendMakeFriendsProfileViewedEvent(String address) {
        // These two events are sent through sendGeneric on subsystem 200040 without a matcher
        // entry. The returned future reflects only the send, not any reply.
        final ProfileViewedEvent profileViewedEvent = new ProfileViewedEvent(address);
        return sendGeneric(
                200040,
                profileViewedEvent);
    }

    @Override
    public RequestFuture sendFriendInvitedEvent(String userId) {
        final FriendInvitedEvent friendInvitedEvent = new FriendInvitedEvent(userId);
        return sendGeneric(
                200040,
                friendInvitedEvent);
    }

    @Override
    public GenericFuture setMakeFriendsSettings(int visibility) {
        final SetMakeFriendsSettingsRequest setMakeFriendsSettingsRequest = new SetMakeFriendsSettingsRequest(
                visibility);
        return sendMakeFriendsPacket(setMakeFriendsSettingsRequest);
    }

    /**
     * Sends a VoIP packet to the MXit server
     *
     * @param requestPacket voip request packet
     * @return future
     */
    @Override
    public GenericFuture sendVoipPacket(VoipRequest requestPacket) {

        // VoIP requests travel wrapped in an HTTP gateway request, so they get the User-Agent
        // header and subsystem 200035 like any other gateway call.
        final HttpGatewayRequest packet = new HttpGatewayRequest(requestPacket);

        return sendHttpGateWayRequest(packet);
    }

    @Override
    public GenericFuture sendHttpGatewayRequest(GenericRequest request) {
        return sendHttpGateWayRequest(new HttpGatewayRequest(request));
    }

    /**
     * Only response code 0 sends the matches request and broadcasts notify_addressbook_uploaded.
     * Other codes do nothing here, but the future is still matched afterwards.
     */
    private void handleUploadAddressBookResponse(UploadAddressbookResponse uploadResponse) {
        if (uploadResponse.getResponseCode() == 0) {

            // Get address book matches
            getAddressBookMatches();

            // Notify receivers
            Event.send(context, "com.fenvevan.notify_addressbook_uploaded");
        }
    }

    /**
     * Adds a delete for the phone book rows with this device lookup key, so a matched person
     * leaves the local phone book. An empty key adds nothing.
     */
    private void deleteMatchedPhoneContact(ArrayList<ContentProviderOperation> batch,
                                           String deviceContactId) {
        if (TextUtils.isEmpty(deviceContactId) == false) {
            final ContentProviderOperation.Builder builder = ContentProviderOperation.
                    newDelete(UserContract.PhoneBook.CONTENT_URI)
                    .withSelection("lookup=?", new String[]{
                            deviceContactId
                    });
            batch.add(builder.build());
        }
    }

    /**
     * Turns address book matches into contacts in one batch. Each match's phone book rows are
     * removed, and every match other than ourselves is listed with its current sub_type. Profile
     * and contact writes happen only when no contact row exists or the row is already at sub_type
     * 83, so existing friends keep their sub_type. Example: a match stored with sub_type 65 is
     * listed but left untouched.
     */
    private ArrayList<MatchedContact> updateSuggestions(AddressbookMatchContact[] matches)
            throws Exception {
        final ArrayList<MatchedContact> result = new ArrayList<MatchedContact>();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for (final AddressbookMatchContact contact : matches) {
            deleteMatchedPhoneContact(batch, contact.getDeviceContactId());

            if (!account.getUserId().equals(contact.getUserId())) {

                final Uri profileUri = UserContract.Profiles.buildProfileUri(contact.getUserId());
                final Uri contactUri = UserContract.Contacts.uriByAddress(contact.getUserId(),
                        account.getAccountId());

                final String fullname = contact.getFirstname() + " " + contact.getLastname();
                final int subType = ContentResolverUtil.simpleQueryForInt(
                        context.getContentResolver(),
                        contactUri, "sub_type", 83);
                result.add(new MatchedContact(contact.getUserId(), subType,
                        fullname));

                if (subType == 83) {
                    final ContentProviderOperation.Builder pbuilder = ContentProviderOperation
                            .newUpdate(profileUri).withValue("presence", 0)
                            .withValue("mood", 0)
                            .withValue("address_book_name", fullname);
                    batch.add(pbuilder.build());


                    batch.add(ContentProviderOperation.newUpdate(contactUri)
                            .withValue("sub_type", Byte.valueOf((byte) 83))
                            .withValue("deleted", false)
                            .withValue("hidden", false).build());
                }
            }
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }

        return result;
    }

    /**
     * Applies the matches, then records pref_got_address_book_matches_response in per-user
     * preferences before broadcasting, so receivers can read the flag already set.
     */
    private void handleAddressbookMatchesResponse(AddressbookMatchesResponse matchesResponse)
            throws Exception {

        // What matched?
        updateSuggestions(matchesResponse.getAddressbookMatchContact());

        // Mark as first run
        final SharedPreferences.Editor preferences = context
                .getSharedPreferences(account.getUserId(), Context.MODE_PRIVATE).edit();
        preferences.putBoolean("pref_got_address_book_matches_response", true);
        SharedPreferencesEditorCompat.apply(preferences);

        // Notify receivers
        Event.send(context, "com.fenvevan.notify_addressbook_matches_response");
    }

    private void handleViralLoopResponse(ViralLoopResponse viralLoopResponse) {

    }

    /**
     * Splits the matches. Auto-friended ones at once get a joined message inserted as received
     * from them, and have their phone book rows removed. All other matches go through
     * updateSuggestions. The contact write for an auto-friended match happens only when its
     * contact row query returns -1, and it sets sub_type 66.
     */
    private void handleRecommendedNotificationResponse(AddressbookMatchesResponse response) throws Exception {
        final ArrayList<AddressbookMatchContact> list = new ArrayList<AddressbookMatchContact>();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for (final AddressbookMatchContact contact : response.getAddressbookMatchContact()) {
            if (contact.isAutoFriended()) {
                // Add message to existing contact
                final String address = contact.getUserId();
                final String fullname = contact.getFirstname() + " " + contact.getLastname();

                // Update contact
                final Uri contactUri = UserContract.Contacts.uriByAddress(contact.getUserId(),
                        account.getAccountId());
                if (ContentResolverUtil.simpleQueryForLong(context.getContentResolver(), contactUri,
                        "_id",
                        -1L) == -1L) {
                    // Contact does not exist
                    ContentProviderOperation.Builder cbuilder = ContentProviderOperation
                            .newUpdate(contactUri)
                            .withValue("name", fullname)
                            .withValue("sub_type", 66)
                            .withValue("deleted", false)
                            .withValue("hidden", false);
                    batch.add(cbuilder.build());
                }

                // Add conversation entry
                final ContentProviderOperation.Builder mbuilder = ContentProviderOperation
                        .newInsert(UserContract.Messages.buildMessagesForContactUri(address,
                                account.getAccountId()))
                        .withValue("timestamp", System.currentTimeMillis())
                        .withValue("delivery_id", generateDeliveryId(account))
                        .withValue("flags", 0)
                        .withValue("state", 7)
                        .withValue("subsystem", 10000)
                        .withValue("packet_type", 3)
                        .withValue("file_category", 0)
                        .withValue("payload",
                                context.getString(R.string.viral_loop_joined, fullname))
                        .withValue("tx_profile_id", address)
                        .withValue("rx_profile_id", account.getProfileId())
                        .withValue("is_sent", false)
                        .withValue("is_viewed", false);
                batch.add(mbuilder.build());


                deleteMatchedPhoneContact(batch, contact.getDeviceContactId());
            } else {
                list.add(contact);
            }
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }

        if (list.size() > 0) {
            // Matches that are not auto-friended are applied after this batch, in
            // updateSuggestions' own batch.
            updateSuggestions(list.toArray(new AddressbookMatchContact[0]));
        }
    }

    /**
     * Writes each event into the timeline rows of its poster, selected by event id, with type,
     * time and payload, and sets unread to "1". An empty reply makes no provider call.
     */
    private void handleGetTimelineResponse(GetTimelineResponse timelineResponse) throws Exception {

        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for (TimelineEvent timelineEvent : timelineResponse.getEvents()) {
            final ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(
                            UserContract.Timeline.uriByAddressAccount(timelineEvent.getUserId()))
                    .withValue("event_type", timelineEvent.getEventType())
                    .withValue("timestamp", timelineEvent.getEpochTime())
                    .withValue("payload", timelineEvent.encodePayload())
                    .withValue("unread", "1")
                    .withSelection("event_id=?",
                            new String[] {
                                timelineEvent.getEventId()
                            });

            batch.add(builder.build());
        }

        if (batch.size() > 0) {
            context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
        }
    }

    /**
     * Compares ignoring case. With no user id set, only a null address counts as us. Example: user
     * id "Abc" matches "abc" but not "Abcd".
     */
    @Override
    public boolean isMe(String address) {
        return account.getUserId() == null ? address == null : account.getUserId()
                .equalsIgnoreCase(address);
    }

    // ====================
    // Misc
    // ====================

    @Override
    public void packetSent(MXitRequest request) {
        // no need to do anything
    }

    @Override
    public GenericFuture createGroup(String groupName, String description) {
        // Creation goes through the group chat subsystem; its reply resolves the future and is
        // also given to GroupChatManager by handleGeneric.
        final CreateGroup group = new CreateGroup(account.getUserId(), groupName, description);
        return sendGroupChat(group);
    }

    @Override
    public GenericFuture removeGroupMembers(String groupAddress,
            ArrayList<String> groupUserMxitIds) {
        // The member ids are copied into a Vector, the type RemoveGroupMembers takes.
        final RemoveGroupMembers removeGroupMemberRequest =
                new RemoveGroupMembers(
                        account.getUserId(), groupAddress, new Vector<String>(
                                groupUserMxitIds)
                );
        return sendGroupChat(removeGroupMemberRequest);
    }

    @Override
    public GenericFuture listGroupMembers(String groupAddress) {
        final ListGroupMembers listGroupMembers = new ListGroupMembers(account.getUserId(),
                groupAddress);
        return sendGroupChat(listGroupMembers);
    }

    @Override
    public GenericFuture addGroupMembers(String groupAddress, ArrayList<String> newGroupParticipants) {
        final AddGroupMembers addGroupMemberRequest = new AddGroupMembers(account.getUserId(), groupAddress);
        // As with removal, the new member ids are copied into a Vector before sending.
        addGroupMemberRequest.setGroupMembers(new Vector<String>(newGroupParticipants));
        return sendGroupChat(addGroupMemberRequest);
    }

    @Override
    public GenericFuture getGroupHistory(String groupAddress, long fromDate) {
        // Asks for at most MESSAGE_HISTORY_COUNT messages, older than the cut-off given by
        // fromDate.
        final GetGroupHistory groupHistory = new GetGroupHistory(account.getUserId(), groupAddress,
                MESSAGE_HISTORY_COUNT);
        groupHistory.setCutOffDate(fromDate);
        return sendGroupChat(groupHistory);
    }

    public GenericFuture<ListGroupsForUser, ListGroupsForUserResponse, Integer> listGroupsForUser(
            long oldestUpdateDate) {
        // Asks for the user's groups changed since oldestUpdateDate, using the same group chat
        // send path.
        final ListGroupsForUser listGroups = new ListGroupsForUser(account.getUserId(), oldestUpdateDate);
        return sendGroupChat(listGroups);
    }

    @Override
    public GenericFuture sendGroupTextMessage(String to, String text) {

        // The text is stored first with state 1, subsystem 300022, packet type 19 and flags 1536.
        // retransmitMessages can therefore resend it if the send never completes.
        final Uri insertedMsgUri = insertMessage(to, System.currentTimeMillis(),
                generateDeliveryId(account), 1536L,
                    1, 300022,
                    19, 0, text, null, account.getUserId(), to);
        return transferGroupTextMessage(insertedMsgUri, to, text, null);
    }

    /**
     * Sends a group text and then updates its stored row. On success the row takes the server
     * event id as its delivery id, the server timestamp, and state 3. A failed completion or an
     * exception sets state 8. A null metaData is set on the packet as it is.
     */
    private GenericFuture transferGroupTextMessage(final Uri insertedMsgUri, String to, final String text,
                                               String metaData) {
        final SendTextMessage textMessage = new SendTextMessage(account.getUserId(), to, text);
        textMessage.setMetaData(metaData);
        final GenericFuture future = sendGroupChat(textMessage);
        future.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture clientFuture) {
                if (future.isSucceeded()) {
                    final SendTextMessageResponse response = (SendTextMessageResponse)future
                        .getResponse();
                    updateMessage(insertedMsgUri, response.getEventId(), response.getTimeStamp(),
                            3);
                } else {
                    updateMessageFailed(insertedMsgUri);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                updateMessageFailed(insertedMsgUri);
            }
        });

        return future;
    }

    @Override
    public GenericFuture leaveGroup(String groupAddress) {
        // Leaving is only requested here; local group rows are updated when GroupChatManager
        // handles the reply.
        final LeaveGroup leaveGroup = new LeaveGroup(account.getUserId(), groupAddress);
        return sendGroupChat(leaveGroup);
    }

    @Override
    public GenericFuture updateGroup(String groupAddress, String groupName,
            String description) {
        // Two overloads: this one changes name and description, and the next also passes a
        // temporary uploaded avatar file id.
        final UpdateGroupInfo updateGroupInfo = new UpdateGroupInfo(account.getUserId(),
                groupAddress, groupName, description);
        return sendGroupChat(updateGroupInfo);
    }

    @Override
    public GenericFuture updateGroup(String groupAddress, String groupName,
            String description, String tempFileAvatarId) {
        final UpdateGroupInfo updateGroupInfo = new UpdateGroupInfo(account.getUserId(),
                groupAddress, groupName, description, tempFileAvatarId);
        return sendGroupChat(updateGroupInfo);
    }

    /**
     * Sends the group media message for a file that is already uploaded. The row is first set to
     * state 1 with the payload, so a send that never completes is picked up again by
     * retransmitMessages. The packet takes the file id, size, flags, mime type and name from the
     * payload. The listener then records the server event id and timestamp at state 3, or marks
     * failure with state 8.
     */
    private void transferGroupMediaMessage(final GenericFuture groupChatFuture, final Uri insertedMsgUri,
                                           final FilePayload filePayload) {

        final SendMediaMessage sendMedia = ((SendMediaMessage) groupChatFuture.getRequest());
        updateMessageStateAndPayload(insertedMsgUri, 1, filePayload);
        sendMedia.setFileId(filePayload.getFileId());
        sendMedia.setFileSize(filePayload.getFileSize());
        sendMedia.setMediaFlags(filePayload.getMediaFlags());
        sendMedia.setMimeType(filePayload.getMimeType());
        sendMedia.setFileName(filePayload.getFileName());

        // Use same future to get eventId and timestamp needed for delivery_id of message
        sendGroupChat(groupChatFuture, sendMedia);

        groupChatFuture.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture future) {
                if (groupChatFuture.isSucceeded()) {
                    final SendMediaMessageResponse response = (SendMediaMessageResponse)groupChatFuture.getResponse();
                    updateMessage(insertedMsgUri, response.getEventId(), response.getTimeStamp(),
                            3);
                } else {
                    updateMessageFailed(insertedMsgUri);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture future, Throwable error) {
                updateMessageFailed(insertedMsgUri);
            }
        });
    }

    @Override
    public GenericFuture sendGroupMediaMessage(String groupAddress, Uri uri) {
        return sendGroupMediaMessage(groupAddress, uri, null);
    }

    /**
     * Uploads with store type 1 on subsystem 300022, packet type 24, and sends the group message
     * from the upload listener using the row the upload inserted. The returned future is the group
     * chat future, not the upload future. An upload failure fails it with code 1004 and an upload
     * exception with that error. A null mimeStr lets the upload detect the type.
     */
    public GenericFuture sendGroupMediaMessage(String groupAddress, Uri uri, String mimeStr) {
        final SendMediaMessage sendMedia = new SendMediaMessage(account.getUserId(), groupAddress);
        final GenericFuture groupChatFuture = new GenericFuture(sendMedia);

        // Create uploadFileFuture and send media in upload callback
        final FilePayload filePayload = new FilePayload();
        filePayload.setUri(uri);
        filePayload.setStoreType(1);
        filePayload.setMimeType(mimeStr);

        final UploadFileFuture uploadFuture = sendFileMessage(groupAddress, 300022, 24, filePayload);

        uploadFuture.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture f) {
                if (uploadFuture.isFailed()) {
                    groupChatFuture.fail(1004);
                } else {
                    transferGroupMediaMessage(groupChatFuture, uploadFuture.getInsertedMessageUri(), filePayload);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture f, Throwable error) {
                groupChatFuture.fail(error);
            }
        });

        return groupChatFuture;
    }
    /**
     * Stores the flag in the GENERAL_PREFS preferences as pref_analytics_backend and applies the
     * edit before AnalyticsUtils.setOptOut is called.
     */
    private void analyticsSwitch(boolean analyticsOn) {

        final SharedPreferences preferences = context.getSharedPreferences(
                "GENERAL_PREFS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_analytics_backend", analyticsOn);
        SharedPreferencesEditorCompat.apply(editor);
        AnalyticsUtils.setOptOut(context);
    }

    @Override
    public RequestFuture sendMessage(String to, String text) {
        // Plain type 1 text with the default flags and no metadata.
        return sendMessage(to, text, 1, MessageUtils.DEFAULT_MESSAGE_FLAGS, null);
    }

    @Override
    public DefaultClientFuture sendMessage(String address, int contactType, String message) {
        // Group chats take the group text path with its own storage. All other contact types take
        // the one-to-one path.
        return (ContactUtils.isGroupChat(contactType) ? sendGroupTextMessage(address, message) :
            sendMessage(address, message));
    }

    @Override
    public DefaultClientFuture sendChatCard(String to, int serviceType, ChatCardPayload card) {
        // Save message
        final long flags = MessageUtils.DEFAULT_MESSAGE_FLAGS;
        // The card is stored encoded, with state 1 and the card's own subsystem and packet type.
        // Those values are what retransmitMessages later uses to choose transferChatCard.
        final String deliveryId = generateDeliveryId(account);
        final Uri insertedMsgUri = insertMessage(to, System.currentTimeMillis(), deliveryId, flags,
            1, card.getSubSystem(), card.getPayloadPacketType(),
            0, card.encode(), null, account.getUserId(), to);

        return transferChatCard(insertedMsgUri, to, serviceType, flags, deliveryId, card);
    }

    /**
     * Used for single and group chats
     * @param insertedMsgUri
     * @param to
     * @param serviceType
     * @param flags
     * @param deliveryId
     * @param card
     * @return
     */
    private DefaultClientFuture transferChatCard(final Uri insertedMsgUri, final String to,
                                          int serviceType, long flags, String deliveryId,
                                          ChatCardPayload card) {
        // The card is split into message text and metadata, and both paths send the metadata. A
        // one-to-one card always goes out as message type 1 with the caller's flags and delivery
        // id.
        final String text = card.encodeMessage();
        final String metaData = card.encodeMetaData();

        return (ContactUtils.isGroupChat(serviceType))
                ? transferGroupTextMessage(insertedMsgUri, to, text, metaData)
                : doSendMessage(to, text, 1, flags, deliveryId,
                metaData);
    }

    @Override
    public RequestFuture sendMessage(String to, String text, int type, long flags, String metaData) {
        // The same delivery id is used for the stored row and for the request, so the success
        // listener in doSendMessage finds the row. When MessageUtils.shouldPersist refuses, the
        // text is still sent, and the later state update matches no row.
        final String deliveryId = generateDeliveryId(account);
        if (MessageUtils.shouldPersist(text, type)) {
            // Save message in DB
            final String payload = text;

            insertMessage(to, System.currentTimeMillis(), deliveryId, flags,
                    1, 10000,
                    messageTypeToPacketType(type), 0, payload, null,
                    account.getUserId(), to);
        }
        return doSendMessage(to, text, type, flags, deliveryId, metaData);
    }

    /**
     * Sends one message. Encryption prefixes the ciphertext with a version tag and sets flag bit
     * 0x20. If encryption throws, the plain text goes out with the original flags. Example: flags
     * 0x80 become 0xa0 after encryption.
     */
    private RequestFuture doSendMessage(final String to, String text, int type, long flags,
            final String deliveryId, String metaData) {
        // Encrypted Message
        final boolean isEncrypted = isMsgTransportEncrypted(flags);
        if (isEncrypted) {
            final String key = EncryptionUtils.createTransportKey(account.getClearTextPassword(),
                    account.getClientKey());
            try {
                final String encrypted = Encryption.encrypt(key, text);
                text = "<mxitencrypted ver=\"5.2\"/>" + encrypted;
                flags |= 0x20L;
            } catch (Exception e) {
                LogUtils.e("Message encryption failed", e);
            }
        }

        // Type 1000 is sent on the wire as type 1.
        if (type == 1000) {
            type = 1;
        }

        // The delivery id is sent only when flag bit 2 or 4 is set; otherwise an empty id goes
        // out.
        final MXitSendMsgRequest packet = new MXitSendMsgRequest(PROTO_VER, account.getMxitId(), to,
                text, type, flags, isDeliveryFlags(flags) ? deliveryId : "", metaData);
        final RequestFuture future = connection.sendRequest(packet);

        // A successful send moves the row to state 2, unless a receipt has already moved it
        // further. An exception leaves the row at state 1, where retransmitMessages will find it.
        future.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture f) {
                if (future.isSucceeded()) {
                    updateMessageState(to, deliveryId, 2);
                }
            }

            @Override
            public void exceptionCaught(ClientFuture future, Throwable error) {}
        });

        return future;
    }

    /**
     * Example: 261 & 6 is 4, so the flags 261 used for file messages count as delivery flags.
     */
    private static boolean isDeliveryFlags(long flags) {
        return (flags & 6L) != 0;
    }

    /**
     * True when bit 0x80 or bit 0x20 is set. doSendMessage sets 0x20 itself after encrypting, so
     * outgoing encrypted messages always pass this test.
     */
    private static boolean isMsgTransportEncrypted(long flags) {
        return (flags & 0xa0L) != 0;
    }

    @Override
    public void raiseMsgEvent(String address, String deliveryId, long event) {
        // An empty delivery id sends nothing. The server's acknowledgement, command 35, is
        // recorded by handleRaiseMessageEvent.
        if (!TextUtils.isEmpty(deliveryId)) {
            final MXitRequest packet = new MXitMsgEventRequest(PROTO_VER, account.getMxitId(),
                    address, deliveryId, event);
            connection.sendRequest(packet);
        }
    }

    @Override
    public RequestFuture getProfile(String address, int serviceType) {

        // Group chats are fetched with a GetGroupInfo packet whose reply goes to GroupChatManager,
        // and this method then returns null. Other contacts get all attributes when
        // ContactUtils.isMxit accepts the type, and service attributes otherwise.
        final RequestFuture future;

        if (ContactUtils.isGroupChat(serviceType)) {
            final GetGroupInfo getGroupInfo = new GetGroupInfo(account.getUserId(), address);
            sendGroupChat(getGroupInfo);
            future = null;
        } else {
            GetProfileItem item = new GetProfileItem(this, address, serviceType);
            if (ContactUtils.isMxit(serviceType)) {
                item.addAllAttributes();
            } else {
                item.addServiceAttributes();
            }

            future = getProfile(item);
        }

        return future;
    }

    private RequestFuture getProfile(GetProfileItem item) {
        // Wraps one item in a list so that single and bulk fetches share getBulkProfile.
        final ArrayList<GetProfileItem> users = new ArrayList<GetProfileItem>();
        users.add(item);
        return getBulkProfile(users);
    }

    /**
     * Collects all non-group items into one request and sends it only if it names at least one
     * user. Group items are fetched one by one through getProfile, whose null result is kept in
     * future. The result is therefore the bulk request's future, or null when only group or empty
     * items were given.
     */
    @Override
    public RequestFuture getBulkProfile(ArrayList<? extends GetProfileItem> users) {

        RequestFuture future = null;
        final MXitGetExtProfileRequest packet = new MXitGetExtProfileRequest(PROTO_VER,
                account.getMxitId());

        for (GetProfileItem item : users) {
            // Get single profile for group chats
            if (ContactUtils.isGroupChat(item.getContactType())) {
                future = getProfile(item.getAddress(), item.getContactType());
                continue;
            }

            if (!item.isEmpty()) {
                final MXitGetExtProfileRequest.UserItem ui = packet.addUser(item.getAddress());

                for (String attr : item.getAttributes()) {
                    ui.addAttribute(attr);
                }
            }
        }

        if (packet.getUsers().size() > 0) {
            future = connection.sendRequest(packet);
        }

        return future;
    }

    private RequestFuture getProfile(String address) {
        // Type 0 is passed as the service type, so ContactUtils decides whether the full or the
        // service attribute set is requested.
        return getProfile(address, 0);
    }

    @Override
    public RequestFuture updateProfile(MXitSetExtProfileRequest packet) {
        RequestFuture future;
        try {
            // The account password is filled in only when the packet has no PIN. A
            // RuntimeException while sending is logged and null is returned, so callers have to
            // check for null.
            if (TextUtils.isEmpty(packet.getMsPin())) {
                packet.setMsPassword(account.getPassword());
            }
            future = connection.sendRequest(packet);
        } catch (RuntimeException e) {
            LogUtils.e("updateProfile", e);
            future = null;
        }

        return future;
    }

    @Override
    public RequestFuture updateMxitId(String newMxitId) {
        // The stored id changes only when command 16 returns error code 0, in handleUpdateMxitId.
        return connection.sendRequest(new MXitUpdateMxitIdRequest(PROTO_VER, account.getMxitId(),
                newMxitId));
    }

    /**
     * Runs on a new thread. Only a URI whose detected mime type starts with image/ is read,
     * through getSafeImageBytes, and sent as one SetAvatarRequest chunk. Any other type fails the
     * returned future.
     */
    @Override
    public UploadFileFuture setAvatar(final Uri uri) {
        final UploadFileFuture uploadFuture = new UploadFileFuture();

        new Thread(new Runnable() {

            @Override
            public void run() {
                final String mimeType = FileUtils.detectMimeType(context, uri);
                if (mimeType.startsWith("image/")) {
                    final byte[] data = FileUtils.getSafeImageBytes(context, uri);

                    final Chunk chunk = new SetAvatarRequest(0, data.length, 0, data);
                    completeWhenDone(sendMmRequest(chunk), uploadFuture);
                } else {
                    uploadFuture.fail();
                }
            }
        }).start();

        return uploadFuture;
    }

    /**
     * Sends an avatar chunk directly, without going through avatarFetcher.
     */
    RequestFuture getAvatar(GetAvatarsRequest.Avatar avatar) {
        final GetAvatarsRequest getAvatarChunk = new GetAvatarsRequest();
        getAvatarChunk.addAvatar(avatar);
        return sendMmRequest(getAvatarChunk);
    }

    @Override
    public RequestFuture getAvatar(String userId, String id, int resolution, String imageFormat) {
        final GetAvatarsRequest getAvatarChunk = new GetAvatarsRequest();
        getAvatarChunk.addAvatar(getAvatarChunk.new Avatar(userId, id, imageFormat, IMAGE_BITDEPTH,
                new int[] {
                    resolution
                }));

        final MXitRequest packet = new MXitGetMMRequest(PROTO_VER, account.getMxitId(),
                getAvatarChunk);
        final RequestFuture future = new RequestFuture(packet);
        avatarFetcher.getAvatar(future);
        return future;
    }

    /**
     * Reject one or more files from being sent
     *
     * @param storeId The store id for file
     * @return future
     */
    public RequestFuture rejectFile(long storeId) {

        // Offset 0 and an empty string are passed along with the store id.
        final RejectFileRequest chunk = new RejectFileRequest(storeId, 0, "");
        return sendMmRequest(chunk);
    }

    /**
     * Notify server that a file has been received
     *
     * @param storeId The store id
     * @param err The error code
     * @return future
     */
    private RequestFuture receivedFile(long storeId, int err) {

        final ReceivedFileRequest chunk = new ReceivedFileRequest(storeId, err);
        return sendMmRequest(chunk);

    }

    /**
     * Send a file to one or more contacts (direct)
     *
     * @param address the destination MSISDN, web ID or group id
     * @param fileName the filename
     * @param mimeType the mime type
     * @param description the file description
     * @param data the file data
     * @return future
     */
    protected RequestFuture sendFileDirect(String address, String fileName, String mimeType,
            String description, byte[] data) {
        final ArrayList<String> addresses = new ArrayList<String>();
        addresses.add(address);

        return sendFileDirect(addresses, fileName, mimeType, description, data);
    }

    /**
     * Send a file to one or more contacts (direct)
     *
     * @param addresses the destination MSISDN, web ID or group id
     * @param fileName the filename
     * @param mimeType the mime type
     * @param description the file description
     * @param data candidate file data
     * @return future
     */
    protected RequestFuture sendFileDirect(ArrayList<String> addresses, String fileName,
            String mimeType, String description, byte[] data) {
        final String[] addressArr = new String[addresses.size()];
        addresses.toArray(addressArr);

        // The whole file travels in one chunk, so the declared size is data.length and the data
        // offset is 0.
        final SendFileDirectRequest chunk = new SendFileDirectRequest(data.length, addressArr,
                fileName,
                mimeType, description, 0, data);
        return sendMmRequest(chunk);

    }

    /**
     * Upload a file to server, step 1. Upload this chunk to upload a file. Must be followed by
     * subsequent upload file chunk's
     *
     * @param storeType The store type
     * @param size The total size of the file
     * @param fileName The file name
     * @param mimeType The mime type
     * @param description The description of the file
     * @return future
     */
    protected RequestFuture startUploadFile(int storeType, int size, String fileName,
            String mimeType, String description) {
        final StartUploadFileRequest chunk = new StartUploadFileRequest(size, fileName, mimeType);
        // Store type and description are set on the chunk after construction, because the
        // constructor takes only size, name and mime type.
        chunk.setStoreType(storeType);
        chunk.setDescription(description);
        return sendMmRequest(chunk);

    }

    /**
     * Upload a file to server, step 2. Subsequent to the start of uploading step 1, upload the
     * remainder of the file in chunks
     *
     * @param requestId The request id
     * @param offset the offset of the chunk in the file
     * @param chunkSize the size of the chunk
     * @param data the chunk data
     * @return future
     */
    protected RequestFuture uploadFile(int requestId, int offset, int chunkSize, byte[] data) {

        final UploadFileRequest chunk = new UploadFileRequest(requestId, offset, chunkSize, data);
        return sendMmRequest(chunk);
    }

    /**
     * Downloading a file from the server
     *
     * @param storeId the identifier of file in the database
     * @param len the length to get
     * @return future
     */
    public RequestFuture getFile(long storeId, int len) {

        // Always starts at offset 0 of the stored file and asks for len bytes.
        final GetFileRequest chunk = new GetFileRequest(storeId, 0, len);
        return sendMmRequest(chunk);
    }

    /**
     * Downloading a file from the server
     *
     * @param storeType the store type
     * @param fileId the file identifer
     * @return future
     */
    public RequestFuture startDownloadFile(int storeType, String fileId, ManipulateImage transform) {

        final StartDownloadFileRequest chunk = new StartDownloadFileRequest(storeType, fileId);
        // The image manipulation is optional; without it the file is requested as stored.
        if (transform != null) {
            chunk.setManipulateImage(transform);
        }

        return sendMmRequest(chunk);
    }

    /**
     * Download file from server
     *
     * @param requestId The request id
     * @param offset the offset in the file
     * @param chunklen the length of the chunk
     * @return future
     */
    protected RequestFuture downloadFile(int requestId, int offset, int chunklen) {

        final DownloadFileRequest chunk = new DownloadFileRequest(requestId, offset, chunklen);
        return sendMmRequest(chunk);
    }

    @Override
    public DownloadFileFuture downloadFile(int storeType, String fileId, ManipulateImage transform) {

        // Delegates to the transfer manager. doDownloadMediaMessage relies on the returned
        // future's isReady to decide whether to attach its listener.
        return transferManager.downloadFile(storeType, fileId, transform);
    }

    @Override
    public UploadFileFuture sendFileMessage(String to, String description, Uri uri) {
        // One-to-one files get no explicit mime type, so it is detected from the URI.
        return sendFileMessage(to, description, uri, null);
    }

    private UploadFileFuture sendFileMessage(String to, String description, Uri uri,
                                             String mimeStr) {
        final FilePayload filePayload = new FilePayload();
        filePayload.setDescription(description);
        filePayload.setUri(uri);
        filePayload.setMimeType(mimeStr);
        // Direct one-to-one files use store type 2, subsystem 10001 and packet type 1.
        filePayload.setStoreType(2);
        return sendFileMessage(to, 10001, 1, filePayload);
    }

    @Override
    public DefaultClientFuture sendFileMessage(String address, int contactType, Uri uri) {
        // Group chats go to the group media path with store type 1. All other contacts get a
        // direct file with an empty description.
        return (ContactUtils.isGroupChat(contactType) ? sendGroupMediaMessage(address, uri) :
            sendFileMessage(address, "", uri));
    }

    public DefaultClientFuture sendFileMessage(String address, int contactType, Uri uri, String mimeStr) {
        // Same split as the overload above, but it passes the caller's mime type, so detection
        // from the URI is skipped when one is given.
        return (ContactUtils.isGroupChat(contactType) ? sendGroupMediaMessage(address, uri, mimeStr) :
            sendFileMessage(address, "", uri, mimeStr));
    }

    @Override
    public DefaultClientFuture sendBackdrop(String address, int contactType, Uri uri) {
        // A backdrop is a file message whose mime type is forced to image/background, so mime
        // detection is skipped.
        return sendFileMessage(address, contactType, uri, "image/background");
    }

    /**
     * Inserts the outgoing file message and starts its transfer on a new thread, returning the
     * future at once. The file id and media flags are cleared and the display name is taken from
     * the URI before the row is stored with flags 261 and state 1. A failed insert fails the
     * future. Otherwise the row URI is attached to the future, so that listeners such as the one
     * in sendGroupMediaMessage can find the row.
     */
    private UploadFileFuture sendFileMessage(final String to, final int subSystem, final int packetType, final FilePayload payload) {
        final UploadFileFuture uploadFuture = new UploadFileFuture();

        final Uri uri = payload.getUri();

        new Thread(new Runnable() {

            @Override
            public void run() {
                payload.setFileId("");
                payload.setMediaFlags(0);
                payload.setFileName(FileUtils.getDisplayNameFromUri(context, uri));

                // A mime type given by the caller is kept as is; only a null one is detected from
                // the URI.
                if (payload.getMimeType() == null) {
                    final String mimeType = FileUtils.detectMimeType(context,
                        uri);
                    payload.setMimeType(mimeType);
                }

                final String deliveryId = ClientTransport.generateDeliveryId(account);
                final Uri insertedMsgUri = insertMessage(to, System.currentTimeMillis(),
                    deliveryId, 261L,
                    1, subSystem, packetType,
                    payload.getCategory(), payload.encode(), null, account.getUserId(), to);

                if (ContentUris.parseId(insertedMsgUri) == -1) {
                    LogUtils.e("Dropping duplicate send message: " + payload.toString());
                    uploadFuture.fail();
                } else {
                    uploadFuture.setInsertedMessageUri(insertedMsgUri);
                    transferMediaMessage(uploadFuture, to, insertedMsgUri, deliveryId, payload);
                }
            }
        }).start();

        return uploadFuture;
    }

    /**
     * Copies the payload details onto the future and adds the listener that writes the outcome
     * into the message row. On success the server's file id and size are stored with state 2;
     * otherwise state 8 is written with the payload. Store type 2 sends the whole file in one
     * direct request. Other store types go through the transfer manager along with the delivery id
     * that cancelFileTransfer uses.
     */
    private void transferMediaMessage(final UploadFileFuture uploadFuture, final String to,
                                      final Uri insertedMsgUri, final String deliveryId,
                                      final FilePayload filePayload) {
        final int storeType = filePayload.getStoreType();
        final String description = filePayload.getDescription();

        uploadFuture.setDescription(description);
        uploadFuture.setMimeType(filePayload.getMimeType());
        uploadFuture.setFileName(filePayload.getFileName());
        uploadFuture.setMediaFlags(filePayload.getMediaFlags());

        // Listener order is important: this listener updates the database before the others run
        final List<ClientFutureListener> listeners = uploadFuture.getListeners();
        listeners.add(0, new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture f) {
                if (uploadFuture.isSucceeded()) {
                    filePayload.setFileSize(uploadFuture.getFileSize());
                    filePayload.setFileId(uploadFuture.getFileId());
                    updateMessageStateAndPayload(insertedMsgUri, 2,
                            filePayload);
                } else {
                    fail();
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                LogUtils.e("uploadFile", throwable);
                fail();
            }

            private void fail() {
                updateMessageStateAndPayload(insertedMsgUri, 8, filePayload);
            }
        });

        if (storeType == 2) {
            doSendFileDirect(uploadFuture, filePayload, to);
        } else {
            transferManager.uploadFile(uploadFuture, storeType, deliveryId,
                filePayload.getFileName(), filePayload.getMimeType(), description, filePayload.getUri());
        }
    }

    /**
     * Send file direct
     *
     * @param uploadFuture the upload file future
     */
    private void doSendFileDirect(final UploadFileFuture uploadFuture, final FilePayload payload,
            final String address) {
        // Reads the whole file into memory and sends it as one SendFileDirectRequest with an empty
        // description. Any exception, including one while reading the stream, fails the upload
        // future with that exception.
        try {
            final FileTransferManager.SizedInputStream sizedInputStream = FileTransferManager
                    .getSafeUploadStream(context, payload.getUri(), payload.getMimeType());
            final byte[] data = FileUtils.readFully(sizedInputStream.is);

            final RequestFuture future = sendFileDirect(
                    address, payload.getFileName(),
                    payload.getMimeType(), "", data);

            completeWhenDone(future, uploadFuture);

        } catch (Exception e) {
            LogUtils.e("Send File Direct failed", e);
            uploadFuture.fail(e);
        }
    }

    /** Succeeds or fails the upload future as the request's future ends. */
    private static void completeWhenDone(final RequestFuture future, final UploadFileFuture uploadFuture) {
        // A completion without success fails the upload future with no cause, while an exception
        // passes its throwable on.
        future.addListener(new ClientFutureListener() {

            @Override
            public void operationComplete(ClientFuture clientFuture) {
                if (future.isSucceeded()) {
                    uploadFuture.success();
                } else {
                    uploadFuture.fail();
                }
            }

            @Override
            public void exceptionCaught(ClientFuture clientFuture, Throwable throwable) {
                uploadFuture.fail(throwable);
            }
        });
    }

    /**
     * Detects the mime type on a new thread and hands the upload to the transfer manager with a
     * null delivery id. No message row is created or updated here.
     */
    @Override
    public UploadFileFuture uploadFile(final int storeType, final String fileName,
            final String description, final Uri uri) {
        final UploadFileFuture uploadFuture = new UploadFileFuture();

        new Thread(new Runnable() {

            @Override
            public void run() {
                final String mimeType = FileUtils.detectMimeType(context, uri);
                transferManager.uploadFile(uploadFuture, storeType, null, fileName, mimeType, description, uri);
            }
        }).start();

        return uploadFuture;
    }

    /**
     * A null payload fails the instanceof test and gives 1; any other payload gives its own store
     * type.
     */
    private int getStoreType(FilePayload payload) {
        return (payload instanceof FilePayload) ? payload.getStoreType()
            : 1;
    }

    /**
     * Cancels any running transfer for the delivery id, then either deletes the message row or
     * marks it failed with its payload. Before a received store type 2 file is deleted, a reject
     * is sent for its file id. is_sent reads as 0 when the row is missing, which counts as
     * received.
     */
    @Override
    public void cancelFileTransfer(long recordId, final String deliveryId,
            FilePayload payload, boolean clear) {
        // Attempt to cancel
        transferManager.cancelTransfer(deliveryId);

        final Uri uri = UserContract.Messages.buildIdUri(recordId);
        if (clear) {

            // Reject a received file before deleting it
            if (ContentResolverUtil.simpleQueryForLong(context.getContentResolver(), uri,
                    "is_sent", 0) != 1
                    && getStoreType(payload) == 2) {
                rejectFile(StringUtils.parseLong(payload.getFileId(), 0));
            }

            context.getContentResolver().delete(uri, "delivery_id=?", new String[] {
                deliveryId
            });
        } else {
            // Failed
            updateMessageStateAndPayload(uri, 8, payload);
        }
    }

    /**
     * Sending a MultiMedia packet
     *
     * @param packet the multimedia packet to send
     * @return future
     */
    RequestFuture sendMmRequest(Chunk packet) {
        // Every multimedia chunk is wrapped in the same request class, together with the protocol
        // version and current id.
        final MXitRequest request = new MXitGetMMRequest(PROTO_VER, account.getMxitId(), packet);

        return connection.sendRequest(request);
    }

    /**
     * Applies a token only for the signed-in user, comparing addresses ignoring case. An empty
     * address or another user's address is ignored.
     */
    @Override
    public void setNotificationToken(String regId, String address) {
        if (!TextUtils.isEmpty(address)) {
            if (address.equalsIgnoreCase(account.getUserId())) {
                setNotificationToken(regId);
            }
        }

    }

    @Override
    public void setNotificationToken(String regId) {
        // Registers the id under the name held in the dsn_key_push resource. An empty id sends
        // nothing, and a RuntimeException is only logged. The reply, command 67, has no local
        // handling.
        try {
            if (!TextUtils.isEmpty(regId)) {
                final String name = context.getString(R.string.dsn_key_push);
                MXitSetNotificationTokensRequest packet = new MXitSetNotificationTokensRequest(PROTO_VER,
                        account.getMxitId());
                packet.addToken(name, regId);
                connection.sendRequest(packet);
            }
        } catch (RuntimeException e) {
            LogUtils.e("updatePushRegistration", e);
        }
    }

    @Override
    public RequestFuture clearNotificationTokensForUser() {
        // Clears only the token stored under the dsn_key_push name. Its reply triggers
        // re-registration in handleMXitClearNotificationTokensForUserResponse.
        final MXitClearNotificationTokensForUserRequest packet = new MXitClearNotificationTokensForUserRequest(
                PROTO_VER, account.getMxitId());
        packet.addName(context.getString(R.string.dsn_key_push));
        return connection.sendRequest(packet);
    }

    @Override
    public RequestFuture getNotificationTokensForUser() {
        // Asks for the tokens stored under the dsn_key_push name. The reply, command 66, is
        // reconciled by handleGetNotificationTokensResponse.
        final MXitGetNotificationTokensRequest packet = new MXitGetNotificationTokensRequest(PROTO_VER,
                account.getMxitId());
        packet.addName(context.getString(R.string.dsn_key_push));
        return connection.sendRequest(packet);
    }

    @Override
    public RequestFuture toggleMuteContactPush(String contactAddress, boolean mute) {
        // The same lifetime is sent whether mute is true or false; the flag alone tells the two
        // apart.
        final MXitMuteNotificationsRequest packet = new MXitMuteNotificationsRequest(PROTO_VER,
                account.getMxitId(), mute, SIMULATED_INDEFINITE_LIFETIME, contactAddress);
        return connection.sendRequest(packet);
    }

    /**
     * Synchronized on the class like the overload it calls, so both share one lock around rand.
     */
    public static synchronized String generateDeliveryId(Account account) {
        return generateDeliveryId(account.getUserId());
    }

    /**
     * Builds "a", then characters 2 to 5 of the user id when it has at least six characters, then
     * a random long. Example: user id "user12345" gives "aer12" followed by the long, such as
     * "aer12-7302". An id of five characters or fewer gives "a" and the long. The user id must not
     * be null.
     */
    public static synchronized String generateDeliveryId(String userId) {
        return new StringBuilder().append("a")
                .append(userId.length() >= 6 ? userId.substring(2, 6) : "")
                .append(String.valueOf(rand.nextLong())).toString();
    }
}
