/*
 * Binds search results into item_search_result rows and reuses inflated rows through a ViewHolder
 * stored as the view tag. A result of type 0 shows only a tinted search icon and the suggestion
 * text. Any other type shows the red location icon and a block with name, description, region and
 * distance. The description is built by formatDescription from the feature type plus a star rating
 * or cuisine. The update methods either replace or extend the inherited dataSet and then refresh
 * the list.
 */
package com.solvador.map.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.util.FormatUtil;
import com.solvador.map.util.ui.Graphics;
import com.ralvalor.lib.maps.search.SearchResult;

import java.util.Arrays;
import java.util.List;

public class SearchResultAdapter extends BaseListAdapter<SearchResult> {

    public SearchResultAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a freshly inflated row looks up its child views; a recycled row reads them back
        // from the tag, so both branches must fill the same ViewHolder fields.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_result, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_search_result_icon);
            viewHolder.searchSuggest = (TextView) convertView.findViewById(R.id.item_search_result_suggest);
            viewHolder.resultContainer = (LinearLayout) convertView.findViewById(R.id.item_search_result_container);
            viewHolder.PoiName = (TextView) convertView.findViewById(R.id.item_search_result_name);
            viewHolder.PoiDesc = (TextView) convertView.findViewById(R.id.item_search_result_type);
            viewHolder.PoiRegion = (TextView) convertView.findViewById(R.id.item_search_result_belong);
            viewHolder.PoiDistance = (TextView) convertView.findViewById(R.id.item_search_result_distance);
            viewHolder.line = convertView.findViewById(R.id.item_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SearchResult result = getItem(position);
        Drawable iconDrawable;
        Resources res = mContext.getResources();
        // 类型 0 为搜索建议
        if (result.type == 0) {
            // Both visibilities are set on every bind because a recycled row may have last shown
            // the other row type.
            viewHolder.searchSuggest.setVisibility(View.VISIBLE);
            viewHolder.resultContainer.setVisibility(View.GONE);
            iconDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_search_60, mContext.getTheme());
            iconDrawable = Graphics.tint(iconDrawable,
                    res.getColor(R.color.colorAccent));
            viewHolder.searchSuggest.setText(FormatUtil.fixName(result.suggestion));
        } else {
            viewHolder.searchSuggest.setVisibility(View.GONE);
            viewHolder.resultContainer.setVisibility(View.VISIBLE);
            iconDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_location_red, mContext.getTheme());
            //然后绑定 其中PoiName需要做处理
            viewHolder.PoiName.setText(FormatUtil.fixName(result.name));
            viewHolder.PoiDesc.setText(formatDescription(result));
            // Region and distance are shown as given, unlike the name and feature type, which go
            // through FormatUtil.fixName.
            viewHolder.PoiRegion.setText(result.description.region);
            viewHolder.PoiDistance.setText(result.description.distance);
        }


        viewHolder.icon.setImageDrawable(iconDrawable);
        // INVISIBLE rather than GONE hides the divider under the last row while keeping its space.
        viewHolder.line.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    /**
     * Returns the fixed feature type, followed by " • " and either the star string or, when there
     * are no stars, the cuisine. With neither, the feature type stands alone. A null result gives
     * null.
     */
    public CharSequence formatDescription(SearchResult result) {
        if (result == null)
            return null;
        SpannableStringBuilder fullDesc = new SpannableStringBuilder(FormatUtil.fixName(result.description.featureType));

        SpannableStringBuilder additional = new SpannableStringBuilder();

        // Ratings above 5 are capped at 5; zero or negative ratings fall through to the cuisine
        // text.
        int stars = Math.min(result.description.stars, 5);
        if (stars > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder("★ ★ ★ ★ ★");
            if (stars < 5) {
                // The star string is five stars separated by spaces, nine characters long, and the
                // span covers the last (5 - stars) stars and the spaces between them. For 3 stars,
                // from = 9 - 3 = 6 and to = 9, which dims the fourth and fifth stars while the
                // first three keep the default color.
                int from = sb.length() - ((5 - stars) * 2 - 1);
                int to = sb.length();
                sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.search_star_dimmed)), from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            additional.append(sb);
        } else if (!TextUtils.isEmpty(result.description.cuisine)) {
            additional.append(result.description.cuisine);
        }

        if (!TextUtils.isEmpty(additional))
            fullDesc.append(" • ").append(additional);
        return fullDesc;
    }


    /**
     * With isClear false the new items are appended after the current ones; with true they replace
     * them.
     */
    public void update(SearchResult[] results, boolean isClear) {
        if (isClear) dataSet.clear();
        dataSet.addAll(Arrays.asList(results));
        notifyDataSetChanged();
    }

    @Override
    public void update(List<SearchResult> result, boolean isClear) {
        if (isClear) dataSet.clear();
        dataSet.addAll(result);
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView icon;
        View line;
        TextView searchSuggest;
        TextView PoiName;
        TextView PoiDesc;
        TextView PoiRegion;
        TextView PoiDistance;
        LinearLayout resultContainer;
    }
}
