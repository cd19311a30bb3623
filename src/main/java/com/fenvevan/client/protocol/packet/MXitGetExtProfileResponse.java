package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Get Extended Profile Response
 */
public class MXitGetExtProfileResponse extends MXitResponse
{
    /**
     * Users in the order they are written by getRecords. Access is locked on this list, but
     * getUsers hands out the list itself, not a copy.
     */
    private List<UserItem>  msUsers     = new ArrayList<UserItem>();

    // index where the start of record is
    public static final int ATTR_START_IDX = 2;

    /**
     * User Item
     */
    public class UserItem
    {
        private String              msUserId           = "";
        /**
         * Attribute order here is the order written on the wire. Every access locks on this list.
         */
        private List<AttributeItem> rAttributes = new ArrayList<AttributeItem>();

        /**
         * Matches the two leading fields getRecord writes: the user id and the attribute count.
         */
        public static final int     NUM_FIELDS             = 2;

        /**
         * Constructor
         *
         * @param msUserId Contact address (e.g. MSISDN)
         */
        public UserItem(String msUserId)
        {
            this.msUserId = msUserId;
        }

        /**
         * Get the user id
         *
         * @return String
         */
        public final String getUserId()
        {
            return msUserId;
        }

        /**
         * Set user id
         *
         * @param userId String
         */
        public final void setUserId(String userId)
        {
            this.msUserId = userId;
        }

        /**
         * Add attribute
         *
         * @param name   String
         * @param value  String
         * @param status int
         */
        public final void addAttribute(String name, String value, int status)
        {
            // Stored names are later compared with item.getName().equals(...), so a null name here
            // would make later lookups throw.
            if (name == null)
            {
                throw new IllegalArgumentException("'name' can not be null");
            }

            // An existing name is updated in place, so each name appears at most once per user and
            // keeps its original position.
            synchronized (rAttributes)
            {
                AttributeItem item = getAttribute(name);

                if (item != null)
                {
                    // update
                    item.setValue(value);
                    item.setStatus(status);
                }
                else
                {
                    // new
                    rAttributes.add(new AttributeItem(name, value, status));
                }
            }
        }

        /**
         * Remove attribute
         *
         * @param name String
         */
        public final void removeAttribute(String name)
        {
            synchronized (rAttributes)
            {
                for (int i = 0; i < rAttributes.size(); i++)
                {
                    AttributeItem item = rAttributes.get(i);
                    if (item.getName().equals(name))
                    {
                        rAttributes.remove(i);
                    }
                }
            }
        }

