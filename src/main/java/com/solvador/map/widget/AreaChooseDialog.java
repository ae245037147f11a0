/*
 * Shows a dialog anchored to the bottom of the window that lists map areas taken from the root of
 * MapManager's item tree, and passes the area the user taps to an OnAreaChooseListener. initView
 * inflates the layout and wires the clicks; initData fills the shared areas list, sorts it and
 * sets an adapter that reads that same list. initData relies on initView having already assigned
 * lv_area_choose. Every tap, whether on an area, on the group container or on the download-more
 * text, ends by dismissing the dialog.
 */
package com.solvador.map.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.util.statistics.Statistics;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AreaChooseDialog extends BaseDialog {
    private ListView lv_area_choose;
    private LinearLayout ll_listgroup;
    /**
     * Starts empty; setAreas replaces it, and any entries set before initData runs stay in the
     * list next to the root items that initData appends, and are sorted with them.
     */
    private ArrayList<CountryItem> areas = new ArrayList<>();
    private Context mContext;
    private OnAreaChooseListener listener;
    private TextView tv_downloadmore;

    public AreaChooseDialog(Context ctx){
        super(ctx);
        mContext = ctx;
    }
    public ArrayList<CountryItem> getAreas() {
        return areas;
    }
    public void setAreas(ArrayList<CountryItem> areas) {
        this.areas = areas;
    }
    public void setOnAreaChooseListener(OnAreaChooseListener listener){
        this.listener = listener;
    }

    @Override
    protected void initView() {
        //设置显示和隐藏的动画
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.dialog_animaiton);
        // The views looked up below exist only once this layout is set, so this call must come
        // first.
        setContentView(R.layout.dialog_area_choose);
        this.setCanceledOnTouchOutside(true);
        lv_area_choose = (ListView) findViewById(R.id.lv_area_choose);
        ll_listgroup = (LinearLayout) findViewById(R.id.ll_listgroup);
        tv_downloadmore = (TextView) findViewById(R.id.tv_downloadmore);
        tv_downloadmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext must be an Activity here, because the next line casts it to apply the
                // slide transition.
                mContext.startActivity(new Intent(mContext, OfflineMapActivity.class));
                ((Activity) mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                //事件统计:点击下载更多
                Statistics.onEvent(Statistics.EventMe_Offline);
                AreaChooseDialog.this.dismiss();
            }
        });

        ll_listgroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaChooseDialog.this.dismiss();
            }
        });
        //选择某一城市地图下载
        lv_area_choose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null){
                    // position indexes the same sorted areas list the adapter displays, so the row
                    // tapped and the item passed always match.
                    listener.onAreaChoose(areas.get(position));
                }
                AreaChooseDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // Appends the kept root items to this.areas instead of building a new list, so the list
        // the adapter and click handler share is the one that gets filled.
        filterDownloadCountry(MapManager.nativeGetRoot(), this.areas);

        // Needs CountryItem to be Comparable; sorting happens before the adapter is attached, so
        // rows appear in sorted order.
        Collections.sort(areas);

        List<CountryItem> allCity = new ArrayList<CountryItem>();


        for (CountryItem country : areas) {

            filterDownLoadCity(country, allCity);


            List<CountryItem> childArea = new ArrayList<CountryItem>();

            MapManager.nativeListItems(country.id, 0, 0, false, true, childArea);
            for (int i=0; i< childArea.size(); i++){
                List<CountryItem> childChildArea = new ArrayList<CountryItem>();
                MapManager.nativeListItems(childArea.get(i).id, 0, 0, false, true, childChildArea);
                for (int j=0; j<childChildArea.size(); j++){
                }
            }
        }



        for (int i=0; i<allCity.size(); i++){
        }
        if (areas != null) {
            lv_area_choose.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return areas.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when the list offers one and inflates item_area only
                    // the first time a row is needed.
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_area, null);
                    }
                    TextView tv_area = (TextView) convertView.findViewById(R.id.tv_area);
                    final CountryItem area = areas.get(position);
                    tv_area.setText(area.name);
                    return convertView;
                }
            });
        }
    }




    //收集状态可用的国家,排除状态0、6及指定名称的条目
    private void filterDownloadCountry(String parent, List<CountryItem> countryItems) {
        // This local list shadows the field: it holds every child of parent, and only the entries
        // that pass the filter are copied into countryItems.
        ArrayList<CountryItem> areas = new ArrayList<>();
        MapManager.nativeListItems(parent, 0, 0, false, false, areas);
        String ids = "";
        String names = "";
        for (CountryItem item : areas) {
            int status = item.status;
            // ids and names are built only for the two log lines at the end.
            ids = ids + item.id + "-" +  item.name + "\n";
            names = names + item.name + ";";

            // For example, an item with status 6 is skipped, while an item with status 3 whose
            // name matches neither listed string is added; the two names are compared exactly.
            if (status == 0 || status == 6 || item.name.equals("台湾") || item.name.equals("中华人民共和国")) {
                continue;
            }
            countryItems.add(item);
        }
        Log.e("ids--", ids);
        Log.e("names--", names);
    }

    private void filterDownLoadCity(CountryItem country, List<CountryItem> allcitys) {
        // Depth-first walk that adds only leaf items: a country with two expandable regions of
        // three cities each adds six entries, and a non-expandable country adds itself.
        if (!country.isExpandable()) {
            allcitys.add(country);
        } else {
            List<CountryItem> downloadItems = new ArrayList<CountryItem>();
            MapManager.nativeListItems(country.id, 0, 0, false, true, downloadItems);
            for (CountryItem item : downloadItems) {
                filterDownLoadCity(item, allcitys);
            }
        }
    }

    /**
     * Implemented by callers that want the CountryItem the user picked; it is called before the
     * dialog dismisses.
     */
    public interface OnAreaChooseListener{
        void onAreaChoose(CountryItem countryItem);
    }
}
