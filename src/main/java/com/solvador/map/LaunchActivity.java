/*
 * A splash screen that waits for both a two-second timer and a one-off database seeding step
 * before moving on. onCreate starts the timer on the main-thread Handler and runs initRun on a new
 * thread. initRun imports region, city index and category map data only for tables that are empty,
 * then posts back to the main thread. Each path sets its flag and calls tryToFinish, so the screen
 * advances when the slower of the two completes, in either order.
 */
package com.solvador.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solvador.map.base.BaseActivity;
import com.solvador.map.db.DBHelper;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.CityIndex;
import com.solvador.map.db.entity.MapRegion;

public class LaunchActivity extends BaseActivity {

    public static final String KEY_FIRST_LAUNCH = "first_launch_app";
    Handler mHandler = new Handler();
    private boolean timeUp = false;
    private boolean initFinished = false;
    private Runnable initRun = new Runnable() {
        @Override
        public void run() {
            // A count of 0 means the table is empty, so each import runs on first launch or after
            // its table was emptied, not on every start.
            if (MapRegion.count(MapRegion.class) <= 0) {
                DBHelper.importRegion(getApplicationContext());
            }

            if (CityIndex.count(CityIndex.class) <= 0) {
                DBHelper.importCityIndex(getApplicationContext());
            }

            if (CategoryMap.count(CategoryMap.class) <= 0) {
                DBHelper.importCategoryMap(getApplicationContext());
            }
            // Setting the flag through the main Handler keeps both flags and tryToFinish on the
            // main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initFinished = true;
                    tryToFinish();
                }
            });
        }
    };


    private Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            timeUp = true;
            tryToFinish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        setStatusBarTranslucent(false);
        // The splash stays up for at least 2000 ms, even when the imports finish sooner.
        mHandler.postDelayed(timeRun, 2000);
        new Thread(initRun).start();
    }

    /**
     * Reached on the main thread via the timer and via initRun's post, so it acts only once, when
     * both flags are set. The first launch goes to WelcomeActivity and then clears the flag.
     */
    void tryToFinish() {
        if (timeUp && initFinished) {
            boolean isFirst = App.prefs().getBoolean(KEY_FIRST_LAUNCH, true);
            startActivity(new Intent(getBaseContext(),
                    isFirst ? WelcomeActivity.class : MapActivity.class)
                    .putExtra(KEY_FIRST_LAUNCH, isFirst));
            if (isFirst) {
                App.prefs().edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
            }
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }
}
