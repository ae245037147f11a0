/*
 * Binds saved map collections to list rows and lets a row be opened by a tap or deleted by a long
 * press. getView recycles row views through a ViewHolder stored in the view tag. It fills the
 * title, coordinates and category icon from a MyCollectionObject, and asks for the next page when
 * the list nears its end. A deletion confirmed in the dialog first goes through deleteClient,
 * which updates the in-memory list, the bookmark manager and the local store, and then through
 * MyCollectionModel for the server copy.
 */
package com.solvador.map.user.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;

import java.util.List;
import java.util.Locale;

import rx.Subscriber;

public class MyCollectionAdapter extends BaseListAdapter<MyCollectionObject> {

	/**
	 * Used for strings and drawables, and as the owner of the delete confirmation dialog.
	 */
	private Context context;

	public void setCollectionItemClickListener(
			OnCollectionItemClickListener collectionItemClickListener) {
		this.collectionItemClickListener = collectionItemClickListener;
	}

	/**
	 * Stays null until set; taps are ignored while it is null.
	 */
	private OnCollectionItemClickListener collectionItemClickListener;

	public MyCollectionAdapter(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Replaces the data through the base class and then refreshes the list at once, so callers of
	 * this method need not notify the adapter themselves.
	 */
	@Override
	public void setData(List<MyCollectionObject> data) {
		super.setData(data);

		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Requests the next page when one of the last two rows is bound: with 20 items, binding
		// position 18 triggers it. loadingMore is set before the callback so later binds do not
		// fire it again until the flag is cleared.
		if (loadMoreEnabled && !loadingMore && position >= dataSet.size() - 2
				&& onLoadEndListener != null) {
			loadingMore = true;
			onLoadEndListener.onLoadEnd();
		}

		final ViewHolder holder;
		// A new row is inflated, and its ViewHolder stored as the tag, only when there is no view
		// to recycle; recycled rows reuse the holder and skip the view lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.collection_listview_items, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		// With an empty list the row is returned without any text, icon or listeners set.
		if (dataSet.size() > 0) {
			final MyCollectionObject collectionObject = dataSet.get(position);
			// The title falls back to the subtitle, then to the default point name, whenever the
			// earlier text is null or empty.
			if (TextUtils.isEmpty(collectionObject.getTitle())) {
				if (TextUtils.isEmpty(collectionObject.getSubtitle())) {
					holder.title.setText(context.getString(R.string.point_name_default));
				}
				else {
					holder.title.setText(collectionObject.getSubtitle());

				}
			}
			else {
				holder.title.setText(collectionObject.getTitle());
			}

			//0-默认地点,1-美食,2-景点,3-购物，4-酒店
			//5-银行,6-医院,7-公园,8-加油站
			double lat = Double.parseDouble(collectionObject.getLatitude());
			double lon = Double.parseDouble(collectionObject.getLongitude());
			// Coordinates are stored as strings and parsed just above, so a null or non-numeric
			// value throws before the row is filled; the native formatter then turns the parsed
			// pair into display parts.
			String[] latLon = Framework.nativeFormatLatLonToArr(lat, lon, false);
			// The location text is shown only when the native formatter returns exactly two parts.
			if (latLon.length == 2) {
				holder.location.setText(String.format(Locale.US, "%1$s - %2$s", latLon[0], latLon[1]));
			}
			else {
				holder.location.setText("");
			}
			// Any category code not listed below gets the same icon as CATEGORY_DEFAULT.
			switch (collectionObject.getCategoryType()) {
			case MyCollectionObject.CATEGORY_DEFAULT:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_default));
				break;
			case MyCollectionObject.CATEGORY_FOOD:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_food));
				break;
			case MyCollectionObject.CATEGORY_SCENIC_SPOT:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_scenic_spot));
				break;
			case MyCollectionObject.CATEGORY_SHOPPING:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_shopping));
				break;
			case MyCollectionObject.CATEGORY_HOTEL:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_hotel));
				break;
			case MyCollectionObject.CATEGORY_BANK:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_bank));
				break;
			case MyCollectionObject.CATEGORY_HOSPITAL:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_hospital));
				break;
			case MyCollectionObject.CATEGORY_PARK:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_park));
				break;
			case MyCollectionObject.CATEGORY_GAS_STATION:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_gas_station));
				break;
			default:
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_poi_default));
				break;
			}

			// Both listeners are replaced on every bind, so the captured position and
			// collectionObject always match the row currently shown.
			holder.collectionItem
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(context.getResources().getString(
									R.string.dialog_delete_message));
							builder.setTitle(context.getResources().getString(
									R.string.dialog_delete_title));
							builder.setPositiveButton(
									context.getResources().getString(
											R.string.clear_buffer_dialog_confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The local removal and refresh run before the server
											// call, so the row disappears even if the server
											// delete later fails; that failure only shows a toast.
											deleteClient(position, collectionObject);
											notifyDataSetChanged();
											dialog.dismiss();
											MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
											myCollectionModel.deleteCollection(collectionObject
																									 .getProfileNo(), collectionObject
														.getServerId(), new Subscriber<Boolean>() {
												@Override
												public void onCompleted() {

												}

												@Override
												public void onError(Throwable e) {
													App.get().showMessage(context.getString(R.string.toast_message_delete_collection_fail));
												}

												@Override
												public void onNext(Boolean aBoolean) {

												}
											});
										}
									});

							builder.setNegativeButton(
									context.getResources().getString(
											R.string.dialog_delete_cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
							// Returning true consumes the long press so the click listener does
							// not also fire.
							return true;
						}
					});
			holder.collectionItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (collectionItemClickListener != null) {
						// Passes the position captured when this row was bound.
						collectionItemClickListener.onItemClick(position);
					}
				}
			});
		}
		return convertView;

	}

	/**
	 * Removes the row at position from the adapter list and deletes the bookmark the manager
	 * returns for (0, position). It then deletes the stored collection that matches the exact
	 * latitude and longitude strings. It does not refresh the list, so the caller must notify the
	 * adapter afterwards, as the long-press dialog does.
	 */
	public void deleteClient(int position, MyCollectionObject collectionObject) {
		dataSet.remove(position);
		BookmarkManager.INSTANCE.deleteBookmark(BookmarkManager.INSTANCE.getBookmark(0, position));
		//删除这个位置的收藏
		boolean result = MyCollectionObject.deleteCollection(collectionObject.getLatitude(), collectionObject
				.getLongitude());
		if (!result) {
			App.get().showMessage(context.getString(R.string.toast_message_delete_collection_fail));
		}
	}

	/**
	 * Holds the four row views, looked up once per inflated layout.
	 */
	private static class ViewHolder {
		public TextView title;
		private ImageView icon;
		private TextView location;
		private LinearLayout collectionItem;

		ViewHolder(View view) {
			title = (TextView)view.findViewById(R.id.collectionTitle);
			icon = (ImageView)view.findViewById(R.id.collectionIcon);
			location = (TextView)view.findViewById(R.id.collectionLocation);
			collectionItem = (LinearLayout)view.findViewById(R.id.collectionItem);
		}
	}

	/**
	 * Receives the position of the tapped row.
	 */
	public interface OnCollectionItemClickListener {
		void onItemClick(int position);
	}

}
