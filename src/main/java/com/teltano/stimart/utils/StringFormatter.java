package com.teltano.stimart.utils;

/**
 * Builds display names from a format resource where %1$s is the name and %2$s the first name.
 */
public class StringFormatter {

    /**
     * Null parts are formatted as empty strings, and trim removes the space a missing part leaves,
     * so a null first name with "%2$s %1$s" gives just the name.
     */
    public static String nameFormat(String format, String name, String firstname) {
        if (name == null) {
            name = "";
        }
        if (firstname == null) {
            firstname = "";
        }
        return String.format(format, name, firstname).trim();
    }
}
