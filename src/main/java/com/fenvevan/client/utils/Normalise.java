/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvevan.client.utils;

public class Normalise {

}
