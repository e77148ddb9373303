/*
 * Exception thrown by the user manager, carrying a message and optionally the failure that caused
 * it.
 */
package com.caltarex.uaprof.user;

import com.caltarex.uaprof.UAProfException;

/**
 * Represents a user manager exception.
 */
public class UserManagerException extends UAProfException
{
    public UserManagerException(String message)
    {
        super(message);
    }

    /**
     * UserManager uses this form to keep the store or profile failure as the cause.
     */
    public UserManagerException(String message, Throwable source)
    {
        super(message, source);
    }
}
