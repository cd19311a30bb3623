package com.fenvevan.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.client.socket.packet.PacketFactory;
import com.fenvevan.client.socket.packet.groupchat.GroupUpdatedEvent;
import com.fenvevan.markup.builder.MarkupBuilder;
import com.fenvevan.ui.activities.callbacks.CoreControl;

/**
 * Stateless message/chatview utility methods.
 *
 */
public class MessageUtils {

    /**
     * Default message flags.
     */
    public static long DEFAULT_MESSAGE_FLAGS = 518L;

    /**
     * Change the given name to "Me" if we sent it.
     *
     * @param c
     * @param control
     * @param sender
     * @param displayName
     * @return normalised display name
     */
    public static String normaliseDisplayName(Context c, CoreControl control, String sender, String displayName){
        // Only the shown name changes; the sender id is left as it was.
        if (control.getTransport().isMe(sender)) { //send from us
            displayName = c.getResources().getString(R.string.me_displayname);
        }
        return displayName;
    }

    /**
     * Builds a string for group chat admin messages.
     *
     * @param c
     * @param control
     * @param packetType
     * @param data
     * @param fromId
     * @param memberId
     * @param fromName
     * @param memberName
     * @return
     */
    public static CharSequence buildGroupChatAdmin(Context c, CoreControl control, int packetType, String data,
                                                   String fromId, String memberId, String fromName, String memberName) {
        Resources res = c.getResources();
        CharSequence msg = "";
        CharSequence sender, member;

        MarkupBuilder mb = new MarkupBuilder(c);
        // Names are normalised before markup is built, so the acting user appears under the "me"
        // string.
        sender = mb.build(normaliseDisplayName(c, control, fromId, fromName));
        member = mb.build(normaliseDisplayName(c, control, memberId, memberName));

        // Any other packet type returns an empty string.
        switch (packetType) {
            case 7: // member added
                msg = StringUtils.format(res.getText(R.string.groupchat_member_added), sender, member);
                break;

            case 16: // member left or removed
                // The same id on both sides means the member removed themselves. Ids are compared
                // ignoring case.
                if (fromId.equalsIgnoreCase(memberId)) {
                    msg = StringUtils.format(res.getText(R.string.groupchat_member_left), sender);
                } else {
                    msg = StringUtils.format(res.getText(R.string.groupchat_member_removed), sender, member);
                }
                break;

            case 25: // group chat updated
                // The cast relies on the factory returning a GroupUpdatedEvent for these
                // arguments.
                GroupUpdatedEvent event = (GroupUpdatedEvent)PacketFactory.create(300022, packetType, data);
                // from starts as the sender. After the first clause it becomes empty, so later
                // clauses follow "and" without repeating the name; e.g. a new avatar plus a name
                // gives "<avatar clause> and <name clause with empty sender>".
                CharSequence from = sender;

                SpannableStringBuilder updateMsg = new SpannableStringBuilder();

                if (!TextUtils.isEmpty(event.getNewAvatarId())) {
                    updateMsg.append(StringUtils.format(res.getText(R.string.groupchat_update_profile_picture), sender));
                }

                if (!TextUtils.isEmpty(event.getName())) {
                    if (updateMsg.length() > 0) {
                        updateMsg.append(" " + c.getString(R.string.groupchat_and));
                        from = "";
                    }
                    CharSequence name = mb.build(event.getName());
                    CharSequence nameMsg = res.getText(R.string.groupchat_set_name);
                    updateMsg.append(StringUtils.format(nameMsg, from, name));
                }
                if (!TextUtils.isEmpty(event.getTopic())) {
                    if (updateMsg.length() > 0) {
                        updateMsg.append(" " + c.getString(R.string.groupchat_and));
                        from = "";
                    }
                    CharSequence topic = mb.build(event.getTopic());
                    CharSequence topicMsg = res.getText(R.string.groupchat_set_topic);
                    updateMsg.append(StringUtils.format(topicMsg, from, topic));
                }

                // An event with no avatar, name or topic yields an empty message.
                msg = updateMsg;
                break;
        }
        return msg;
    }

    /**
     * Message types that do not require persisting.
     *
     * @param message
     * @param messageType
     * @return true if we need to persist the message to the db, false otherwise
     */
    public static final boolean shouldPersist(String message, int messageType) {
        // message must not be null, since it is trimmed. Blank or whitespace-only text is never
        // persisted, and neither are types 7, 17 and 1000.
        boolean persist = false;
        if (!TextUtils.isEmpty(message.trim())) {
            switch (messageType) {
                case 7:
                case 17:
                case 1000: {
                    persist = false;
                    break;
                }

                default: {
                    persist = true;
                }
            }
        }
        return persist;
    }
}
