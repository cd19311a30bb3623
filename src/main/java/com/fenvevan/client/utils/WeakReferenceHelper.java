/*
 * Manages listener lists kept as Vectors of WeakReference, so registered objects can still be
 * garbage collected. Callers own the Vector and every method changes it directly. registerListener
 * adds each object once, at the front. Lookups compare referents by identity. Entries whose
 * referent has been collected are pruned by doWeakReferenceCleanUp, or by getObjectListener when
 * it reaches them.
 */
package com.fenvevan.client.utils;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class WeakReferenceHelper {

    public static final void doWeakReferenceCleanUp( Vector arrWeakReferences ) {
        if ( arrWeakReferences != null ) {
            for ( int i = 0; i < arrWeakReferences.size(); i++ ) {
                WeakReference weakReference = (WeakReference)arrWeakReferences.elementAt( i );

                // Null entries and cleared references are both removed.
                if ( weakReference == null || weakReference.get() == null ) {
                    arrWeakReferences.removeElement( weakReference );
                    // Re-check the element that moved into this slot
                    i--;
                }
            }
        }
    }

    /**
     * Matches by identity, so a null theObject matches the first cleared reference; a null entry
     * in the Vector makes this throw NullPointerException.
     */
    public static final WeakReference findWeakReference( Vector arrWeakReferences, Object theObject ) {
        for ( int i = 0; i < arrWeakReferences.size(); i++ ) {
            WeakReference weakReference = (WeakReference)arrWeakReferences.elementAt( i );

            if ( weakReference.get() == theObject ) {
                return weakReference;
            }
        }

        return null;
    }

    /**
     * When the referent is gone the entry is removed and null is returned, so the element that was
     * at index + 1 now sits at index. A caller looping by index must revisit that index. An
     * out-of-range index throws, as Vector.elementAt does.
     */
    public static final Object getObjectListener( Vector arrWeakReferences, int index ) {
        if ( arrWeakReferences.size() == 0 ) {
            return null;
        }

        WeakReference weakRef = (WeakReference)arrWeakReferences.elementAt( index );
        Object listener = weakRef.get();

        if ( listener == null ) {
            // Remove these weak refs from the list
            arrWeakReferences.removeElementAt( index );
        }

        return listener;
    }

    public static final void registerListener( Vector arrWeakReferences, Object listener ) {
        if ( findWeakReference( arrWeakReferences, listener ) == null ) {
            // New listeners go to the front, so the most recent registration sits at index 0.
            arrWeakReferences.insertElementAt( new WeakReference( listener ), 0 );
        }
    }

    public static final boolean removeWeakReference( Vector arrWeakReferences, Object theObject ) {
        for ( int i = 0; i < arrWeakReferences.size(); i++ ) {
            WeakReference weakReference = (WeakReference)arrWeakReferences.elementAt( i );

            if ( weakReference.get() == theObject ) {
                arrWeakReferences.removeElement( weakReference );
                // Clearing the removed reference makes any other holder of it see null as well.
                weakReference.clear();
                return true;
            }
        }

        return false;
    }
}
