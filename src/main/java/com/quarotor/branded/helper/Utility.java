/*
 * Static text helper: truncate("abcdef", 3) gives "abc...", and null, or text no longer than
 * maxLength, comes back unchanged.
 */
package com.quarotor.branded.helper;

public class Utility
{
    /**
     * Cuts text longer than maxLength to maxLength characters followed by "...". Shorter text is
     * returned unchanged.
     */
    public static String truncate(String text, int maxLength)
    {
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...";
    }
}
