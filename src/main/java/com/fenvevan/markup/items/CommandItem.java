package com.fenvevan.markup.items;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenvevan.comms.TransportConnection;
import com.fenvevan.markup.parser.MarkupParser;
import com.fenvevan.markup.utility.AppState;
import com.fenvevan.util.LogUtils;

import java.util.regex.Pattern;

/**
 * A markup item that represents a run-able command
 */
public abstract class CommandItem extends MarkupItem implements Parcelable
{

    /**
     * Returns the type of the command.
     * 
     * @return the type of the command
     */
    protected abstract String getTypeName();


    /**
     * Performs the command's actions and marks the command as executed. Sub classes extend this.
     * 
     * @param context
     *            The execution context
     * @param appState
     *            The current MxIT App state.
     */
    public void execute(Context context, AppState appState)
    {
        // Only sets the flag; subclasses extend this with the actual work.
        executed = true;
    }


    @Override
    public String getText()
    {
        return selmsg;
    }


    @Override
    public boolean isCommandItem()
    {
        return true;
    }

    /**
     * Strips leading '(' and '.' and trailing ' ', ')' and '.'. E.g. "(Help)" gives "Help" and
     * "..Next.)" gives "Next". A middle part holding '(', ')' or '.' does not match, and the text
     * stays as is.
     */
    private static Pattern LINK_CLEANER = Pattern.compile("^[(.]*([^().]*)[ ).]*$");

    // Attributes
    public String id = "", nm = "", displaymsg = "";

    /**
     * setSelectionMsg() maps null to "".
     */
    private String selmsg = "";

    private boolean auto;

    public boolean noshow;

    // The execution state
    private boolean executed;


    @Override
    public boolean isRenderable()
    {
        return !noshow;
    }


    private void addNameValue(StringBuilder sb, String name, String value)
    {
        // The separator goes only between pairs, giving "type=a|nm=b|err=0".
        if (!TextUtils.isEmpty(sb))
        {
            sb.append("|");
        }

        sb.append(name + "=" + MarkupParser.escapeTextForReply(value));
    }


    /**
     * Creates a response string.
     * 
     * @param responseData
     *            The associated response data
     * @param error
     *            The error number of the operation
     * @return The response string :
     *         <ul>
     *         <li>Just a normal text reply if the name is empty
     *         <li>A markup string representing the command reply
     *         </ul>
     */
    protected String createResponse(String responseData, int error)
    {
        StringBuilder sb = new StringBuilder();

        // With no name the reply is plain text with escaping removed; otherwise it is name=value
        // pairs with escaped values.
        if (TextUtils.isEmpty(nm))
        {
            // If the item has no name, just add the response as txt
            sb.append(MarkupParser.removeEscapingFromReplyMsg(responseData));
        }
        else
        {
            // type=%|nm=%|res=%|err=%
            addNameValue(sb, "type", getTypeName());
            addNameValue(sb, "nm", nm);

            // res is left out when the data is empty; err is always written.
            if (!TextUtils.isEmpty(responseData))
            {
                addNameValue(sb, "res", responseData);
            }

            addNameValue(sb, "err", Integer.toString(error));
        }

        return sb.toString();
    }


    /**
     * Sends a message reply from this command item. The message type and flags depend on whether the name attribute
     * is empty.
     * 
     * @param context
     *            The android context in which the message is sent
     * @param response
     *            The associated response for this command item
     * @param appState
     *            The current MxIT state.
     */
    protected void sendMessage(final Context context, final String response, final AppState appState)
    {
        // choose the message type and flags depending on the name attribute
        int msgType = nm.equals("") ? 1000 : 7;
        // An empty nm pairs type 1000 with flag 512; otherwise type 7 with no flags.
        int msgFlags = nm.equals("") ? 512 : 0;

        if (appState.useTransportEncryptReply())
        {
            msgFlags |= 0x20;
        }
        
        // msgFlags is reassigned above, so final copies are needed for the anonymous class.
        final int finalType = msgType;
        final int finalFlags = msgFlags;

        // Send the reply once the transport service is connected
        final TransportConnection transportConnection = new TransportConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                super.onServiceConnected(name, binder);
                try
                {
                    getTransport().sendMessage(appState.getAddress(), response, finalType, finalFlags, null);
                }
                catch (Exception e)
                {
                    LogUtils.e("", e);
                }
                finally
                {
                    unbind(context);
                }
            }
        };
        // The reply is sent from onServiceConnected, not from this method.
        transportConnection.bind(context);
    }


    /**
     * Returns whether this was executed
     * 
     * @return true if the command was executed
     */
    public boolean hasExecuted()
    {
        return this.executed;
    }


    /**
     * States whether this is an automated command or if it was initiated by the user.
     * 
     * @return Will return true if this command was automatically executed, or
     *         false if it was executed by the user explicitly.
     */
    public boolean isAuto()
    {
        return auto;
    }


    @Override
    public CharSequence getCharSequence(Context context, boolean showSmallEmoticon, AppState appState)
    {
        return null;
    }


    public void setSelectionMsg(String msg)
    {
        // get rid of extra parentheses
        if (msg == null)
        {
            this.selmsg = "";
        }
        else
        {
            this.selmsg = LINK_CLEANER.matcher(msg).replaceAll("$1");
        }
    }


    public String getSelectionMsg()
    {
        return selmsg;
    }


    public final void setAuto(boolean auto)
    {
        this.auto = auto;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

        // This order must match readFromParcel exactly.
        dest.writeString(this.id);
        dest.writeString(this.nm);

        dest.writeByte((byte) (this.auto ? 1 : 0));
        dest.writeByte((byte) (this.noshow ? 1 : 0));
        dest.writeString(this.displaymsg);
        dest.writeString(this.selmsg);
        dest.writeByte((byte) ((this.executed) ? 1 : 0));

    }


    public void readFromParcel(Parcel pc)
    {
        id = pc.readString();
        nm = pc.readString();

        auto = pc.readByte() == (byte) 1;
        noshow = pc.readByte() == (byte) 1;
        displaymsg = pc.readString();
        selmsg = pc.readString();
        // The executed state survives parceling.
        this.executed = (pc.readByte() == (byte) 1) ? true : false;

    }
}
