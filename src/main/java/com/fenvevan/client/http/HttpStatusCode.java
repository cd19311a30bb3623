/*
 * GenericResponse treats OK, CREATED and ACCEPTED as success, and GenericRestResponse skips error
 * parsing on FILE_NOT_FOUND.
 */
package com.fenvevan.client.http;

/**
 * Basic Http status codes
 *
 */
public interface HttpStatusCode {

    public static final int OK = 200;
    public static final int INTERNAL_SERVER_ERROR = 500;
    int CREATED = 201;
    int ACCEPTED = 202;
    int FILE_NOT_FOUND = 404;
}
