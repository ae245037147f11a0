/*
 * Wraps the my-position ImageButton. A click turns location on when it is off and then always asks
 * LocationState to advance to its next mode. update(int) maps a mode number to the icon shown, and
 * starts it when that icon is an animation.
 */
package com.solvador.map.widget;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.util.ui.Graphics;
import com.ralvalor.lib.maps.LocationState;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.util.ThemeUtils;

public class LocationButton {
    private final ImageButton mButton;

    public LocationButton(View locationBtn) {
        mButton = (ImageButton) locationBtn;

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location is switched on and LocationHelper restarted before the mode switch, so
                // the new mode applies with location running.
                if (!LocationState.isTurnedOn()) {
                    MapActivity.enableLocation();
                    LocationHelper.INSTANCE.setShouldResolveErrors(true);
                    LocationHelper.INSTANCE.restart();
                }
                LocationState.INSTANCE.nativeSwitchToNextMode();
            }
        });
    }

    public void update(int state) {
        Drawable image;
        // States 1 and 2 share one icon, 3 and 4 use icons tinted with colorAccent, 0 uses a
        // drawable taken from the theme, and any other value throws.
        switch (state) {
            case 2:
            case 1:
                image = Graphics.tint(mButton.getContext(), R.drawable.ic_not_follow);
                break;

            case 3:
                image = Graphics.tint(mButton.getContext(), R.drawable.ic_follow, R.attr.colorAccent);
                break;

            case 4:
                image = Graphics.tint(mButton.getContext(), R.drawable.ic_follow_and_rotate, R.attr.colorAccent);
                break;

            case 0:
                image = mButton.getResources().getDrawable(ThemeUtils.getResource(mButton.getContext(), R.attr.myPositionButtonAnimation));
                break;

            default:
                throw new IllegalArgumentException("Invalid button state: " + state);
        }

        mButton.setImageDrawable(image);

        // An AnimationDrawable does not run until start() is called; other drawables are shown as
        // they are.
        if (image instanceof AnimationDrawable) {
            ((AnimationDrawable) image).start();
        }
    }
}
