/*
 * Static helpers for login strings. Two lowercase a login and differ only on null: one returns
 * null, the other throws IllegalArgumentException. The other two look for a backslash separator,
 * either stripping text up to it or reporting whether it is present.
 */
package com.hp.tis.ewo.services.usermanagement;

public class   UserManagementUtils
{

    public static String normalizeLogin(String login)
    {
        if (login != null)
        {
            return login.toLowerCase();
        }
        else
        {
            return null;
        }
    }

    public static String normalizeLoginCheckNull(String login) throws IllegalArgumentException
    {
        if (login != null)
        {
            return login.toLowerCase();
        }
        else
        {
            throw new IllegalArgumentException("login is null");
        }
    }

    public static String getUsernameWithoutDomain(String login)
    {
        if (login != null)
        {
            if (login.indexOf('\\') != -1)
            {
                // Only the first backslash splits, so "DOM\a\b" yields "a\b".
                return login.substring(login.indexOf('\\') + 1);
            }
            else return login;
        }
        else
        {
            return login;
        }
    }

    public static boolean isDomainAttached(String login)
    {
        return login != null && login.indexOf('\\') != -1;
    }
}
