package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

/**
 * The MXitGetExtProfileRequest command is used to retrieve extended profile attributes of users from the MXit server.
 */
public class MXitGetExtProfileRequest extends MXitRequest {

    /**
     * The Constant ATTR_START_IDX.
     */
    public static final int ATTR_START_IDX = 2;

    /**
     * Status: no data found.
     */
    public static final int STATUS_NO_DATA_FOUND = 1;
    /**
     * Status: success.
     */
    public static final int STATUS_SUCCESS = 0;

    /**
     * List of Users which this profile request is for.
     */
    private List<UserItem> msUsers = new LinkedList<UserItem>();

    /**
     * Instantiates a new mxit get ext profile request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     */
    public MXitGetExtProfileRequest(int interVersion, String msisdn) {
        super(interVersion, 57, msisdn);
    }

    /**
     * Adds the users.
     * 
     * @param msUserId
     *            the user id
     * @return the user item
     */
    public final UserItem addUser(String msUserId) {
        UserItem userItem = new UserItem(msUserId);
        msUsers.add(userItem);
        return userItem;
    }

    /**
     * Gets the users.
     * 
     * @return the users
     */
    public final List<UserItem> getUsers() {
        return this.msUsers;
    }

    /**
     * Gets the user.
     * 
     * @param userId
     *            the user id
     * @return the user
     */
    public final UserItem getUser(String userId) {
        for (UserItem item : this.msUsers) {
            if (item.getUserId().equals(userId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sets the users.
     * 
     * @param users
     *            the new users
     */
    public final void setUsers(List<UserItem> users) {
        this.msUsers.clear();
        this.msUsers.addAll(users);
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // No CR fields for this commmand
    }

    @Override
    protected void getMs(StringBuilder builder) {
        builder.append("ms=");

        int i = 0;
        for (UserItem item : this.msUsers) {
            if (i != 0) {
                builder.append((char) 0);
            }
            item.getMs(builder);
            i++;
        }
    }

    @Override
    public String toString() {
        StringBuilder returnStr = new StringBuilder();

        returnStr.append("MXitGetExtProfileRequest {" + super.toString());

        for (UserItem item : this.msUsers) {
            returnStr.append(item).append(" ");
        }
        returnStr.append("}");
        return returnStr.toString();
    }

    /**
     * An Item containing the details to get a user's profile attributes, for a specific
     * {@link MXitGetExtProfileRequest} command.
     */
    public class UserItem {

        /**
         * The Constant NUM_FIELDS.
         */
        public static final int NUM_FIELDS = 2;

        private String msUserId = "";

        private List<AttributeItem> msAttributes = new LinkedList<AttributeItem>();

        /**
         * Instantiates a new user item.
         * 
         * @param msUserId
         *            the user id
         */
        public UserItem(String msUserId) {
            this.msUserId = msUserId;
        }

        /**
         * Gets the user id.
         * 
         * @return the user id
         */
        public final String getUserId() {
            return this.msUserId;
        }

        /**
         * Sets the user id.
         * 
         * @param userId
         *            the new user id
         */
        public final void setUserId(String userId) {
            this.msUserId = userId;
        }

        /**
         * Adds the attribute.
         * 
         * @param name
         *            the name
         */
        public final void addAttribute(String name) {
            msAttributes.add(new AttributeItem(name));
        }

        /**
         * Gets the attributes.
         * 
         * @return the attributes
         */
        public final List<AttributeItem> getAttributes() {
            return this.msAttributes;
        }

        /**
         * Sets the Attributes.
         * 
         * @param attributes
         *            the new Attributes
         */
        public final void setAttributes(List<AttributeItem> attributes) {
            this.msAttributes.clear();
            this.msAttributes.addAll(attributes);
        }

        /**
         * Appends the ms item to the given StringBuilder.
         *
         * @param sb
         *            the sb
         */
        public void getMs(StringBuilder sb) {
            sb.append(this.msUserId != null ? this.msUserId : "");

            sb.append('\u0001').append(this.msAttributes.size());
            for (AttributeItem item : this.msAttributes) {
                item.getMs(sb);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("userId=[" + this.msUserId + "] ");
            for (AttributeItem item : this.msAttributes) {
                sb.append(item).append(" ");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * An attribute which is requested by the {@link MXitGetExtProfileRequest}.
     */
    public class AttributeItem {

        /**
         * The Constant NUM_FIELDS.
         */
        public static final int NUM_FIELDS = 1;

        private String name;

        /**
         * Instantiates a new attribute item.
         * 
         * @param name
         *            the name
         */
        public AttributeItem(String name) {
            this.name = name;
        }

        /**
         * Gets the name.
         * 
         * @return the name
         */
        public final String getName() {
            return this.name;
        }

        /**
         * Sets the name.
         * 
         * @param name
         *            the new name
         */
        public final void setName(String name) {
            this.name = name;
        }

        /**
         * Appends the ms item to the given StringBuilder.
         *
         * @param sb
         *            the sb
         */
        public void getMs(StringBuilder sb) {
            sb.append('\u0001').append(this.name);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("name=[" + this.name + "]");
            return sb.toString();
        }
    }
}
