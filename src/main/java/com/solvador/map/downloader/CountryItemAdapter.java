/*
 * Adapter for country search results. Each row shows a display name with an id suffix, the
 * sub-areas an expandable item contains, the total size and a status icon. The contains array
 * holds one joined child-name string per row, parallel to dataSet. updateContains rebuilds it
 * whenever data is set through update or the list constructor.
 */
package com.solvador.map.downloader;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CountryItemAdapter extends BaseListAdapter<CountryItem> {

	/**
	 * Indexed like dataSet. Entries for items that are not expandable stay null, and their text
	 * view is hidden.
	 */
	private String[] contains;

	/**
	 * No contains array is built here. update must run before rows are drawn, because getView
	 * reads contains by position.
	 */
	public CountryItemAdapter(Context context) {
		super(context);
	}

	public CountryItemAdapter(Context context, List<CountryItem> dataSet) {
		super(context, dataSet);
		updateContains();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_country_download_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.item_country_name);
			holder.contains = (TextView) convertView
					.findViewById(R.id.item_country_contains);
			holder.size = (TextView) convertView
					.findViewById(R.id.item_country_size);
			holder.more = (ImageView) convertView
					.findViewById(R.id.item_country_more);
			holder.download = (ImageView) convertView
					.findViewById(R.id.item_country_downloaded);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CountryItem item = getItem(position);

		String name = UiUtils.formatName(item);
        // Append the id, without the parent id part, to the display name
        if(item.id!=null) {
            if (item.directParentId != null) {
                // Removes the leading parent id from the id. For example, "Germany_Bavaria" under
                // "Germany" becomes "Bavaria", so the row reads "name(Bavaria)".
                name += "(" + item.id.replaceFirst("^" + Pattern.quote(item.directParentId), "").replace("_", " ").trim() + ")";
            } else {
                name += "(" + item.id.replace("_", " ").trim() + ")";
            }
        }
		holder.name.setText(name);

		holder.contains.setVisibility(item.isExpandable() ? View.VISIBLE
				: View.GONE);
		holder.contains.setText(mContext.getString(R.string.map_item_contains,
				contains[position]));

		holder.size.setText(Formatter.formatFileSize(mContext, item.totalSize));

		// Animation
		holder.more.clearAnimation();
		// The animation was cleared just above because a recycled row may still be spinning from
		// its earlier item. Status 1 shows an icon turning once every 600 ms around its centre,
		// with no end.
		if (item.status == 1) {
			holder.more.setImageResource(R.drawable.ic_map_downloading);
			RotateAnimation anim = new RotateAnimation(0f, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(600);
			anim.setInterpolator(new LinearInterpolator());
			holder.more.startAnimation(anim);
		} else {
			holder.more
					.setImageResource(item.isExpandable() ? R.drawable.icon_arrow
							: R.drawable.icon_download);
		}

		// The downloaded marker shows only for status 5 or 4.
		holder.download
				.setVisibility(item.status == 5
						|| item.status == 4 ? View.VISIBLE
						: View.GONE);

		return convertView;
	}

	@Override
	public void update(List<CountryItem> data, boolean clear) {
		// contains is rebuilt after the base update so its indexes match the new rows.
		super.update(data, clear);
		updateContains();
	}

	/**
	 * Refreshes the first item whose id matches and redraws the list; an unknown id changes
	 * nothing.
	 */
	public void updateItem(String countryId) {
		for (CountryItem item : dataSet) {
			if (item.id.equals(countryId)) {
				item.update();
				notifyDataSetChanged();
				return;
			}
		}
	}

	class ViewHolder {
		TextView name;
		TextView contains;
		TextView size;
		ImageView more;
		ImageView download;
	}

	/**
	 * For each expandable item, lists its children through MapManager.nativeListItems into one
	 * reused list. It joins their names with 、 and drops the trailing separator, so children A and
	 * B give A、B.
	 */
	private void updateContains() {
		final int count = getCount();
		contains = new String[count];
		ArrayList<CountryItem> arrayList = new ArrayList<CountryItem>(count);
		for (int i = 0; i < count; ++i) {
			String contain = "";
			CountryItem countryItem = dataSet.get(i);
			if (countryItem.isExpandable()) {
				arrayList.clear();
				MapManager.nativeListItems(dataSet.get(i).id, 0, 0, false,
						false, arrayList);
				for (CountryItem item : arrayList) {
					contain += item.name + "、";
				}
				contain = contain.substring(0, contain.length() - 1);
				contains[i] = contain;
			}

		}
	}

}
