/*
 * Fixed integer notification identifiers, held as mutable static fields.
 */
package com.quavitro.share;

public class AppCodes {
    public static int NOTIFICATION_ID = 2020;
    public static int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 1111;
    public static int DOWNLOAD_COMPLETED_NOTIFICATION_ID = 1453;
}
