package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

/**
 * The MXitGetConfigurationResponse command is only sent in response to the {@link MXitGetConfigurationRequest} command.
 * It returns the configuration setting values which was requested.
 */
public class MXitGetConfigurationResponse extends MXitResponse {

    /**
     * Attributes and values which was retrieved by the {@link MXitGetConfigurationRequest}.
     */
    private List<AttributeItem> msAttributes = new LinkedList<AttributeItem>();

    /**
     * Instantiates a new mxit get configuration response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     */
    public MXitGetConfigurationResponse(int interVersion, int seqNumber) {
        super(interVersion, seqNumber, 15);
    }

    /**
     * Instantiates a new mxit get configuration response.
     * 
     * @param interVersion
     *            the inter version
     * @param seqNumber
     *            the seq number
     * @param errorCode
     *            the error code
     * @param errDesc
     *            the err desc
     */
    public MXitGetConfigurationResponse(int interVersion, int seqNumber, int errorCode, String errDesc) {
        super(interVersion, seqNumber, 15, errorCode, errDesc);
    }

    @Override
    protected void getRecords(StringBuilder builder) {
        builder.append('\u0001').append(this.msAttributes.size());

        for (AttributeItem item : this.msAttributes) {
            item.getMs(builder);
        }
    }

    /**
     * Adds the attribute.
     * 
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public final void addAttribute(String name, String value) {
        this.msAttributes.add(new AttributeItem(name, value));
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
     * Sets the attributes.
     * 
     * @param attributes
     *            the new attributes
     */
    public void setAttributes(List<AttributeItem> attributes) {
        this.msAttributes.clear();
        this.msAttributes.addAll(attributes);
    }

    @Override
    public String toString() {
        StringBuilder returnStr = new StringBuilder();

        returnStr.append("MXitGetConfigurationResponse {" + super.toString());

        for (AttributeItem item : this.msAttributes) {
            returnStr.append(item).append(" ");
        }
        returnStr.append("}");
        return returnStr.toString();
    }

    /**
     * An attribute and its values which was retrieved by the {@link MXitGetConfigurationRequest}.
     */
    public class AttributeItem {

        /**
         * The Constant NUM_FIELDS.
         */
        public static final int NUM_FIELDS = 2;

        private String name;
        private String value;

        /**
         * Instantiates a new attribute item.
         * 
         * @param name
         *            the name
         * @param value
         *            the value
         */
        public AttributeItem(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Appends the ms item to the given StringBuilder.
         *
         * @param sb
         *            the sb
         */
        public void getMs(StringBuilder sb) {
            sb.append('\u0001').append(this.name);
            sb.append('\u0001').append(this.value);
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
         * Gets the value.
         * 
         * @return the value
         */
        public final String getValue() {
            return this.value;
        }

        /**
         * Sets the value.
         * 
         * @param value
         *            the new value
         */
        public final void setValue(String value) {
            this.value = value;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("name=[" + this.name + "] ");
            sb.append("value=[" + this.value + "]");
            return sb.toString();
        }
    }
}
