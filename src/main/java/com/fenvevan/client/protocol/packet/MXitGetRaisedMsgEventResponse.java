/*
 * Response for command 36 that carries a user id, a time value, an id and an event number, written
 * by getRecords as four fields joined by '\1' in that order. The error constructor passes version
 * 0 and a null message and leaves the defaults.
 */
package com.fenvevan.client.protocol.packet;

/**
 * Get Raised Message Event
 */
public class MXitGetRaisedMsgEventResponse extends MXitResponse
{
    private String  userId = "";    
    private long    dateTime = 0;
    private String  id = "";
    /**
     * With no initializer this starts at 0, so the error constructor writes an empty user id, 0,
     * an empty id and 0.
     */
    private long    event;

    public MXitGetRaisedMsgEventResponse(int sequence,
                                 int errorCode)
    {
        super(0, sequence, 36, errorCode, null);
    }

    public MXitGetRaisedMsgEventResponse(int packetVersion,
                                 int sequence,
                                 String userId,
                                 long dateTime,
                                 String id,
                                 long event)
    {
        super(packetVersion, sequence, 36);
        this.userId = userId;
        this.dateTime = dateTime;
        this.id = id;
        this.event = event;          
    }

    @Override
    protected void getRecords(StringBuilder msBuf)
    {
        // The user id comes first with no leading separator; each later field is preceded by '\1'.
        msBuf.append(userId);
        msBuf.append('\1').append(dateTime);
        msBuf.append('\1').append(id);
        msBuf.append('\1').append(event);
    }

    public String getUserId()
    {
        return userId;
    }

    public long getDateTime()
    {
        return dateTime;
    }
    
    public String getId()
    {
        return id;
    }    

    public long getEvent()
    {
        return event;
    }

    @Override
    public String toString()
    {
        // The closing brace goes at the end of this string, and the next line puts the class name
        // in front.
        String s = super.toString() + " userId=[" + userId + "] dateTime=[" + dateTime + "] id=[" + id + "] event=[" + event + "]}";                  
        return "MXitGetRaisedMsgEventResponse { " + s;
    }
}
