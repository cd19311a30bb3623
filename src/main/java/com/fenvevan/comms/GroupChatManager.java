/*
 * Writes group chat traffic from the transport into the user content provider and raises
 * notifications for it. Incoming packets enter through handleMessage: events become message
 * inserts plus membership or profile writes via doHandleGroupChatEvent, while responses may update
 * group profiles or member lists before reaching the future matcher. syncHistory asks the server
 * for the user's groups since the newest stored message, then for each group refreshes its
 * profile, requests its members and fetches its history, collecting every event into one shared
 * batch that a waiter thread applies once all history futures finish. Notification runnables are
 * keyed by their insert operation and run only when that insert's result shows a valid row.
 */
package com.fenvevan.comms;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.socket.packet.groupchat.GetGroupHistory;
import com.fenvevan.client.socket.packet.groupchat.GetGroupHistoryResponse;
import com.fenvevan.client.socket.packet.groupchat.GetGroupInfoResponse;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.GroupChatEvent;
import com.fenvevan.client.socket.packet.groupchat.GroupChatResponse;
import com.fenvevan.client.socket.packet.groupchat.GroupFeedEntry;
import com.fenvevan.client.socket.packet.groupchat.GroupInfo;
import com.fenvevan.client.socket.packet.groupchat.GroupMemberAddedEvent;
import com.fenvevan.client.socket.packet.groupchat.GroupMemberRemovedEvent;
import com.fenvevan.client.socket.packet.groupchat.GroupUpdatedEvent;
import com.fenvevan.client.socket.packet.groupchat.ListGroupMembersResponse;
import com.fenvevan.client.socket.packet.groupchat.ListGroupsForUser;
import com.fenvevan.client.socket.packet.groupchat.ListGroupsForUserResponse;
import com.fenvevan.client.socket.packet.groupchat.MediaMessageEvent;
import com.fenvevan.client.socket.packet.groupchat.TextMessageEvent;
import com.fenvevan.comms.future.FutureMatcher;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.comms.payload.ChatCardPayload;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.comms.payload.PayloadFactory;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.ContentResolverUtil;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public class GroupChatManager {

    /**
     * Resolver, matcher and account are taken from the transport once, in the constructor, and
     * reused by every method.
     */
    private Context mContext;
    private ClientTransport mTransport;
    private ContentResolver mResolver;
    private FutureMatcher mMatcher;
    private Account mAccount;

    /**
     * Decides per event whether membership and profile writes happen, whether the user's own
     * messages are skipped, whether rows are marked viewed, and whether notifications and
     * auto-download apply; only REALTIME enables writes, notifications and downloads.
     */
    enum GroupEventSource {
        HISTORY,
        SYNC,
        REALTIME
    }

    public GroupChatManager(Context context, ClientTransport transport) {
        mContext = context;
        mTransport = transport;
        mResolver = mContext.getContentResolver();
        mMatcher = mTransport.getGenericMatcher();
        mAccount = mTransport.getAccount();
    }

    /**
     * Every message that is not a GroupChatEvent must be a GroupChatResponse, since it is cast
     * without a check.
     */
    public void handleMessage(GroupChat message) throws Exception {

        if (message instanceof GroupChatEvent) {
            handleGroupChatEvent((GroupChatEvent) message);

        } else {
            GroupChatResponse response = (GroupChatResponse) message;

            // A result of 0 counts as success; only packet types 4 and 13 get local handling, and
            // the others are just matched.
            if (response.getResult() == 0) {

                switch (message.getPacketType()) {
                    case 4:
                        handleGroupInfo((GetGroupInfoResponse) message);
                        break;
                    case 13:
                        handleListGroupMembersResponse((ListGroupMembersResponse) message);
                        break;
                }

            } else {
                LogUtils.w("Group chat response failed packetType=" + response.getPacketType() +
                        " result=" + response.getResult() + " error=" + response.getErrorMessage());
            }

            // Every response reaches the matcher, failed or not, so a future waiting on it
            // completes either way; events never reach the matcher.
            mMatcher.matchResponse(message);
        }
    }

    /**
     * Maps each group address (column 0) to the newest message timestamp (column 1) for this
     * account's non-deleted contacts of type 27; a null or empty cursor yields an empty map, and a
     * repeated address keeps the last row read.
     */
    private Hashtable<String, Long> getLastActivityForEachGroup() {
        Hashtable<String, Long> groupActivity = new Hashtable<String, Long>();

        Uri uri = UserContract.Contacts.uriLastActivityByAccount(mAccount.getAccountId());
        String[] projection = {
                UserContract.Profiles.qualify("address"),
                "MAX(" + UserContract.Messages.qualify("timestamp") +")"
        };
        String selection = Query.Contacts.TYPE + "=? AND " + Query.Contacts.DELETED + "=0";
        String[] selectionArgs = { String.valueOf(27) };

        Cursor cursor = mResolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        groupActivity.put(cursor.getString(0), cursor.getLong(1));
                    } while(cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return groupActivity;
    }

    /**
     * The newest timestamp over all groups is the since-time for listing groups; for example
     * stored times 1000 and 2500 send 2500, while no stored messages send 0 and mark this as the
     * first history.
     */
    public void syncHistory() {
        Hashtable<String, Long> lastActivity = getLastActivityForEachGroup();

        long lastActivityTime = 0;
        for (long activity : lastActivity.values()) {
            lastActivityTime = Math.max(lastActivityTime, activity);
        }

        final boolean isFirstHistory = lastActivityTime == 0;

        GenericFuture<ListGroupsForUser, ListGroupsForUserResponse, Integer> future = mTransport.listGroupsForUser(lastActivityTime);
        future.addListener(new ClientFutureListener() {
            @Override
            public void operationComplete(ClientFuture cf) {
                // Only a succeeded listing goes on, and the same map is passed so each group's
                // history is fetched from its own newest time.
                if (future.isSucceeded()) {
                    syncGroupHistory(isFirstHistory, lastActivity, future.getResponse().getGroups());
                }
            }
            @Override
            public void exceptionCaught(ClientFuture cf, Throwable t) {
                LogUtils.e("ListGroupsForUser failed: ", t);
            }
        });
    }

    /**
     * The latch starts at the group count and each history future counts down once, on success or
     * on exception, so the waiter proceeds only after every group is done; with zero groups it
     * proceeds at once with an empty batch.
     */
    private void syncGroupHistory(final boolean isInitialSync,
                                  Hashtable<String, Long> lastActivity, GroupInfo[] groupInfo) {

        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final Hashtable<ContentProviderOperation, Runnable> notificationBatch = new Hashtable<ContentProviderOperation, Runnable>();

        final CountDownLatch latch = new CountDownLatch(groupInfo.length);

        for (GroupInfo info : groupInfo) {
            // The profile write happens on the calling thread, outside the shared batch.
            updateGroupInfo(info.getGroupId(), info);

            // Its future is not kept, so this method does not wait for the member list.
            mTransport.listGroupMembers(info.getGroupId());

            // A group with no stored messages has its history requested from 0.
            long lastActivityTime = 0;
            Long lastActivityTimeLong = lastActivity.get(info.getGroupId());
            if (lastActivityTimeLong != null) {
                lastActivityTime = lastActivityTimeLong;
            }

            final GroupInfo finalInfo = info;

            GenericFuture<GetGroupHistory, GetGroupHistoryResponse, Integer> future = mTransport.getGroupHistory(info.getGroupId(), lastActivityTime);
            future.addListener(new ClientFutureListener() {
                @Override
                public void operationComplete(ClientFuture cf) {
                    GroupFeedEntry[] feed = future.getResponse().getFeed();
                    LogUtils.i("group '" + finalInfo.getName() + "' has " + feed.length + " unread messages");

                    for (GroupFeedEntry feedEntry : feed) {
                        GroupChat gc = feedEntry.getPayload();
                        if (gc instanceof GroupChatEvent) {
                            // Events here are tagged HISTORY on the first sync and SYNC otherwise;
                            // payloads that are not events are skipped.
                            doHandleGroupChatEvent(batch, notificationBatch, (GroupChatEvent) gc, (isInitialSync ? GroupEventSource.HISTORY : GroupEventSource.SYNC));

                        }
                    }
                    // Counting down only after the loop means the waiter sees every operation this
                    // listener added.
                    latch.countDown();
                }
                @Override
                public void exceptionCaught(ClientFuture cf, Throwable t) {
                    latch.countDown();
                }
            });
        }

        // Waiting on a separate thread keeps the caller and the future callbacks from blocking
        // while the batch is applied.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();

                    ContentProviderResult[] results = null;
                    // With an empty batch no apply happens and results stays null.
                    if (batch.size() > 0) {
                        results = mResolver.applyBatch("com.fenvevan.android.user", batch);
                    }

                    // Because shouldNotify needs REALTIME and this path uses HISTORY or SYNC, the
                    // notification map stays empty here.
                    sendPendingNotifications(batch, notificationBatch, results);
                }
                catch (Exception e) {
                    // A failure in waiting, applying or notifying is only logged; notifications do
                    // not run once applyBatch throws.
                    LogUtils.e("Could not write group history", e);
                }
            }
        }, "GroupHistoryWaiter").start();
    }

    /**
     * Parses the last path segment of the result uri at idx as a long; for example ".../42" is
     * valid and ".../-1" is not. Null results, an index out of range, a missing uri or a
     * non-numeric segment are caught and give false.
     */
    private boolean isValidContentProviderInsert(ContentProviderResult[] results, int idx) {
        boolean isValid = false;
        if (results != null) {
            try {
                long id = Long.parseLong(results[idx].uri.getLastPathSegment());
                if (id != -1) {
                    isValid = true;
                }
            }
            catch (Exception ignore) { }
        }

        return isValid;
    }

    /**
     * Walking the batch by index keeps j aligned with results[j], since applyBatch returns one
     * result per operation in order.
     */
    private void sendPendingNotifications(ArrayList<ContentProviderOperation> batch, Hashtable<ContentProviderOperation, Runnable> notificationBatch, ContentProviderResult[] results) {
        // call the notification runnables
        for (int j=0; j<batch.size(); j++) {
            // Lookup uses the same operation object that doHandleGroupChatEvent stored as the key.
            Runnable notification = notificationBatch.get(batch.get(j));
            if (notification != null) {
                if (isValidContentProviderInsert(results, j)) {
                    notification.run();
                }
            }
        }
    }

    /**
     * Each realtime event gets its own batch and notification map, applied at once on the calling
     * thread.
     */
    private void handleGroupChatEvent(GroupChatEvent event) throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Hashtable<ContentProviderOperation, Runnable> notificationBatch = new Hashtable<ContentProviderOperation, Runnable>();

        doHandleGroupChatEvent(batch, notificationBatch, event, GroupEventSource.REALTIME);

        if (batch.size() > 0) {
            ContentProviderResult[] results = mResolver.applyBatch("com.fenvevan.android.user", batch);

            // The message insert is always the last operation in the batch, so its result is
            // checked. For text and media events it is the only operation, so results[0] is its
            // row, and the download below writes to that uri.
            if (isValidContentProviderInsert(results, batch.size() - 1)) {
                sendPendingNotifications(batch, notificationBatch, results);

                // The download starts only after the insert is confirmed, so the state 6 written
                // earlier always refers to an existing row.
                boolean autoDownloadMedia = shouldAutoDownloadGroupMediaEvent(event, GroupEventSource.REALTIME);
                if (autoDownloadMedia) {
                    FilePayload filePayload = new FilePayload((MediaMessageEvent) event);
                    mTransport.doDownloadMediaMessage(results[0].uri, filePayload, false);
                }

            } else {
                LogUtils.w("Unable to insert event: " + event);
            }
        }
    }

    /**
     * Only realtime events from someone else can notify. Packet types 7 and 16 notify only when
     * the affected user is this user, and 19 and 24 always do; for example, another member adding
     * this user gives true.
     */
    private boolean shouldNotify(GroupEventSource source, int packetType, String txAddress, String rxAddress) {
        boolean result = false;

        if (source == GroupEventSource.REALTIME && !mTransport.isMe(txAddress)) {
            switch(packetType) {

                case 7:
                case 16:
                    if (mTransport.isMe(rxAddress)) {
                        result = true;
                    }
                    break;

                case 19:
                case 24:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * The group's contact id is resolved from its address; when none is found (-1) no operation is
     * added and the member is silently skipped.
     */
    private void addGroupMember(ArrayList<ContentProviderOperation> batch, String contactAddress, String memberAddress) {
        long contactId = ContentResolverUtil.simpleQueryForLong(mResolver, UserContract.Contacts.uriByAddress(contactAddress, mAccount.getAccountId()), "_id", -1);
        if (contactId != -1) {
            Uri uri = UserContract.Groups.uriByGroupMember(memberAddress, contactId);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            batch.add(builder.build());
        }
    }

    /**
     * Mirrors addGroupMember with a delete, skipped in the same way when the group contact is
     * missing.
     */
    private void removeGroupMember(ArrayList<ContentProviderOperation> batch, String contactAddress, String memberAddress) {
        long contactId = ContentResolverUtil.simpleQueryForLong(mResolver, UserContract.Contacts.uriByAddress(contactAddress, mAccount.getAccountId()), "_id", -1);
        if (contactId != -1) {
            Uri uri = UserContract.Groups.uriByGroupMember(memberAddress, contactId);

            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
            batch.add(builder.build());
        }
    }

    private void doHandleGroupChatEvent(
            final ArrayList<ContentProviderOperation> batch,
            final Hashtable<ContentProviderOperation, Runnable> notificationBatch,
            final GroupChatEvent event,
            final GroupEventSource source) {
        // Sender status depends only on the event's user id, before any rx address rewrite below.
        boolean isSender = mTransport.isMe(event.getUserId());

        // The encoded event is the stored payload unless a case below replaces it.
        String payload = event.encode();
        FilePayload filePayload = null;
        int packetType = event.getPacketType();

        // Kept unless a chat card in a text message supplies its own subsystem.
        int subSystem = 300022;

        // The group is the receiver unless a membership case replaces it with the added or removed
        // user.
        String txAddress = event.getUserId();
        String rxAddress = event.getGroupId();

        switch(event.getPacketType()) {
            case 19:
                TextMessageEvent textEvent = (TextMessageEvent) event;

                payload = textEvent.getText();
                // PayloadFactory's result is cast to ChatCardPayload, so it must be a card or
                // null; a card replaces the text, the subsystem and the stored packet type.
                ChatCardPayload card = (ChatCardPayload) PayloadFactory.create(textEvent.getMetaData());
                if (card != null) {
                    payload = card.encode();
                    subSystem = card.getSubSystem();
                    packetType = card.getPayloadPacketType();
                }

                break;

            case 24:
                filePayload = new FilePayload((MediaMessageEvent) event);
                payload = filePayload.encode();
                break;

            case 7:
                rxAddress = ((GroupMemberAddedEvent) event).getUserAddedId();
                // Membership rows change only for realtime events; history and sync events are
                // still stored as message rows, and their member lists come from the
                // listGroupMembers requests in syncGroupHistory.
                if (source == GroupEventSource.REALTIME) {
                    addGroupMember(batch, event.getGroupId(), rxAddress);
                }
                break;

            case 16:
                rxAddress = ((GroupMemberRemovedEvent) event).getUserRemovedId();
                if (source == GroupEventSource.REALTIME) {
                    removeGroupMember(batch, event.getGroupId(), rxAddress);
                }
                break;

            // The profile update is written straight through the resolver, outside the batch, so
            // it stays even if the batch later fails.
            case 25:
                if (source == GroupEventSource.REALTIME) {
                    GroupUpdatedEvent updateEvent = (GroupUpdatedEvent) event;
                    GroupInfo info = new GroupInfo();
                    info.setName(updateEvent.getName());
                    info.setTopic(updateEvent.getTopic());
                    info.setAvatarId(updateEvent.getNewAvatarId());
                    updateGroupInfo(event.getGroupId(), info);
                }
                break;
        }

        // Uses the possibly card-overridden packet type, so a card whose packet type is neither 19
        // nor 24 is stored even when this user sent it.
        if (source == GroupEventSource.REALTIME && isSender && (packetType == 19 || packetType == 24)) {
            // realtime text and media messages sent by this user are not stored here
            return;
        }

        boolean autoDownloadMedia = shouldAutoDownloadGroupMediaEvent(event, source);

        int state;
        // For example, a realtime image from another member that passes the auto-download check
        // gets state 6, while a plain text from them gets 0.
        if (isSender) {
            state = 3;
        } else if (autoDownloadMedia) {
            state = 6;

            // the call to doDownloadMediaMessage() will be done later, if the insert succeeds.

        } else {
            state = 0;
        }

        Uri uri = UserContract.Messages.buildMessagesForContactUri(event.getGroupId(), mAccount.getAccountId());

        // Addresses that belong to this user are stored as the account's profile id; rows are
        // marked viewed for HISTORY events or when this user sent them.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri)
                .withValue("timestamp", event.getTimeStamp())
                .withValue("delivery_id", event.getEventId())
                .withValue("flags", 1536)
                .withValue("state", state)
                .withValue("subsystem", subSystem)
                .withValue("packet_type", packetType)
                .withValue("payload", payload)
                .withValue("tx_profile_id", mTransport.isMe(txAddress) ? mAccount.getProfileId() : txAddress)
                .withValue("rx_profile_id", mTransport.isMe(rxAddress) ? mAccount.getProfileId() : rxAddress)
                .withValue("is_sent", isSender)
                .withValue("is_viewed", (source == GroupEventSource.HISTORY || isSender) ? true : false);

        // if the message is a media message, store its file category
        if (filePayload != null) {
            builder.withValue("file_category", filePayload.getCategory());
        }

        final ContentProviderOperation operation = builder.build();
        // The message insert is added after any membership operation for the same event, keeping
        // it last as handleGroupChatEvent expects.
        batch.add(operation);

        // The packet type passed may come from a card, so a card text whose packet type is not 19
        // or 24 raises no notification.
        boolean shouldNotify = shouldNotify(source, packetType, txAddress, rxAddress);
        if (shouldNotify) {
            // Final copies are needed for capture by the anonymous Runnable, which runs later,
            // after the batch is applied.
            final FilePayload finalFilePayload = filePayload;
            final int finalPacketType = packetType;
            Runnable notification = new Runnable() {
                @Override
                public void run() {
                    // Membership events notify with an empty message.
                    String notificationMessage = "";
                    if (finalPacketType == 19) {
                        notificationMessage = ((TextMessageEvent) event).getText();
                    } else if (finalPacketType == 24) {
                        notificationMessage = finalFilePayload.getNotificationMessage(mContext);
                    }
                    mTransport.notifyMessageReceived(event.getGroupId(), event.getTimeStamp(), 1, notificationMessage, mAccount.getUserId());
                }
            };

            notificationBatch.put(operation, notification);
        }
    }



    /**
     * Always stamps last_fetched and writes only non-null name, topic and avatar, so missing
     * fields keep their stored values; for a GroupUpdatedEvent the GroupInfo is freshly built, so
     * last_modified gets whatever its unset updated value is.
     */
    private void updateGroupInfo(String address, GroupInfo info) {
        Uri uri = UserContract.Profiles.buildProfileUri(address);

        ContentValues values = new ContentValues();
        values.put("last_fetched", System.currentTimeMillis());
        if (info != null) {
            if (info.getAvatarId() != null) {
                values.put("avatar_id", info.getAvatarId());
            }
            if (info.getName() != null) {
                values.put("display_name", info.getName());
            }
            if (info.getTopic() != null) {
                values.put("status", info.getTopic());
            }
            values.put("last_modified", info.getUpdated());
        }

        mResolver.update(uri, values, null, null);
    }

    /**
     * Also called from handleMessage only on success, so the failure branch logs only when called
     * with a failed response.
     */
    private void handleGroupInfo(GetGroupInfoResponse response) {
        if (response.getResult() != 0) {
            LogUtils.w("GetGroupInfo failed: " + response);

        } else {
            updateGroupInfo(response.getGroupId(), response.getInfo());
        }
    }

    /**
     * Replaces the group's member rows in one batch: the delete of all rows for the contact comes
     * first so the inserts that follow are not removed; an empty member list simply clears the
     * group.
     */
    private void handleListGroupMembersResponse(ListGroupMembersResponse response) throws Exception {
        long contactId = ContentResolverUtil.simpleQueryForLong(mResolver, UserContract.Contacts.uriByAddress(response.getGroupId(), mAccount.getAccountId()), "_id", -1);
        if (contactId == -1) {
            LogUtils.w("Unable to find groupId=" + response.getGroupId());
        }
        else {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            Uri uri = UserContract.Groups.CONTENT_URI;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri)
                    .withSelection("contact_id=?", new String[] { String.valueOf(contactId) } );
            batch.add(builder.build());

            for (String member : response.getMembers()) {
                ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(UserContract.Groups.uriByGroupMember(member, contactId));
                batch.add(builder2.build());
            }

            if (batch.size() > 0) {
                mResolver.applyBatch("com.fenvevan.android.user", batch);
            }
        }
    }

    // Returns true if the given media message event can be auto-downloaded, without user intervention.
    // Images are always allowed; other media only below 200000 bytes.
    private boolean shouldAutoDownloadGroupMediaEvent(GroupChatEvent event, GroupEventSource source) {
        boolean result = false;

        if (event instanceof MediaMessageEvent) {
            MediaMessageEvent mediaEvent = (MediaMessageEvent) event;

            // For example a 5 MB image/jpeg or a 150000-byte file of another type qualifies, a
            // 300000-byte video does not, and nothing qualifies outside REALTIME.
            if ((mediaEvent.getPacketType() == 24) &&
                    (source == GroupEventSource.REALTIME) &&
                    (mediaEvent.getMimeType().startsWith("image/") || (mediaEvent.getFileSize() < 200000))) {
                result = true;
            }
        }

        return result;
    }

}
