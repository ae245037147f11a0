/*
 * Shows the summary screen after a navigation ends. It reads a Workout and a back-to-history flag
 * from its arguments, fills the location, distance, duration and speed labels, and gathers the
 * track as LatLng points. The points come from the local WorkoutDao or, when that has none, from
 * HistoryModel. Each time the screen resumes it queues a map task that closes routing and draws
 * those points as a polyline. The share panel and the save button both ask onBuildBitmap for an
 * image, which combines a cached or freshly loaded static map with a snapshot of the info view.
 * Closing pops the coverage and can reopen the history screens.
 */
package com.solvador.map.routing;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.ShareUtil;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.user.activity.MyHistoryActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.model.HistoryModel;
import com.solvador.map.user.model.HistoryModelImpl;
import com.solvador.map.user.presenter.MapStaticPresenter;
import com.solvador.map.util.CoordinateUtils;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.FormatUtil;
import com.solvador.map.util.Logger;
import com.solvador.map.util.MapHelper;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.util.BitmapUtil;
import com.ralvalor.lib.util.Utils;

import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

/**
 * 导航结束
 */
public class NavResultFragment extends BaseMapCoverage implements View.OnClickListener, SharePanelControl.BuildShareBitmapListener {

    /**
     * Bundle key for the Workout parcel; showResult writes it and onViewCreated reads it back.
     */
    public final static String ARG_PARAM_WORKOUT = "arg_param_workout";
    /**
     * Bundle key for the flag that makes close() open the history screens; a missing value reads
     * as false.
     */
    public final static String ARG_PARAM_BACK_HISTORY = "arg_param_back_history";


    private static final String TAG = "NavResultFragment";
    private Workout workout;
    /**
     * Track points in stored order. It stays null until the points are loaded, so the resume task
     * draws no polyline before then.
     */
    private ArrayList<LatLng> latLngs;

    private TextView locationView;
    private TextView distanceView;
    private TextView durationView;
    private TextView speedView;
    private DecimalFormat latlngFormat = new DecimalFormat("0.00000");
    private View backView;
    private View navContainer;
    private View navInfo;
    private boolean backToHistory;
    /**
     * Kept so that cancelling the loading dialog can unsubscribe the pending point request.
     */
    private Subscriber<List<TrackPoint>> pointsSubscriber;

    /**
     * Builds the fragment with both arguments and adds it to the map activity with a
     * slide-in-from-bottom animation; the 0 passes no second animation resource.
     */
    public static void showResult(MapActivity mapActivity, Workout workout, boolean backToHistory) {
        NavResultFragment fragment = new NavResultFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM_WORKOUT, workout);
        args.putBoolean(ARG_PARAM_BACK_HISTORY, backToHistory);
        fragment.setArguments(args);