        /**
         * Get attribute
         *
         * @param name String
         * @return AttributeItem
         */
        public final AttributeItem getAttribute(String name)
        {
            synchronized (rAttributes)
            {
                for (AttributeItem item : rAttributes)
                {
                    if (item.getName().equals(name))
                    {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Get list of attributes
         *
         * @return AttributeItem[]
         */
        public final AttributeItem[] getAttributes()
        {
            synchronized (rAttributes)
            {
                // Returns a new array, so callers can iterate it without holding the lock.
                return rAttributes.toArray(new AttributeItem[rAttributes.size()]);
            }
        }

        public final void setAttributes(List<AttributeItem> attributes)
        {
            synchronized (rAttributes)
            {
                // Replaces the contents rather than the list object, so the lock object stays the
                // same. Elements are copied in; later changes to the caller's list are not seen.
                rAttributes.clear();
                rAttributes.addAll(attributes);
            }
        }

        /**
         * Get Record
         *
         * @param rec Buffer to append data to
         */
        public void getRecord(StringBuilder rec)
        {
            // recordID
            rec.append((msUserId != null ? msUserId : "")).append('\1');

            // Attributes
            int pos = rec.length();
            // Null entries are skipped, so the count is only known after the loop. It is then
            // inserted just after the user id's separator.
            int numItems = 0;
            synchronized (rAttributes)
            {
                for (AttributeItem item : rAttributes)
                {
                    // NULL entries should be skipped
                    if (item != null)
                    {
                        item.getRecord(rec);
                        numItems++;
                    }
                }
                // For id "u1" with attributes (a, x, 0) and (b, y, 1) the record is u1 \1 2 \1 a
                // \1 x \1 0 \1 b \1 y \1 1. With no attributes it is u1 \1 0.
                rec.insert(pos, numItems);
            }
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("userId=[" + msUserId + "] ");
            synchronized (rAttributes)
            {
                for (AttributeItem item : rAttributes)
                {
                    sb.append(item).append(" ");
                }
            }
            return sb.append("}").toString();
        }
    }

    /**
     * Attribute Item
     */
    public class AttributeItem
    {
        private String name;
        private String value;
        private int    status;

        /**
         * Matches the three fields getRecord writes: name, value and status.
         */
        public static final int NUM_FIELDS = 3;

        public AttributeItem(String name, String value, int status)
        {
            this.name = name;
            this.value = value;
            this.status = status;
        }

        /**
         * Get Record
         *
         * @param rec Buffer to append data to
         */
        public void getRecord(StringBuilder rec)
        {
            // Each field is written with a leading \1, so items follow the count directly with no
            // extra separator.
            rec.append('\1').append(name);
            rec.append('\1').append(value);
            rec.append('\1').append(status);
        }

        @Override
        public String toString()
        {
            return "name=[" + name + "] value=[" + value + "] status=[" + status + "]";
        }

        /**
         * @return the name
         */
        public final String getName()
        {
            return name;
        }

        /**
         * @param name the name to set
         */
        public final void setName(String name)
        {
            this.name = name;
        }

        /**
         * @return the value
         */
        public final String getValue()
        {
            return value;
        }

        /**
         * @param value the value to set
         */
        public final void setValue(String value)
        {
            this.value = value;
        }

        /**
         * @return the status
         */
        public final int getStatus()
        {
            return status;
        }

        /**
         * @param status the status to set
         */
        public final void setStatus(int status)
        {
            this.status = status;
        }
    }

    /**
     * Constructor
     *
     * @param packetVersion Packet version
     * @param sequence      Packet sequence number
     */
    public MXitGetExtProfileResponse(int packetVersion,
                                     int sequence)
    {
        super(packetVersion, sequence, 57);
    }

    /**
     * Add user details
     *
     * @param msUserId String
     * @return UserItem
     */
    public final UserItem addUser(String msUserId)
    {
        // Ids are not checked for duplicates. Adding the same id twice writes two records, and
        // getUser returns the first.
        UserItem user = new UserItem(msUserId);
        synchronized (msUsers)
        {
            msUsers.add(user);
        }
        return user;
    }

    /**
     * Get list of users
     *
     * @return List of UserItems
     */
    public final List<UserItem> getUsers()
    {
        return msUsers;
    }

    /**
     * Get the specified user details.
     * 
     * @return UserItem matching the given userId, or null if not found.
     * @param userId userId of the user to fetch
     */
    public final UserItem getUser(String userId)
    {
        synchronized (msUsers)
        {
            for (UserItem item : msUsers)
            {
                if (item.getUserId().equals(userId))
                {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * @see com.fenvevan.client.protocol.packet.MXitResponse#getSocketPacket(java.nio.ByteBuffer, boolean)
     * 
     *      Override to downgrade if necessary
     */
    @Override
    public ByteBuffer getSocketPacket(ByteBuffer msBuf, boolean isUtf8)
    {
        // Below version 59 the packet goes out under command 26, the code MXitGetProfileResponse
        // uses. The change to cmd stays on this object.
        if (version < 59)
        {
            // Client does not support cmd GetExtProf, backwards compatibility will call GetProfile
            cmd = 26;
        }
        return super.getSocketPacket(msBuf, isUtf8);
    }

    /**
     * Get Records. Used for backwards compatibility, changes records back to v58 GET_PROFILE response
     */
    @Override
    protected void getRecords(StringBuilder rec)
    {
        synchronized (msUsers)
        {
            // This threshold must match getSocketPacket, or the command code and the body layout
            // will disagree.
            if (version < 59)
            {
                // Client does not support cmd GetExtProf, backwards compatibility will call GetProfile
                MXitGetProfileResponse resp = new MXitGetProfileResponse(sequence, errorCode, errorMsg);

                // Only the first user is sent in the old layout. With no users, the fields keep
                // their defaults.
                AttributeItem[] attrs = msUsers.isEmpty() ? new AttributeItem[0] : msUsers.get(0).getAttributes();
                for (AttributeItem att : attrs)
                {
                    // NULL entries should be skipped
                    if (att == null)
                    {
                        continue;
                    }
                    String s = att.getName();
                    // Only attributes with status 0 are carried over. Names other than the four
                    // below are dropped.
                    if (att.getStatus() == 0)
                    {
                        if (s.equals("fullname"))
                        {
                            resp.setRName(att.getValue());
                        }
                        else if (s.equals("hidenumber"))
                        {
                            // Only the exact value "1" maps to true. Any other value gives false.
                            resp.setRHiddenMsisdn(att.getValue().equals("1"));
                        }
                        else if (s.equals("birthdate"))
                        {
                            resp.setRDateOfBirth(att.getValue());
                        }
                        else if (s.equals("gender"))
                        {
                            resp.setRMale(att.getValue().equals("1"));
                        }
                    }
                }
                // Fields with no matching attribute keep the MXitGetProfileResponse defaults:
                // empty name, number not hidden, null birth date, male.
                resp.getRecords(rec);
            }
            else
            {
                int counter = 0;
                for (UserItem item : msUsers)
                {
                    // add spacer for record separator
                    if (counter != 0)
                    {
                        // Users are separated by \0, with none before the first or after the last:
                        // rec1 \0 rec2.
                        rec.append('\0');
                    }
                    item.getRecord(rec);
                    counter++;
                }
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("MXitGetExtProfileResponse {" + super.toString() + " ");
        synchronized (msUsers)
        {
            for (UserItem item : msUsers)
            {
                sb.append(item).append(" ");
            }
        }
        return sb.append("}").toString();
    }

}
