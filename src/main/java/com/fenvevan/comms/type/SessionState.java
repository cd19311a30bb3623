/*
 * Models the client session as four states: offline, connecting, logging in and online. For
 * OFFLINE it also records why the connection dropped, as a ConnectionOfflineState. Callers set
 * that reason with setOfflineErrorState, then use canReconnect or isFatalForConnect to decide
 * whether to retry. Both enums have a toMsg that gives a string resource id for display. Each enum
 * constant is a single shared instance, so the reason stored on OFFLINE is seen by every holder of
 * OFFLINE across the process.
 */
package com.fenvevan.comms.type;

import com.fenvevan.R;

/**
 * The state of the session.
 */
public enum SessionState
{

    /** Session is offline - doesn't know status of socket or streams */
    OFFLINE,

    /** Session is in the process of starting a connection */
    CONNECTING,

    /** Session is in the process of starting a session */
    LOGGING_IN,

    /** Session is online */
    ONLINE;

    /**
     * Starts as CONN_FAILED on every constant, and only OFFLINE can change it, so the other
     * constants always report CONN_FAILED.
     */
    private ConnectionOfflineState errorState = ConnectionOfflineState.CONN_FAILED;

    public void setOfflineErrorState(ConnectionOfflineState errorState)
    {
        // Calls on CONNECTING, LOGGING_IN or ONLINE are silently ignored, and a null reason is
        // stored as given.
        if (this == SessionState.OFFLINE)
        {
            this.errorState = errorState;
        }
    }

    public ConnectionOfflineState getOfflineErrorState()
    {
        return errorState;
    }
    
    public boolean canReconnect()
    {
    	boolean result = false;
    	
    	// Only OFFLINE with PACKET_TIMEOUT or CONN_FAILED yields true. For example, OFFLINE after
    	// setOfflineErrorState(NO_NETWORK) falls to default and returns false.
    	if (this == SessionState.OFFLINE)
        {
    		switch (errorState)
    		{
				case PACKET_TIMEOUT:
				case CONN_FAILED:
					result = true;
					break;
				default:
					break;
    		}
        }
    	
    	return result;
    }

    public boolean isFatalForConnect()
    {
        // Checks the stored reason without checking the state, so a non-offline constant tests
        // CONN_FAILED and returns false.
        return ConnectionOfflineState.isFatalForConnect(errorState);
    }


    /**
     * Gets the message id corresponding for the particular status.
     *
     * @param s the session state
     * @return the {@link R.string} message id representing the status
     */
    public static int toMsg(SessionState s)
    {
        int msgId;
        // Switching on a null state throws NullPointerException, and ONLINE has no case of its
        // own, so it is handled by default.
        switch (s)
        {
            case OFFLINE:
                msgId = R.string.offline;
                break;
            case CONNECTING:
                msgId = R.string.connecting;
                break;
            case LOGGING_IN:
                msgId = R.string.logging_in;
                break;
            default:
                msgId = R.string.online;
                break;
        }
        return msgId;
    }

    public String toDebugString()
    {
        return "SESSION_STATE: " + this.toString() + " - OFFLINE_STATE: " + this.errorState.toString();
    }

    /**
     * Why an offline session ended; the fatal, resume and display checks below each accept a fixed
     * subset of these values.
     */
    public enum ConnectionOfflineState
    {
        NONE, //Connection closed w/o error

        NO_NETWORK,

        CONN_FAILED, //Error@Connections -> Don't know state of handshake @ server

        LOGIN_FAILED,

        AUTH_FAILED,

        SESSION_REPLACED, //Fatal for login error - user logged on via another device, or reconnect after long delay

        INVALID_SOCKET_ADDRESS,

        LOGOUT,

        PACKET_TIMEOUT,

        RECONNECT_LIMIT_REACHED,

        AUTO_LOGOUT; //Fatal for login error

        /**
         * True only for AUTH_FAILED, INVALID_SOCKET_ADDRESS and LOGIN_FAILED; null gives false.
         */
        static boolean isFatalForUi(ConnectionOfflineState errorState)
        {
            return errorState == ConnectionOfflineState.AUTH_FAILED ||
                    errorState == ConnectionOfflineState.INVALID_SOCKET_ADDRESS ||
                    errorState == ConnectionOfflineState.LOGIN_FAILED;
        }

