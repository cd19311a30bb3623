package com.fenvevan.client.protocol.packet;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>The <code>MXitSuggestContactsRequest</code> class defines a request for getting
 * contact suggestions based on the user input. For example the user typing the first
 * 3 alphabets of a contact name to a search box.
 */
public class MXitSuggestContactsRequest extends MXitRequest {

    public static final int ATTR_START_IDX = 5;

    public int inputType;
    public String input;
    public int numSuggestions;
    public int startIndex;
    private List<String> msAttributes = new LinkedList<String>();


    /**
     * Construct a <code>MXitSuggestContactsRequest</code> to be sent to Mxit server.
     *
     * @param packetVersion Mxit supported packet version to use.
     */
    public MXitSuggestContactsRequest(int packetVersion, String phoneName) {
        super(packetVersion, 13, phoneName);

    }

    public final void addAttribute(String attr) {
        msAttributes.add(attr);
    }

    public final List<String> getAttributes() {
        return msAttributes;
    }

    public void setAttributes(List<String> namesList) {
        msAttributes.clear();
        msAttributes.addAll(namesList);
    }

    @Override
    protected void getCr(StringBuilder cr) {

    }

    /**
     * This method appends the byte content used for building the packet.
     * The format packet includes the following :<br>
     * <code>
     * ms=inputType XFS input XFS suggestions XFS startIndex XFS numAttributes[XFS attr #1-2-3 ...]
     * </code>
     * @param ms The stringbuilder used to append the content to the packet
     */
    @Override
    protected void getMs(StringBuilder ms) {
        ms.append("ms=");

        ms.append(inputType).append('\u0001');
        ms.append(input).append('\u0001');
        ms.append(numSuggestions).append('\u0001');
        ms.append(startIndex).append('\u0001');
        ms.append(msAttributes.size());
        for (String attribute : msAttributes) {
            ms.append('\u0001').append(attribute);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MXitSuggestContactsRequest {" + super.toString());
        sb.append(" inputType=[" + inputType + "] ");
        sb.append(" input=[" + input + "] ");
        sb.append(" numsuggestions=[" + numSuggestions + "] ");
        sb.append(" startIndex=[" + startIndex + "] ");
        sb.append(" numAttributes=[" + msAttributes.size() + "] ");
        for (String attribute : msAttributes) {
            sb.append(attribute).append(" ");
        }
        sb.append("}");
        return sb.toString(); 

    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public int getNumSuggestions() {
        return numSuggestions;
    }

    public void setNumSuggestions(int numSuggestions) {
        this.numSuggestions = numSuggestions;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Returns the item corresponding to the specified attribute string if it exists
     * in the list of attributes.
     *
     * @param attribute the specified attribute for which we return the item.
     * @return the item corresponding to the specified attribute string, or null.
     */
    public final String getItem(String attribute) {
        String item = null;
        for (String s : msAttributes) {
            if (s.equals(attribute)) {
                item = s;
                break;
            }
        }
        return item;
    }
}
