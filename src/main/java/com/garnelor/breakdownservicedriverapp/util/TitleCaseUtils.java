/*
 * Lowercases the whole string, then title-cases the first character and each character after a
 * Unicode space character, so "hELLO wORLD" becomes "Hello World"; tabs and line breaks do not
 * start a new word, and a null argument throws NullPointerException.
 */
package com.garnelor.breakdownservicedriverapp.util;

public class TitleCaseUtils
{
    public static String toTitleCase(String str)
    {

        str = str.toLowerCase();
        StringBuilder builder = new StringBuilder();
        boolean next = true;
        char[] c = str.toCharArray();

        for (char ch : c)
        {
            if (Character.isSpaceChar(ch))
            {
                next = true;
            }
            else if (next)
            {
                ch = Character.toTitleCase(ch);
                next = false;
            }

            builder.append(ch);
        }

        return builder.toString();
    }
}
