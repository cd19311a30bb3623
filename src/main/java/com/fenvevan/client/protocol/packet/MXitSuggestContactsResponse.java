package com.fenvevan.client.protocol.packet;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The <code>MXitSuggestContactsResponse</code> class is a
 * {@link MXitResponse} packet for a
 * {@link MXitSuggestContactsRequest} suggested contacts
 * based on the user input.
 */
public class MXitSuggestContactsResponse extends MXitResponse {

    public static final int ATTR_START_IDX = 4;

    private int inputType;
    private int total;
    private List<String> rAttributes = new LinkedList<String>();
    private List<SuggestionItem> rSuggestions = new LinkedList<SuggestionItem>();


    public MXitSuggestContactsResponse(int packetVersion, int aSeqNo) {
        super(packetVersion, aSeqNo, 13);

    }

    public MXitSuggestContactsResponse(int packetVersion, int aSeqNo, int errorCode, String errorMsg) {
        super(packetVersion, aSeqNo, 13, errorCode, errorMsg);
    }


    /**
     * This method appends the byte content used for building the packet.
     * The format includes the following :<br>
     * <code>
     * inputType XFS numSuggestions XFS total XFS numAttributes[XFS attr #1-2-3 ...][XRS suggestion ...]
     * </code>
     * @param rec The record used to append the content to the packet
     */
    @Override
    protected void getRecords(StringBuilder rec) {

        rec.append(inputType);
        rec.append('\u0001').append(rSuggestions.size());
        rec.append('\u0001').append(total);
        rec.append('\u0001').append(rAttributes.size());
        for (String attribute : rAttributes) {
            rec.append('\u0001').append(attribute);
        }
        for (SuggestionItem item : rSuggestions) {
            rec.append('\0');//record separator
            item.getRecord(rec);
        }
    }

    @Override
    public ByteBuffer getSocketPacket(ByteBuffer buffer, boolean isUtf8Expected) {
        cmd = 13;
        return super.getSocketPacket(buffer, isUtf8Expected);

    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getNumSuggestions() {
        return rSuggestions.size();
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNumAttributes() {
        return rAttributes.size();
    }

    public final void addAttribute(String attr) {
        rAttributes.add(attr);
    }

    public final List<String> getAttributes() {
        return rAttributes;
    }

    public final SuggestionItem addSuggestion(String userId, int contactType, String searchId) {
        SuggestionItem suggItem = new SuggestionItem(userId, contactType, searchId);
        rSuggestions.add(suggItem);
        return suggItem;
    }

    public final List<SuggestionItem> getSuggestions() {
        return rSuggestions;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MXitSuggestContactsResponse {"
                + super.toString()
                + " inputType=[" + inputType + "] "
                + "numSuggestions=[" + getNumSuggestions() + "] "
                + "total=[" + getTotal() + "] "
                + "numAttributes=[" + getNumAttributes() + "] ");
        for (String attr : rAttributes) {
            sb.append(attr).append(" ");
        }
        for (SuggestionItem item : rSuggestions) {
            sb.append(item).append(" ");
        }
        sb.append("}");
        return sb.toString();    
    }

    public class SuggestionItem {
        public static final int NUM_FIELDS = 2;

        private List<String> values = new LinkedList<String>();
        private String userId;
        private int contactType;
        private String searchId;

        public SuggestionItem(String name, int type, String searchId) {
            this.userId = name;
            this.contactType = type;
            this.searchId = searchId;
        }

        public void getRecord(StringBuilder rec) {
            rec.append(userId);
            rec.append('\u0001').append(contactType);
            for (String val : values) {
                rec.append('\u0001').append(val);
            }
            if ((version >= 64) && (searchId != null)) {
                rec.append('\u0001').append(searchId);
            }
        }

        public final void addValue(String value) {
            values.add(value);
        }

        public final List<String> getValues() {
            return values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String name) {
            this.userId = name;
        }

        public int getContactType() {
            return contactType;
        }

        public void setContactType(int contactType) {
            this.contactType = contactType;
        }

        public String getSearchId() {
            return searchId;
        }

        public void setSearchId(String searchId) {
            this.searchId = searchId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("userId=[").append(userId).append("]")
                    .append("contactType=[").append(contactType).append("]")
                    .append("Values=[");
            for (String s : values) {
                sb.append(s).append(" ");
            }
            sb.append("]")
                    .append("searchId=[").append(searchId).append("]");
            return sb.toString();
        }
    }
}
