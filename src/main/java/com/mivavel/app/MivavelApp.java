/*
 * Registers the app's three notification channels, match, message and general, when the
 * application starts. Each channel is opened with ChannelApi.beginChannel, configured, given sound
 * and vibration where needed, then passed to NotificationManager.createNotificationChannel.
 */
package com.mivavel.app;

import platform.PlatformHelper;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import notifications.ChannelApi;

public final class MivavelApp extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();
    // Notification channels exist only from Android 8.0 (API 26), so older versions skip all
    // setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationManager systemService = getSystemService(NotificationManager.class);
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    // Match alerts use the default ringtone sound with the ringtone usage.
    AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
    ChannelApi.beginChannel();
    NotificationChannel matchChannel = ChannelApi.newMatchChannel();
    PlatformHelper.configureMatchChannel(matchChannel);
    matchChannel.setSound(uri, audioAttrs);
    ChannelApi.enableVibration(matchChannel);
    // The pattern alternates wait and vibrate times in milliseconds: no delay, then three 1000 ms
    // buzzes separated by 500 ms pauses, 4000 ms in all.
    matchChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
    ChannelApi.applyLights(matchChannel);
    ChannelApi.applyBadge(matchChannel);
    systemService.createNotificationChannel(matchChannel);
    Uri messageUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    AudioAttributes messageAudioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build();
    ChannelApi.beginChannel();
    NotificationChannel messageChannel = PlatformHelper.newMessageChannel();
    ChannelApi.configureMessageChannel(messageChannel);
    messageChannel.setSound(messageUri, messageAudioAttrs);
    ChannelApi.enableVibration(messageChannel);
    // No delay, then two 200 ms buzzes with a 100 ms gap, 500 ms in all.
    messageChannel.setVibrationPattern(new long[]{0, 200, 100, 200});
    ChannelApi.applyLights(messageChannel);
    ChannelApi.applyBadge(messageChannel);
    systemService.createNotificationChannel(messageChannel);
    ChannelApi.beginChannel();
    // The general channel gets no sound or vibration settings here.
    NotificationChannel generalChannel = ChannelApi.newGeneralChannel();
    ChannelApi.configureGeneralChannel(generalChannel);
    systemService.createNotificationChannel(generalChannel);
  }
}
