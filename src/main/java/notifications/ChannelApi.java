/*
 * Holds the ids, display names and importance levels of three notification channels. Each helper
 * either builds one channel or sets one property on a channel it is given. The start-up test looks
 * these channels up by the same id strings.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds and configures the app's notification channels (API 26+).
 */
public final class ChannelApi {
  /**
   * A channel's id is the key the system keeps its settings under;
   * NotificationManager.getNotificationChannel finds channels by these exact strings.
   */
  public static final String MATCH_CHANNEL_ID = "incoming_match_calls";
  public static final String MATCH_CHANNEL_NAME = "Incoming match calls";
  public static final String MESSAGE_CHANNEL_ID = "messages";
  public static final String MESSAGE_CHANNEL_NAME = "Messages";
  public static final String GENERAL_CHANNEL_ID = "general";
  public static final String GENERAL_CHANNEL_NAME = "General";

  private ChannelApi() {
  }

  /** Marks the start of one channel's setup; it has no work of its own. */
  public static void beginChannel() {
  }

  /**
   * High importance lets the channel make sound and appear as a heads-up notification. The message
   * channel built in PlatformHelper uses the same level.
   */
  public static NotificationChannel newMatchChannel() {
    return new NotificationChannel(MATCH_CHANNEL_ID, MATCH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
  }

  /**
   * Default importance makes sound but does not show a heads-up notification.
   */
  public static NotificationChannel newGeneralChannel() {
    return new NotificationChannel(GENERAL_CHANNEL_ID, GENERAL_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static void configureMessageChannel(NotificationChannel channel) {
    channel.setDescription("New chat messages");
  }

  public static void configureGeneralChannel(NotificationChannel channel) {
    channel.setDescription("Other notifications");
  }

  /**
   * Each of these setters switches on one flag; the start-up test expects vibration, lights and
   * badge to be on for the match channel.
   */
  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void applyLights(NotificationChannel channel) {
    channel.enableLights(true);
  }

  public static void applyBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }
}
