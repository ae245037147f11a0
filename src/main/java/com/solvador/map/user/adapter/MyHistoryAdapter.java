/*
 * Shows recorded workouts in a RecyclerView, with each row holding a static route map, start time,
 * average speed, end coordinates, distance and duration. setData and update post their change to
 * the RecyclerView and retry until it is neither computing a layout nor scrolling, because
 * RecyclerView rejects change notifications during a layout pass. Row maps come from a cached JPEG
 * named after the workout UUID. When that file is not usable, loadImage builds an encoded track
 * from the stored points and requests a 710 by 210 static map. It uses the ImageView tag, which
 * holds the workout id, to drop results for views that were rebound in the meantime.
 */
package com.solvador.map.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.user.presenter.MapStaticPresenter;
import com.solvador.map.util.CoordinateUtils;
import com.solvador.map.util.FormatUtil;
import com.solvador.map.util.MapHelper;
import com.ralvalor.lib.util.BitmapUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyHistoryAdapter extends RecyclerView.Adapter<MyHistoryAdapter.ItemViewHolder> {

	private Context mContext;
	private RecyclerView recyclerView;
	private List<Workout> mData;
	/**
	 * The last five characters of each formatted start time are the HH:mm part, which
	 * onBindViewHolder colors separately.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Shows end coordinates with five decimal places.
	 */
	private DecimalFormat latlngFormat = new DecimalFormat("0.00000");

	private DisplayImageOptions options;

	public MyHistoryAdapter(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		mContext = recyclerView.getContext();
		mData = new ArrayList<>();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.summary_default_map) //设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.summary_default_map)//设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.summary_default_map)  //设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)//设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
				.build();
	}

	/**
	 * Runs on a posted runnable that reposts itself until no layout pass or scroll is in progress,
	 * then changes the list. clear=true replaces the list and false appends.
	 */
	public void setData(final List<Workout> data, final boolean clear) {
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView
						.SCROLL_STATE_IDLE) {
					if (clear) {
						mData.clear();
					}
					mData.addAll(data);
					notifyDataSetChanged();
				}
				else {
					recyclerView.post(this);
				}
			}
		});
	}

	/**
	 * Refreshes all rows once the RecyclerView is idle; during a busy pass it calls itself, which
	 * posts a fresh runnable instead of reposting the current one.
	 */
	void update() {
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView
						.SCROLL_STATE_IDLE) {
					notifyDataSetChanged();
				}
				else {
					update();
				}
			}
		});
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_layout, parent, false);
		final ItemViewHolder holder = new ItemViewHolder(v);
		// Waits for the first layout so the width is known, then sets the height to keep the
		// 710:210 ratio of the requested maps; a width of 1080 gives 1080 * 210 / 710 = 319 after
		// integer division.
		holder.mImage.post(new Runnable() {
			@Override
			public void run() {
				int width = holder.mImage.getWidth();
				int height = width * 210 / 710;
				ViewGroup.LayoutParams params = holder.mImage.getLayoutParams();
				params.width = width;
				params.height = height;
				holder.mImage.setLayoutParams(params);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		Workout workout = mData.get(position);
		if (workout != null) {
			// history image
			loadImage(holder.mImage, workout);
			// history date
			SpannableStringBuilder ssb = new SpannableStringBuilder(simpleDateFormat.format(new Date(workout
																															 .getStartTime())));
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color
																											 .grey_999999));
			// Greys the last five characters, the HH:mm time, and leaves the date in the default
			// color.
			ssb.setSpan(colorSpan, ssb.length() - 5, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.historyDate.setText(ssb);
			// speed
			String speed = "0";
			// Speed works out to distance * 3600 / duration, shown to one decimal: a distance of
			// 10 over a duration of 3600 gives "10.0". A duration of zero or less keeps "0" and
			// avoids dividing by zero.
			if (workout.getDuration() > 0) {
				speed = decimalFormat.format(workout.getDistance() * 1000.0 / workout.getDuration() * 3.6);
			}
			holder.historySpeed.setText(speed);
			// location
			String location = latlngFormat.format(workout.getEndLat()) + ", " + latlngFormat.format(workout
																										  .getEndLng());
			holder.historyLocation.setText(location);
			// distance
			holder.historyDistance.setText(FormatUtil.getFormatDistance(workout.getDistance()));
			// duration
			holder.historyDuration.setText(FormatUtil.getHMS(workout.getDuration()));
		}
	}

	private void loadImage(final ImageView imageView, final Workout workout) {
		final File image = buildImagePath(workout);
		// A cached map file that MapHelper accepts is shown directly, with no network request.
		if (MapHelper.isMapImageLegal(image)) {
			// A map still pending for the workout this view showed before must not replace this one.
			imageView.setTag(null);
			ImageLoader.getInstance().displayImage("file://" + image.getAbsolutePath(), imageView, options);
		}
		else {
			String pointEncoding = workout.getEncoding();
			// Without a stored encoding, every track point is loaded, converted with
			// gps84_To_Gcj02 and encoded. The result is written back through the dao so later
			// binds skip the point query.
			if (TextUtils.isEmpty(pointEncoding)) {
				WorkoutDao dao = new WorkoutDao();
				List<TrackPoint> points = dao.getAllPoint(workout);
				ArrayList<LatLng> latLngs = new ArrayList<>(points.size());
				for (TrackPoint point : points) {
					latLngs.add(CoordinateUtils.gps84_To_Gcj02(point.getLatitude(), point.getLongitude()));
				}
				pointEncoding = CoordinateUtils.encodingPoints(latLngs);
				workout.setEncoding(pointEncoding);
				dao.update(workout);
			}
			LatLng start = CoordinateUtils.gps84_To_Gcj02(workout.getStartLat(), workout.getStartlng());
			LatLng end = CoordinateUtils.gps84_To_Gcj02(workout.getEndLat(), workout.getEndLng());
			// A matching tag means a request for this workout was already started for this view,
			// so rebinding the same workout does not start a second one; otherwise the placeholder
			// shows until the map arrives.
			if (!workout.getId().equals(imageView.getTag())) {
				imageView.setTag(workout.getId());
				MapStaticPresenter.loadStaticMap(image, pointEncoding, start, end, 710, 210, workout.getUuid(),
						new MapStaticPresenter.MapResponseListener() {
							@Override
							public void onMapReady(File
														   saveMap) {
								// A null file, or a view now tagged with another workout, leaves
								// the view untouched. Otherwise the display is posted to the view,
								// so it runs on the UI thread.
								if (saveMap != null) {
									// only show the map if the view is still bound to this workout
									if (workout.getId().equals(imageView.getTag())) {
										imageView.post(new Runnable() {
											@Override
											public void run() {
												ImageLoader.getInstance().displayImage("file://" + image
														.getAbsolutePath(), imageView, options);
											}
										});
									}
								}
							}
						});
				imageView.setImageResource(R.drawable.summary_default_map);
			}
		}
	}

	/**
	 * The map cache file is "IMG/nav/<uuid>.jpg" under the data storage path. It is the same file
	 * that is passed to loadStaticMap and later displayed.
	 */
	File buildImagePath(Workout w) {
		return new File(BitmapUtil.createMediaDir(App.getDataStoragePath() + "IMG/nav"), w.getUuid() + ".jpg");
	}

	@Override
	public int getItemCount() {
		// Reports zero rows instead of throwing when the list is null.
		return mData == null ? 0 : mData.size();
	}

	public Workout getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	private OnItemClickListener mOnItemClickListener;

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	/**
	 * The whole row view is clickable, and this holder acts as its click listener.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public ImageView mImage;
		public TextView historyDate;
		private TextView historyLocation;
		private TextView historyDuration;
		private TextView historyDistance;
		private TextView historySpeed;

		public ItemViewHolder(View v) {
			super(v);
			historyDate = (TextView)v.findViewById(R.id.historyDate);
			historyLocation = (TextView)v.findViewById(R.id.historyLocation);
			historyDuration = (TextView)v.findViewById(R.id.historyDuration);
			historyDistance = (TextView)v.findViewById(R.id.historyDiatance);
			historySpeed = (TextView)v.findViewById(R.id.historySpeed);
			mImage = (ImageView)v.findViewById(R.id.mapView);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (mOnItemClickListener != null) {
				// getLayoutPosition gives the row's place in the current layout at click time, not
				// the position it had when it was bound.
				mOnItemClickListener.onItemClick(view, getLayoutPosition());
			}
		}
	}

}
