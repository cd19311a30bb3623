/*
 * Declares a test of whether a typed source matches an untyped target object.
 */
package com.fenvevan.comms.future.Predicates;

public interface TwoElementPredicate<T> {
    public boolean match(T source, Object target);
}
