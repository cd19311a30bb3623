/*
 * Keeps a static registry of listener vectors, each held through a WeakReference so that
 * registering does not keep a list reachable. cleanupWeakReferences asks WeakReferenceHelper to
 * tidy each list that still resolves.
 */
package com.fenvevan.client.utils;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class WeakReferenceManager
{
    /**
     * Holds WeakReference wrappers, not the lists themselves.
     */
    private static final Vector listeners = new Vector(1);
    
    /**
     * Cleans up weak references in the listener list
     */
    public static final void cleanupWeakReferences()
    {
        // Walking from the end means that if the entry at i is removed during the pass, no index
        // still to be visited shifts.
        for (int i = listeners.size() - 1; i >= 0; i--)
        {
            Vector listener = (Vector) WeakReferenceHelper.getObjectListener(listeners, i);
            if (listener != null)
            {
                WeakReferenceHelper.doWeakReferenceCleanUp(listener);
            }
        }
    }
    
    /**
     * Register weak list
     * @param listenerList
     */
    public static final void registerListenerList(Vector listenerList)
    {
        WeakReference reference = new WeakReference(listenerList);
        
        listeners.addElement(reference);
    }
    
    /**
     * Unregister listener list reference
     * @param listenerList
     */
    public static final void unregisterListenerList(Vector listenerList)
    {
        WeakReferenceHelper.removeWeakReference(listeners, listenerList);
    }
}
