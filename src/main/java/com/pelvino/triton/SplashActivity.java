/*
 * Shows a splash layout with a tinted status bar, then after one second starts MainActivity in a
 * new task without animation and finishes itself. Before scheduling that launch, onCreate
 * initializes AppPrefs, increments a launch counter stored under "KCLC", migrates data files and
 * clears notifications, all on the main thread.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AppDataHelper;

public class SplashActivity extends Activity {

  /**
   * Holds the onCreate timestamp in milliseconds until launchMainActivity turns it into an elapsed
   * duration.
   */
  private long startTime = -1;

  private void launchMainActivity() {
    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
    // setFlags replaces the flags, so only FLAG_ACTIVITY_NEW_TASK remains set
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(mainIntent);
    overridePendingTransition(0, 0);
    finish();
    // Elapsed time since onCreate minus the 1000 ms delay, e.g. launching 1030 ms after onCreate
    // leaves 30.
    startTime = System.currentTimeMillis() - startTime;
    startTime = startTime - 1000;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    startTime = System.currentTimeMillis();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_activity );
    FrameLayout flRoot = (FrameLayout) findViewById(R.id.saFlRoot);
    TextView tvSplashPoweredBy = (TextView) findViewById(R.id.saTvSplashPoweredBy);
    Window window = getWindow();
    if (window != null) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(AppUtils.getColorCompat(this, R.color.splash2_color ));
    }

    AppPrefs.initPrefs(this);
    long currTime = System.currentTimeMillis();
    int appLaunchCount = AppPrefs.getScopedInt("KCLC", 0, false);
    // The counter defaults to 0 when the key is absent, so the first launch stores 1.
    AppPrefs.putScopedInt("KCLC", appLaunchCount + 1, false);

    AppDataHelper.migrateDataFiles();
    AppDataHelper.clearNotifications(this);

    Handler handler = new Handler();
    // The Handler uses the looper of the thread running onCreate, so the launch runs on the UI
    // thread one second later.
    handler.postDelayed(() -> launchMainActivity(), 1000 );
  }
}
