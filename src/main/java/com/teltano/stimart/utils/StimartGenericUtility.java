/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.teltano.stimart.utils;

public class StimartGenericUtility {
}
