/*
 * Backs a sectioned list of map downloads in which each section is a title paired with its
 * CountryItems. setData swaps in new sections and clears the cached "contains" labels. getItemView
 * chooses which row widgets to show from each item's status, and header rows reuse the same layout
 * with only the header part visible. The delete and show buttons read the CountryItem stored as
 * their view tag. Confirming a delete calls MapDownloadHelper.deleteCountry and removes the item,
 * dropping its section if that leaves it empty. updateItem refreshes one item by id and redraws.
 */
package com.solvador.map.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.search.NearSearchFragment;
import com.solvador.map.util.ui.UiUtils;
import com.solvador.map.widget.SectionedBaseAdapter;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class DownloadAdapter extends SectionedBaseAdapter {

    private static final String TAG = "DownloadAdapter";

    /**
     * Null until setData is called; only getSectionCount checks for null, and getItem,
     * getCountForSection, remove and updateItem all assume it is set.
     */
    private List<Pair<String,List<CountryItem>>> data;
    private Context mContext;
    /**
     * Caches the label text by item id, including empty strings, so each id needs only one native
     * child listing until setData clears the cache.
     */
    private HashMap<String,String> contains;

    /**
     * Sends message 1 to NearSearchFragment.handler when one exists, records the tagged item as
     * App.mCurrentCountry, then explores it; the cast requires the adapter's context to be an
     * Activity.
     */
    private View.OnClickListener viewCountryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(NearSearchFragment.handler != null){
                NearSearchFragment.handler.sendEmptyMessage(1);
            }
            Log.e("goCOuntryId----》》","xxx");

            CountryItem item = (CountryItem) v.getTag();

            Activity act = (Activity) mContext;
            App.mCurrentCountry = item;
            MapDownloadHelper.exploreCountry(item.id,act);

        }
    };

    /**
     * The context must be an Activity, since both click listeners cast it to one.
     */
    public DownloadAdapter(Context mContext) {
        this.mContext = mContext;
        contains = new HashMap<>();
    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(v.getContext())
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_message)
                    .setNegativeButton(R.string.cancel,null)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tag is read only when deletion is confirmed. A null tag, which
                            // the last two branches of getItemView set, makes confirming do nothing.
                            CountryItem item = (CountryItem) v.getTag();
                            if (item != null) {
                                MapDownloadHelper.deleteCountry((Activity) mContext,item);
                                remove(item);

                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * Removes only the first occurrence found, matched with List.remove. The emptied section is
     * taken out after the loop so data is not changed while it is being iterated.
     */
    public void remove(CountryItem item){
        Pair<String, List<CountryItem>> remove = null;
        for (Pair<String, List<CountryItem>> pair : data) {
            if (pair.second.remove(item)) {
                if (pair.second.isEmpty()) {
                    remove = pair;
                }
                break;
            }
        }
        if (remove != null) {
            data.remove(remove);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself, so remove and updateItem change the caller's lists too.
     * Clearing the cache drops labels that may belong to the old data.
     */
    public void setData(List<Pair<String, List<CountryItem>>> data){
        this.data = data;
        contains.clear();
        notifyDataSetChanged();
    }

    @Override
    public CountryItem getItem(int section, int position) {
        return data.get(section).second.get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getSectionCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getCountForSection(int section) {
        return data.get(section).second.size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_map_download, parent, false);
            holder = new ViewHolder();
            bindView(convertView,holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Header and item parts share one layout, so a recycled view that last served as a header
        // must have the item part shown again.
        UiUtils.show(holder.item);
        UiUtils.hide(holder.header);

        CountryItem item = getItem(section,position);
        // Pattern.quote makes characters in directParentId match literally, and the "^" anchor
        // removes it only as a leading prefix; underscores then become spaces.
        String name = UiUtils.formatName(item);
        // Example: id "France_Ile-de-France" with directParentId "France" loses only its leading
        // "France", so the row reads name + "(Ile-de-France)".
        name = name + "(" + item.id.replaceFirst("^" + Pattern.quote(item.directParentId), "").replace("_"," ").trim() + ")";

        // Statuses 2 and 3 show a wait or error label with the delete icon. Statuses 5 and 4 show
        // size and the show button, and 4 adds the update label. Any other status here logs and
        // shows only the name, so a recycled row keeps no other item's state or delete icon.
        if (item.status != 1 && item.status != 7) {
            if (item.status == 2) {
                // Waiting, error and active-download rows put the topmost parent's name in front
                // when it is known, e.g. parent "France" with name "Paris" gives "France Paris".
                if(item.topmostParentName != null){
                    name = item.topmostParentName + " " + name;
                }
                UiUtils.show(new View[]{holder.downloadState, holder.more});
                UiUtils.hide(new View[]{holder.progressBar, holder.downloadSize, holder.speed, holder.contains, holder.show, holder.size});
                holder.downloadState.setText(R.string.download_wait);
                holder.downloadState.setTextColor(mContext.getResources().getColor(R.color.primary_light_text_color));
                holder.more.setImageResource(R.drawable.icon_download_delete);
                // The delete listener reads this tag when deletion is confirmed.
                holder.more.setTag(item);
            } else if (item.status == 3) {
                if(item.topmostParentName != null){
                    name = item.topmostParentName + " " + name;
                }
                UiUtils.show(new View[]{holder.downloadState, holder.more});
                UiUtils.hide(new View[]{holder.progressBar, holder.downloadSize, holder.speed, holder.contains, holder.show, holder.size});
                holder.downloadState.setText(R.string.download_error);
                holder.downloadState.setTextColor(mContext.getResources().getColor(R.color.error_color_242));
                holder.more.setImageResource(R.drawable.icon_download_delete);
                holder.more.setTag(item);
            } else if (item.status == 5) {
                UiUtils.show(new View[]{holder.contains,holder.size,holder.show});
                UiUtils.hide(new View[]{holder.progressBar,holder.downloadState,holder.downloadSize,holder.speed,holder.more});
                String contain = getContains(item);
                holder.contains.setVisibility(TextUtils.isEmpty(contain) ? View.GONE : View.VISIBLE);
                holder.contains.setText(contain);
                holder.size.setText(Formatter.formatFileSize(mContext, item.size));
                // The show button's listener reads the item from this tag.
                holder.show.setTag(item);
            } else if (item.status == 4) {
                UiUtils.show(new View[]{holder.contains,holder.size,holder.downloadState,holder.show});
                UiUtils.hide(new View[]{holder.progressBar,holder.downloadSize,holder.speed,holder.more});
                String contain = getContains(item);
                holder.contains.setVisibility(TextUtils.isEmpty(contain) ? View.GONE : View.VISIBLE);
                holder.contains.setText(contain);
                holder.size.setText(Formatter.formatFileSize(mContext, item.size));
                holder.downloadState.setText(R.string.download_update);
                holder.downloadState.setTextColor(mContext.getResources().getColor(R.color.error_color_242));
                holder.show.setTag(item);
            } else {
                Log.i(TAG, "getItemView: " + item.status);
                UiUtils.hide(new View[]{holder.progressBar, holder.downloadState, holder.downloadSize, holder.speed, holder.contains, holder.show, holder.size, holder.more});
                holder.more.setTag(null);
            }
        } else if (item.status == 1 && item.enqueuedSize == item.totalSize) {

            // Status 1 shows progress only when enqueuedSize equals totalSize; any other status-1
            // item, like status 7, falls through to the last branch.
            if(item.topmostParentName != null){
                name = item.topmostParentName + " " + name;
            }
            UiUtils.show(new View[]{holder.progressBar, holder.downloadSize, holder.speed, holder.more});
            UiUtils.hide(new View[]{holder.contains, holder.downloadState, holder.show, holder.size});

            holder.progressBar.setProgress(item.progress);
            // Speed data is used only when an entry exists for this id and its own id matches;
            // otherwise both texts are cleared so a recycled row shows none of another item's
            // figures.
            MapDownloadHelper.SpeedInfo info = MapDownloadHelper.speedInfoMap.get(item.id);
            if(info != null && item.id.equals(info.getCountryId())){
                String downloadedSize = Formatter.formatFileSize(mContext,info.getDownloadedSize());
                String totalSize = Formatter.formatFileSize(mContext,info.getTotalSize());
                holder.downloadSize.setText(downloadedSize + "/" + totalSize);
                // A negative speed is shown as 0.
                holder.speed.setText(Formatter.formatFileSize(mContext,info.getSpeed() < 0 ? 0 : info.getSpeed()) + "/s");
            }else{
                holder.speed.setText("");
                holder.downloadSize.setText("");
            }
            holder.more.setImageResource(R.drawable.icon_download_delete);
            holder.more.setTag(item);
        } else {
            // Shows the contents label, the size and an arrow in place of the delete icon; the
            // null tag makes a confirmed delete on this row do nothing.
            UiUtils.show(new View[]{holder.contains, holder.size, holder.more});
            UiUtils.hide(new View[]{holder.progressBar, holder.downloadState, holder.downloadSize, holder.speed, holder.show});
            String contain = getContains(item);
            holder.contains.setVisibility(TextUtils.isEmpty(contain) ? View.GONE : View.VISIBLE);
            holder.contains.setText(contain);
            holder.size.setText(Formatter.formatFileSize(mContext, item.size));
            holder.more.setImageResource(R.drawable.icon_arrow);
            holder.more.setTag(null);
        }
        holder.name.setText(name);
        return convertView;
    }

    /**
     * Asks MapManager for the item's children and joins the names of those with status 5, 4 or 7
     * using "、"; children A(5), B(2) and C(4) give "A、C", which download_contains then formats.
     * With no children the label is "". With children but no match, the template is still filled
     * with "", so the label is not empty.
     */
    private String getContains(CountryItem item) {
        String data = contains.get(item.id);
        if (data == null) {
            ArrayList<CountryItem> list = new ArrayList<>();
            MapManager.nativeListItems(item.id,0,0,false,true,list);
            data = "";
            if (!list.isEmpty()) {
                for (CountryItem child : list) {
                    if (child.status == 5 ||
                            child.status == 4 ||
                            child.status == 7) {
                        data += child.name + "、";
                    }
                }
                // drop the trailing separator
                if (data.length() > 0) {
                    data = data.substring(0,data.length() - 1);
                }
                data = mContext.getString(R.string.download_contains,data);
            }
            contains.put(item.id,data);
        }

        return data;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_map_download, parent, false);
            holder = new ViewHolder();
            bindView(convertView,holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UiUtils.show(holder.header);
        UiUtils.hide(holder.item);
        holder.header.setText(data.get(section).first);

        return convertView;
    }

    /**
     * Stops at the first item with a matching id in any section and calls update on it. The list
     * is redrawn even when no id matched.
     */
    public void updateItem(String countryId) {
        for (Pair<String, List<CountryItem>> pair : data) {
            boolean updated = false;
            for (CountryItem item : pair.second) {
                if (item.id.equals(countryId)) {
                    item.update();
                    updated = true;
                    break;
                }
            }
            if (updated) {
                break;
            }
        }
        notifyDataSetChanged();
    }

    public List<Pair<String, List<CountryItem>>> getData() {
        return data;
    }

    /**
     * Stored as the tag of each inflated row so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView header;
        View item;
        TextView name;
        TextView contains;
        ProgressBar progressBar;
        TextView speed;
        TextView downloadSize;
        TextView downloadState;
        TextView size;
        ImageView more;
        TextView show;

    }

    /**
     * Listeners are attached once per inflated view; because they read the button tags set in
     * getItemView, a recycled row always acts on the item it currently shows.
     */
    private void bindView(View view, ViewHolder holder) {
        holder.header = (TextView) view.findViewById(R.id.item_download_header);
        holder.item = view.findViewById(R.id.item_download_item);
        holder.name = (TextView) view.findViewById(R.id.item_download_name);
        holder.contains = (TextView) view.findViewById(R.id.item_download_contains);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.item_download_progress);
        holder.speed = (TextView) view.findViewById(R.id.item_download_speed);
        holder.downloadSize = (TextView) view.findViewById(R.id.item_download_download_size);
        holder.downloadState = (TextView) view.findViewById(R.id.item_download_state);
        holder.size = (TextView) view.findViewById(R.id.item_download_size);
        holder.more = (ImageView) view.findViewById(R.id.item_download_more);
        holder.show = (TextView) view.findViewById(R.id.item_download_show);
        holder.show.setOnClickListener(viewCountryListener);

        holder.more.setOnClickListener(deleteListener);
        view.setTag(holder);
    }
}
