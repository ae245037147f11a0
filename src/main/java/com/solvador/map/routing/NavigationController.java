package com.solvador.map.routing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvador.map.R;
import com.ralvalor.lib.maps.routing.RoutingInfo;

/**
 * The navigation panel: north indicator, distance to the next turn, distance and time left.
 */
public class NavigationController {
    private final TextView mNorthView;
    private final TextView mTurnView;
    private final TextView mTargetView;
    private final TextView mTimeView;

    public NavigationController(View root) {
        ViewGroup container = (ViewGroup) root.findViewById(R.id.map_nav_container);
        View panel = LayoutInflater.from(root.getContext()).inflate(R.layout.navigation_controller, container, false);
        container.addView(panel);
        mNorthView = (TextView) panel.findViewById(R.id.nav_panel_north);
        mTurnView = (TextView) panel.findViewById(R.id.nav_panel_turn);
        mTargetView = (TextView) panel.findViewById(R.id.nav_panel_target);
        mTimeView = (TextView) panel.findViewById(R.id.nav_panel_time);
    }

    /**
     * @param north the heading in degrees from north; the indicator turns to point north
     */
    public void updateNorth(Double north) {
        mNorthView.setRotation(-north.floatValue());
    }

    /**
     * @param info what is left of the followed route; null while no route is followed
     */
    public void update(RoutingInfo info) {
        if (info == null) {
            return;
        }
        mTurnView.setText(mTurnView.getContext().getString(R.string.nav_panel_turn, info.distToTurn, info.turnUnits));
        mTargetView.setText(mTargetView.getContext().getString(R.string.nav_panel_target, info.distToTarget, info.targetUnits));
        mTimeView.setText(RoutingControllerImpl.formatRoutingTime(info.totalTimeInSeconds, R.dimen.nav_panel_units_text_size));
    }
}
