/*
 * Shows the welcome layout. Its start button opens MapActivity, finishes this screen and fades
 * between the two.
 */
package com.solvador.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvador.map.base.BaseActivity;

/**
 * First-launch welcome screen; its button goes on to the map screen.
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        findViewById(R.id.welcome_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The first-launch flag defaults to true here, unlike the false default MapActivity uses.
        startActivity(new Intent(this, MapActivity.class)
                .putExtra(LaunchActivity.KEY_FIRST_LAUNCH,
                        getIntent().getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, true)));
        finish();
        // Called after startActivity and finish, so the fade replaces the default window
        // animation.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
