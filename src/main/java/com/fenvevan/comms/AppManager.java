package com.fenvevan.comms;

import com.fenvevan.markup.utility.AppState;

import java.util.Hashtable;

/**
 * Caches one AppState per chat address for the lifetime of this manager.
 */
public class AppManager {
    private Hashtable<String, AppState> appStates = new Hashtable<String, AppState>();

    private ClientTransport mTransport;

    public AppManager(ClientTransport transport) {
        mTransport = transport;
    }
    
    /**
     * Gets or creates the AppState object that manages the state of an app for the given address
     * 
     * @param chatAddress the chat address
     * @param contactType the contact type
     * @return the app state
     */
    public AppState getAppState(String chatAddress, int contactType) {
    	// The lock makes the lookup and creation one step, so concurrent callers for one address
    	// get the same AppState. contactType is used only when the AppState is first created.
    	synchronized (this) {
            AppState appState = appStates.get(chatAddress);
            if (appState == null) {
                appState = new AppState(mTransport.getContext(), chatAddress, contactType);  
            }
            appStates.put(chatAddress, appState);
            return appState;  	
    	}
    }

}
