/*
 * Holds the one global switch read by Logger before any logging.
 */
package com.cyritec.listeningenglish.utils;

public class LogConfig {
    public static boolean debugEnabled = true;
}
