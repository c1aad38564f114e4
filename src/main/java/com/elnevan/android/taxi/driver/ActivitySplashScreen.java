package com.elnevan.android.taxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

public class ActivitySplashScreen extends Activity {

    private SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        preference = getSharedPreferences(getResources().getString(R.string.app_name), Activity.MODE_PRIVATE);
        int startCount = preference.getInt("start_count", 0);
        // A screen recreated during the delay (e.g. rotated) is still the same start.
        if (savedInstanceState == null) {
            preference.edit().putInt("start_count", ++startCount).commit();
        }
        final Class<?> next = startCount == 1 ? ActivityGuide.class : ActivityMain.class;
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(1500);
                // Left with back, or replaced by a recreated screen, meanwhile: this one leads nowhere.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                startActivity(new Intent(ActivitySplashScreen.this, next));
                finish();
            }
        }.start();
    }

}
