/*
 * Returns true for null or whitespace-only strings, since trim removes leading and trailing
 * characters up to U+0020.
 */
package com.cyritec.listeningenglish.utils;

public class StringUtils {
    public static boolean isBlank(String s){
        return s == null || s.trim().equalsIgnoreCase("");
    }
}
