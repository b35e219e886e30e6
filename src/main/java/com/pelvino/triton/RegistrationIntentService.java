/*
 * Fetches the Firebase Cloud Messaging registration token and, when the token task completes,
 * passes it to CallHelper, records the outcome under "sentTokenToServer" in the default shared
 * preferences, and subscribes to each topic in the fixed list. onHandleIntent only starts the
 * request, and handleTokenTask runs later from the completion listener, so the flag is written
 * after onHandleIntent has returned.
 */
package com.pelvino.triton;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {

  private static final String logTag = RegistrationIntentService.class.getSimpleName();

  /**
   * Topics subscribed after each successful token fetch; adding a name here subscribes every
   * device that registers.
   */
  private static final String[] topics = { "global" };

  public RegistrationIntentService() {
    super(logTag);
  }

  private void handleTokenTask(Task<String> task) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    if (task.isSuccessful()) {
      String token = task.getResult();
      sendRegistrationToServer(token);
      // Reached only if CallHelper.updateDeviceToken returns without throwing.
      sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
      // Subscribe to topic channels
      try {
        subscribeTopics(token);
      }
      catch (Exception e) {
      }
    } else {
      sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }
  }

  private void sendRegistrationToServer(String token) {
    Log.v(logTag, "sendRegistrationToServer token:" + token);
    CallHelper.updateDeviceToken(token);
  }

  private void subscribeTopics(String token) {
    for (String topic : topics) {
      FirebaseMessaging.getInstance()
          .subscribeToTopic(topic);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    try {
      // Request the token; it is handled asynchronously once the task completes
      FirebaseMessaging.getInstance()
          .getToken().addOnCompleteListener(task -> handleTokenTask(task));

      // handleTokenTask records whether the token was sent once the task completes.
    } catch (Exception e) {
      // Covers a failure while starting the request; asynchronous failures reach the else branch
      // of handleTokenTask instead.
      sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }
  }
}
