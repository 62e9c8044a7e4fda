package com.quavitro.share;

/**
 * Static, mutable shared values; any class can reassign them at runtime.
 */
public class AppCodes {
    public static int codeA = 2020;
    public static int codeB = 1111;
    public static int codeC = 1453;
}