        static boolean isFatalForConnect(ConnectionOfflineState errorState)
        {
            // Extends isFatalForUi with NO_NETWORK, RECONNECT_LIMIT_REACHED, SESSION_REPLACED and
            // AUTO_LOGOUT; NONE, CONN_FAILED, LOGOUT and PACKET_TIMEOUT stay non-fatal.
            return isFatalForUi(errorState) ||
                    errorState == ConnectionOfflineState.NO_NETWORK ||
                    errorState == ConnectionOfflineState.RECONNECT_LIMIT_REACHED ||
                    errorState == ConnectionOfflineState.SESSION_REPLACED ||
                    errorState == ConnectionOfflineState.AUTO_LOGOUT;
        }
        
        public static boolean isFatal(String err)
        {
        	// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        	// for null; getValueOf returns null instead.
        	ConnectionOfflineState e = valueOf(err);
        	return isFatalForUi(e);        	
        }
        
        
        public static ConnectionOfflineState getValueOf(String name)
        {
        	ConnectionOfflineState state = null;
        	
        	try
        	{
        		// Any exception from valueOf, such as for null or a misspelt name, leaves state
        		// null, so callers must check for null.
        		state = valueOf(name);
        	}
        	catch (Exception ex)
        	{
        		//We don't care about invalid values;
        	}
        	
        	return state;
        }
        
        public static boolean canResume(ConnectionOfflineState errorState)
        {
            // These are the two reasons that isFatalForConnect counts as fatal but isFatalForUi
            // does not.
            return errorState == ConnectionOfflineState.AUTO_LOGOUT ||
                    errorState == ConnectionOfflineState.SESSION_REPLACED;
        }

        public static boolean canDisplayErrorState(ConnectionOfflineState errorState)
        {
        	boolean canDisplay = false;
        	
        	// Null gives false, as do NONE, CONN_FAILED, LOGOUT and AUTO_LOGOUT; the seven listed
        	// cases give true.
        	if (errorState != null)
        	{
				switch (errorState) 
				{
					case LOGIN_FAILED:
		            case AUTH_FAILED:
		            case SESSION_REPLACED:
		            case INVALID_SOCKET_ADDRESS:
		            case PACKET_TIMEOUT:
		            case RECONNECT_LIMIT_REACHED:
		            case NO_NETWORK:
		            	canDisplay = true;
		            	break;
		            	
		            default:
		            	canDisplay = false;
		            	break;
				}
        	}
        	
            return canDisplay;
        }

        public static int toMsg(ConnectionOfflineState errorState)
        {
            // comms_error is the result for null and NONE, and INVALID_SOCKET_ADDRESS and
            // PACKET_TIMEOUT map to it explicitly; LOGOUT and AUTO_LOGOUT share log_out.
            int msgId = R.string.comms_error;
            if (errorState != null)
            {
	            switch (errorState)
	            {
	                case LOGIN_FAILED:
	                    msgId = R.string.login_failed;
	                    break;
	
	                case AUTH_FAILED:
	                    msgId = R.string.password_no_match;
	                    break;
	
	                case SESSION_REPLACED:
	                    msgId = R.string.session_replace;
	                    break;
	
	                case INVALID_SOCKET_ADDRESS:
	                    msgId = R.string.comms_error;
	                    break;
	
	                case PACKET_TIMEOUT:
	                    msgId = R.string.comms_error;
	                    break;
	
	                case RECONNECT_LIMIT_REACHED:
	                    msgId = R.string.max_reconnects_tap_try_again;
	                    break;
	
	                case NO_NETWORK:
	                    msgId = R.string.connectivity_lost;
	                    break;
	                    
	                case CONN_FAILED:
	                	msgId = R.string.connection_lost;
	                	break;
	                
	                case LOGOUT:
	                	msgId = R.string.log_out;
	                	break;
	
	                case AUTO_LOGOUT:
	                    msgId = R.string.log_out;
	                	break;

	                default:
	                	break;
	            }
            }

            return msgId;
        }
    }
}
