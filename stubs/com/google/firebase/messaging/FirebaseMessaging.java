// Stand-in for Firebase Cloud Messaging: a real push token needs Google's servers, which no machine
// here reaches. It keeps only what the app calls: getInstance() and getToken(), whose token is made
// once on this device (a random id kept in the app's preferences) and returned as a completed Task.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private FirebaseMessaging() {
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public Task<String> getToken() {
    SharedPreferences prefs = ActivityThread.currentApplication()
        .getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString();
      prefs.edit().putString("token", token).apply();
    }
    return Tasks.forResult(token);
  }
}
