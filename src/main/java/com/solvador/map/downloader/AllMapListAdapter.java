/*
 * Adapter for the top-area list: each row shows a MapRegion's Chinese and English top-area names
 * and reuses its views through a ViewHolder.
 */
package com.solvador.map.downloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.db.entity.MapRegion;

import java.util.List;

/**
 * 全部地图列表
 */
public class AllMapListAdapter extends BaseListAdapter<MapRegion> {

    private Context context;

    public AllMapListAdapter(Context context, List<MapRegion> dataSet) {
        super(context, dataSet);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Near the end of the list, for example at position 8 of 10 rows, onLoadEnd is called.
        // loadingMore is set first, so later rows skip the call while it stays true.
        if (loadMoreEnabled && !loadingMore && position >= (dataSet.size() - 2) && onLoadEndListener!=null) {
            loadingMore = true;
            onLoadEndListener.onLoadEnd();
        }

        ViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; the holder stored as its
            // tag saves the lookups on reuse.
            convertView = View.inflate(context, R.layout.all_map_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (dataSet.size() <= 0) {
            return null;
        }
        MapRegion listObject = dataSet.get(position);

        holder.cityChinaName.setText(listObject.getTopArea_ZH());
        holder.cityEnglishName.setText(listObject.getTopArea());
        return convertView;
    }


    class ViewHolder {
        private TextView cityChinaName;
        private TextView cityEnglishName;

        ViewHolder(View view){
            cityChinaName=(TextView) view.findViewById(R.id.cityChinaName);
            cityEnglishName=(TextView) view.findViewById(R.id.cityEnglishName);
        }
    }
}
