/*
 * Two more channel steps: the match channel's description, and a message channel built from
 * ChannelApi's message id and name at high importance.
 */
package platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import notifications.ChannelApi;

public final class PlatformHelper {
  private PlatformHelper() {
  }

  public static void configureMatchChannel(NotificationChannel channel) {
    channel.setDescription("Incoming match call alerts");
  }

  public static NotificationChannel newMessageChannel() {
    return new NotificationChannel(ChannelApi.MESSAGE_CHANNEL_ID, ChannelApi.MESSAGE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
  }
}
