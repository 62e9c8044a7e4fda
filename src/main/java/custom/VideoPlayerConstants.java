/*
 * Notification channel id and notification id for the player notification; VideoPlayerService
 * starts its foreground notification under notificationId.
 */
package custom;

public class VideoPlayerConstants {
    public static String channelId = "VIDEO_PLAYER_2020";
    public static int notificationId = 2021;
}
