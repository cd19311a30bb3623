package com.fenvevan.markup.parser;

/**
 * MXit simple markup language tag parsing
 */
public class KeyValuePair {
    /**
     * Both builders start empty and can be filled character by character.
     */
    public StringBuilder key = new StringBuilder();
    public StringBuilder value = new StringBuilder();
}
