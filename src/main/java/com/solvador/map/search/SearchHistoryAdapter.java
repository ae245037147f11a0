/*
 * Shows each query string as one row, reusing the route history row layout item_route_history and
 * its name view to hold the text.
 */
package com.solvador.map.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;

/**
 * Recent search queries, newest first, one text row each.
 */
public class SearchHistoryAdapter extends BaseListAdapter<String> {

    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This row layout is shared with RouteHistoryAdapter, so a change to
            // item_route_history or its name view id affects both lists.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_route_history, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.item_route_history_name);
        text.setText(getItem(position));
        return convertView;
    }
}
