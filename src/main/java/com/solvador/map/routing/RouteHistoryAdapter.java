/*
 * Shows each HistoryNavigationPoint as one row of item_route_history, holding the point's name.
 * Rows are inflated once and then reused through convertView.
 */
package com.solvador.map.routing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.db.entity.HistoryNavigationPoint;

/**
 * Start/end points used before, as listed on the route plan screen.
 */
public class RouteHistoryAdapter extends BaseListAdapter<HistoryNavigationPoint> {

    public RouteHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflation happens only without a reusable view. Passing false for attachToRoot leaves
        // adding the row to the list itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_route_history, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.item_route_history_name);
        // Only the point's name is shown; the row carries no other field of the point.
        nameView.setText(getItem(position).getName());
        return convertView;
    }
}
