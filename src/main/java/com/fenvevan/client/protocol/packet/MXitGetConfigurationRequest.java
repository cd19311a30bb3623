package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

/**
 * The MXitGetConfigurationRequest command is used to get configuration setting from the MXit server.
 */
public class MXitGetConfigurationRequest extends MXitRequest {

    /**
     * Names of the configuration attributes to request.
     */
    private List<String> attributes = new LinkedList<String>();

    /**
     * Instantiates a new mxit get configuration request.
     * 
     * @param interVersion
     *            the inter version
     * @param msisdn
     *            the msisdn
     */
    public MXitGetConfigurationRequest(int interVersion, String msisdn) {
        super(interVersion, 15, msisdn);
    }

    /**
     * Adds an attribute to get the value of.
     * 
     * @param name
     *            the name
     */
    public final void addAttribute(String name) {
        this.attributes.add(name);
    }

    /**
     * Gets the attributes.
     * 
     * @return the attributes
     */
    public final List<String> getAttributes() {
        return this.attributes;
    }

    /**
     * Sets the attributes.
     * 
     * @param attributes
     *            the new attributes
     */
    public void setAttributes(List<String> attributes) {
        this.attributes.clear();
        this.attributes.addAll(attributes);
    }

    @Override
    protected void getCr(StringBuilder builder) {
        // No CR fields for this commmand
    }

    @Override
    protected void getMs(StringBuilder builder) {
        builder.append("ms=");
        builder.append(this.attributes.size());

        for (String item : this.attributes) {
            builder.append('\u0001').append(item);
        }
    }

    @Override
    public String toString() {
        StringBuilder returnStr = new StringBuilder();
        returnStr.append("MXitGetConfigurationRequest {" + super.toString());
        // MS Data
        returnStr.append(" numAttributes=[" + this.attributes.size() + "] ");

        // Items.
        for (String item : this.attributes) {
            returnStr.append(item).append(" ");
        }
        returnStr.append("}");
        return returnStr.toString();
    }
}