        mapActivity.addMapCoverage(fragment, R.anim.abc_slide_in_bottom, 0);
    }

    private SharePanelControl sharePanelControl;

    public NavResultFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with releaseShareApi in onDestroy.
        ShareUtil.initShareApi(mMapActivity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navContainer = findViewById(R.id.nav_end_container);
        navInfo = findViewById(R.id.nav_end_info);

        disableTouch(navContainer);

        locationView = (TextView) findViewById(R.id.nav_end_location);
        distanceView = (TextView) findViewById(R.id.nav_end_distance);
        durationView = (TextView) findViewById(R.id.nav_end_duration);
        speedView = (TextView) findViewById(R.id.nav_end_speed);

        backView = findViewById(R.id.nav_end_back);
        backView.setOnClickListener(this);

        findViewById(R.id.nav_end_share).setOnClickListener(this);
        findViewById(R.id.nav_end_save).setOnClickListener(this);


        sharePanelControl = new SharePanelControl(findViewById(R.id.share_container));
        sharePanelControl.setListener(this);


        // Arguments are read only after the label views are found, because fillData writes into
        // them.
        Bundle args = getArguments();
        if (args != null) {

            workout = args.getParcelable(ARG_PARAM_WORKOUT);
            backToHistory = args.getBoolean(ARG_PARAM_BACK_HISTORY, false);

            if (workout != null) {

                WorkoutDao dao = new WorkoutDao();

                fillData(workout);
                // Local points are preferred. An empty list sends the request to requestPoints,
                // whose onNext fills latLngs and draws the track itself, because the resume task
                // draws only what is present when it runs.
                List<TrackPoint> points = dao.getAllPoint(workout);

                final int size = points.size();
                if (size == 0) {
                    requestPoints(workout);

                } else {
                    latLngs = new ArrayList<>(size);

                    for (int i = 0; i < size; i++) {
                        TrackPoint point = points.get(i);
                        latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The active route is closed before the workout polyline is drawn, and both steps run as a
        // task queued on the map activity.
        mMapActivity.addTask(new MapActivity.MapTask() {
            @Override
            public void run() {
                Framework.nativeCloseRouting();
                if (latLngs != null) {
                    Framework.nativeDrawPolyline(latLngs);
                }
            }
        });
    }


    /**
     * Shows a cancellable loading dialog, then asks HistoryModel for the points. Cancelling closes
     * the dialog, unsubscribes and pops this screen. An error is only logged and the dialog
     * closed, which leaves latLngs null.
     */
    void requestPoints(Workout workout) {

        showProgress(R.string.loading, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                closeProgressDialog();
                pointsSubscriber.unsubscribe();
                popMapCoverage();
            }
        });


        HistoryModel historyModel = new HistoryModelImpl();
        // The subscriber is stored in the same expression that starts the request, so the cancel
        // listener can reach it.
        historyModel.requestPoints(workout, pointsSubscriber = new Subscriber<List<TrackPoint>>() {
            @Override
            public void onCompleted() {

                closeProgressDialog();
            }

            @Override
            public void onError(Throwable e) {

                Logger.w(TAG, "requestPoints", e);

                closeProgressDialog();
            }

            @Override
            public void onNext(List<TrackPoint> trackPoints) {

                // A null list leaves latLngs and the map untouched; an empty list yields an empty
                // point list that is still passed to nativeDrawPolyline.
                if (trackPoints != null) {

                    final int size = trackPoints.size();
                    latLngs = new ArrayList<>(size);

                    for (int i = 0; i < size; i++) {
                        TrackPoint point = trackPoints.get(i);
                        latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }

                    Framework.nativeCloseRouting();
                    Framework.nativeDrawPolyline(latLngs);
                }
            }
        });
    }


    void fillData(Workout workout) {

        if (workout != null) {

            // Latitude and longitude are printed with five decimals from the end point.
            String latLng = latlngFormat.format(workout.getEndLat())
                    + ", " + latlngFormat.format(workout.getEndLng());
            locationView.setText(latLng);
            distanceView.setText(FormatUtil.getFormatDistance(workout.getDistance()));


            DecimalFormat speedFormat = new DecimalFormat("0.0");

            durationView.setText(FormatUtil.getHMS(workout.getDuration()));

            String speed;
            // Speed is distance * 1000 / duration * 3.6 with one decimal. For example, distance 5
            // and duration 1800 give 5000 / 1800 * 3.6 = 10.0. A zero or negative duration shows
            // "0" instead of dividing.
            if (workout.getDuration() > 0) {
                speed = speedFormat.format(workout.getDistance() * 1000.0 / workout.getDuration() * 3.6);
            } else speed = "0";

            speedView.setText(speed);
        }
    }


    @Override
    public void onClick(View v) {

        // Handles the three buttons wired in onViewCreated. Share opens the panel, which calls
        // back into onBuildBitmap, while save calls onBuildBitmap directly.
        switch (v.getId()) {

            case R.id.nav_end_share:
                sharePanelControl.show();
                break;

            case R.id.nav_end_save:

                onBuildBitmap(new SharePanelControl.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {

                        if (bmp == null) {
                            Utils.toast(mMapActivity, R.string.nav_end_save_failed);

                        } else {
                            String dir = FileUtils.buildExternalDirectoryPath("IMG", "shot");

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.CHINA);
                            // The name is NAV_ plus the current time in yyyy-MM-dd_HHmmss form,
                            // and Locale.CHINA fixes the formatter's locale.
                            File saveFile = new File(dir + "/" + "NAV_" + formatter.format(new Date()) + ".jpg");

                            try {

                                if (!saveFile.exists()) {
                                    saveFile.createNewFile();
                                }

                                FileOutputStream fos = new FileOutputStream(saveFile);
                                // Written as JPEG at quality 90; any exception while creating,
                                // writing or closing the file shows the failure toast instead of
                                // the path.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.close();

                                Toast.makeText(mMapActivity, getString(R.string.nav_end_save_succeed
                                        , saveFile.getAbsolutePath()), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                Utils.toast(mMapActivity, R.string.nav_end_save_failed);
                            }
                        }

                    }
                });

                break;

            case R.id.nav_end_back:
                close();
                break;
        }
    }

    /**
     * Pops this screen first. With backToHistory set, it starts MyInformationActivity and
     * MyHistoryActivity together, so history is on top and going back from it lands on the
     * information screen.
     */
    private void close() {

        popMapCoverage();

        if (backToHistory) {

            Intent[] intents = new Intent[2];

            intents[0] = new Intent(mMapActivity, MyInformationActivity.class);
            intents[1] = new Intent(mMapActivity, MyHistoryActivity.class);

            mMapActivity.startActivities(intents);
            mMapActivity.overridePendingTransition(R.anim.in_from_right, R.anim.map_converage_default_exit);
        }
    }

    @Override
    protected int getVisibleTopHeight() {
        // Bottom edge of the back button, in its parent's coordinates.
        return backView.getBottom();
    }

    @Override
    protected int getVisibleBottomHeight() {
        return navContainer.getHeight();
    }

    @Override
    public boolean onBackPress() {
        // Back first tries to hide the share panel and closes the screen only when hide() returns
        // false. Returning true always consumes the key.
        if (!sharePanelControl.hide()) {
            close();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Native routing is closed when the screen is destroyed, as it is before each polyline
        // draw.
        Framework.nativeCloseRouting();

        ShareUtil.releaseShareApi();
    }

    @Override
    public void onBuildBitmap(final SharePanelControl.BitmapCallback callback) {

        if (workout != null) {

            String encoding = workout.getEncoding();
            if (TextUtils.isEmpty(encoding)) {

                WorkoutDao dao = new WorkoutDao();
                List<TrackPoint> points = dao.getAllPoint(workout);

                ArrayList<LatLng> latLngs = new ArrayList<>(points.size());
                for (TrackPoint p : points) {
                    latLngs.add(CoordinateUtils.gps84_To_Gcj02(p.getLatitude(), p.getLongitude()));
                }

                encoding = CoordinateUtils.encodingPoints(latLngs);

                workout.setEncoding(encoding);
                dao.update(workout);
            }


            // The static map is cached under the workout's uuid in IMG/shot/tmp. If MapHelper
            // accepts the existing file it is used at once; otherwise a 640 by 640 map is
            // requested with the encoded track and the converted start and end points.
            final File dir = BitmapUtil.createMediaDir(App.getDataStoragePath() + "IMG/shot/tmp");
            final File saveFile = new File(dir.getAbsolutePath() + "/" + "NAV_" + workout.getUuid() + ".jpg");

            if (MapHelper.isMapImageLegal(saveFile)) {
                callback.onBitmap(layoutShareView(saveFile));

            } else {

                LatLng start = CoordinateUtils.gps84_To_Gcj02(workout.getStartLat(), workout.getStartlng());
                LatLng end = CoordinateUtils.gps84_To_Gcj02(workout.getEndLat(), workout.getEndLng());

                MapStaticPresenter.loadStaticMap(saveFile, encoding, start, end, 640, 640, workout.getUuid(), new MapStaticPresenter.MapResponseListener() {
                    @Override
                    public void onMapReady(final File saveMap) {

                        // The result is posted to rootView so that the callback and the view
                        // layout run on the UI thread.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {

                                // The screen may have closed while the map loaded.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (saveMap == null) {
                                    callback.onBitmap(null);
                                    Utils.toast(getActivity(), R.string.share_request_map_failed);

                                } else {
                                    callback.onBitmap(layoutShareView(saveMap));
                                }
                            }
                        });
                    }
                });

                // Shown right after the request is issued, while the map is still loading.
                Utils.toast(getActivity(), R.string.share_request_map_image);
            }
        }

    }


    /**
     * Builds the share image: share_nav_layout holding the map image and a bitmap snapshot of the
     * current info view, rendered and scaled to 720 pixels wide.
     */
    Bitmap layoutShareView(File map) {

        final int w = 720;

        ViewGroup shareView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.share_nav_layout, null, false);

        final ImageView mapView = (ImageView) shareView.findViewById(R.id.share_nav_map);
        final ImageView infoView = (ImageView) shareView.findViewById(R.id.share_nav_info);
        Bitmap info = UiUtils.getViewBitmap(navInfo);

        int width = UiUtils.getDisplayWidth(getActivity());
        int height = width;

        // Two-pass decode: the first pass reads only the bounds, and the second decodes with an
        // inSampleSize from BitmapUtil chosen for a square of the display width, so a large file
        // can be decoded downsampled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(map.getAbsolutePath(), options);

        options.inSampleSize = BitmapUtil.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        mapView.setImageBitmap(BitmapFactory.decodeFile(map.getAbsolutePath(), options));

        // The map view is sized to a square of the display width; for example, a 1080-pixel-wide
        // display gives a 1080 by 1080 map.
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        params.height = height;
        params.width = width;
        mapView.setLayoutParams(params);

        infoView.setImageBitmap(info);


        Bitmap image = UiUtils.getViewBitmap(shareView);

        // The height keeps the measured aspect ratio at width 720, using integer division. For
        // example, a measured 1080 by 1620 view gives 1620 * 720 / 1080 = 1080.
        int outHeight = shareView.getMeasuredHeight() * w / shareView.getMeasuredWidth();
        return Bitmap.createScaledBitmap(image, w, outHeight, true);
    }


}
