/*
 * Sets up the app's process-wide services and keeps track of the signed-in user. onCreate runs the
 * setup in order: debugging inspection and the Sugar ORM context, the record store under the data
 * storage path, manifest keys and analytics, then the user agent, crash handler, HTTP client and
 * image loader, then the saved user and the routing controller. A saved user is dropped only when
 * an asynchronous token check on an IO thread reports the token invalid. A passing check, or a
 * login through setUser, starts a sync task. Static fields carry state between screens, and
 * showMessage shows toasts on the main thread through the shared Handler.
 */
package com.solvador.map;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.stetho.Stetho;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.db.entity.User;
import com.solvador.map.db.entity.WeiXinUser;
import com.solvador.map.routing.RoutingControllerImpl;
import com.solvador.map.sync.SyncService;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.Logger;
import com.solvador.map.util.Notifier;
import com.solvador.map.util.SharedPreferencesManager;
import com.solvador.map.util.ToastMgr;
import com.solvador.map.util.net.NetSubscribe;
import com.ralvalor.lib.maps.BaseApplication;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.util.Config;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.orm.SugarContext;
import com.tendcloud.tenddata.TCAgent;

import im.xingzhe.record.RecordContext;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class App extends BaseApplication {
    private static final String TAG = "App-HuiMap";
    /**
     * Empty until initMetaData reads them from the manifest meta-data; they stay empty if the
     * application info can't be read.
     */
    public static String QQ_APP_ID = "";
    public static String WEIBO_APP_KEY = "";

    public static CountryItem mCurrentCountry;
    public static MapObject selectNetPoint;
    public static boolean mAreCountersInitialized;

    public User user;
    /**
     * Created while the application object is constructed on the main thread, so runnables posted
     * to it, as in showMessage, run on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Unlike the keys above, these have no default and stay null if initMetaData cannot read the
     * application info.
     */
    public static String WECHAT_APP_ID;
    public static String WECHAT_APP_SECRET;

    /**
     * Casts the base class singleton, so callers can reach App-only members such as the user and
     * showMessage.
     */
    public static App get() {
        return (App) BaseApplication.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Stetho.initializeWithDefaults(this);
        // SugarContext is initialised before initUser reads the saved User record.
        SugarContext.init(this);
        initDB();
        initMetaData();
        // initSystem runs before initUser, so BaseHttpClient.init has been called by the time the
        // token check builds its request.
        initSystem();
        initUser();
        RoutingControllerImpl.initInstance();
        Log.e("xxxxxxx","POISearchFragment");
    }

    /**
     * 得到用于渠道统计的channelID
     */
    public void initMetaData() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Log.d(TAG, (appInfo == null) + "result");
        final String TCAgent_AppId;
        // If the lookup failed, appInfo is null and analytics starts with an empty app id;
        // getString without a default yields null when the key is absent.
        TCAgent_AppId = appInfo != null ? appInfo.metaData.getString("TCAgent_APP_ID") : "";
        if (appInfo != null) {
            WECHAT_APP_ID = appInfo.metaData.getString("WECHAT_APP_ID", "");
            WECHAT_APP_SECRET = appInfo.metaData.getString("WX_APP_SECRET", "");
            QQ_APP_ID = appInfo.metaData.getString("QQ_APP_ID", "");
            // Bundle.getInt gives 0 for a missing key, so an absent entry becomes the string "0";
            // a numeric entry becomes its decimal text.
            WEIBO_APP_KEY = String.valueOf(appInfo.metaData.getInt("WEIBO_APP_KEY"));
        }

        // SDK logging follows the build's DEBUG flag.
        TCAgent.LOG_ON = BuildConfig.DEBUG;
        TCAgent.init(this, TCAgent_AppId, "渠道 ID"); //渠道 ID
        TCAgent.setReportUncaughtExceptions(true);
    }

    private void initSystem() {
        // Builds a user agent of the form brand , model , release , versionName. Brand and model
        // are URL-encoded, so a space becomes '+'. If any step throws, the parts appended so far
        // are still used.
        StringBuilder ua = new StringBuilder();
        try {
            ua.append(URLEncoder.encode(android.os.Build.BRAND, "UTF-8"));
            ua.append(" , ");
            ua.append(URLEncoder.encode(Build.MODEL, "UTF-8"));
            ua.append(" , ");
            ua.append(Build.VERSION.RELEASE);
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            ua.append(" , ");
            ua.append(info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The storage path is joined to "log" without a separator, so it must end with one for the
        // logs to land in a subdirectory.
        File logDir = new File(getDataStoragePath() + "log");
        Logger.i(TAG, "initSystem: log dir = " + logDir.getAbsolutePath());

        // Creating the handler first loads CrashHandler, whose static block records the current
        // default handler before this call replaces it. Crashes therefore still reach the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(logDir));
        Log.e("xxxxxxxx", ua.toString());
        BaseHttpClient.init(ua.toString());
        //universal - image - loader
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The memory cache gets a sixteenth of the heap limit; for example, a 256 MB limit gives
        // 16 MB. LIFO loads the most recently requested images first.
        Long maxMemory = Runtime.getRuntime().maxMemory();
        maxMemory = maxMemory / 16;
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(100 * 1024 * 1024) // 100 Mb
                .memoryCacheSize(maxMemory.intValue())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * init login user only if current token is still valid
     */
    public void initUser() {
        long userId = SharedPreferencesManager.getManager().getUserId();
        // A stored id of 0 or less means nobody was signed in.
        if (userId > 0) {
            // The user is set at once, so isLogin is true while the token check is still running.
            // onError does nothing, so a failed request leaves the user signed in.
            user = User.getUserByUid(userId);
            Call call = BaseHttpClient.checkTokenValidity(user.getToken());
            Observable.create(new NetSubscribe(call))
                    .subscribeOn(Schedulers.io())
                    .map(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String s) {
                            JSONObject jsonObject = null;
                            boolean tokenSta = false;
                            try {
                                jsonObject = new JSONObject(s);
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Both the top-level result flag and data.tokenSta must be true. A
                                // JSON error leaves tokenSta false, so the token counts as
                                // invalid.
                                tokenSta = data.getBoolean("tokenSta");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return JsonUtil.getBooleanValue("result", jsonObject) && tokenSta;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Boolean tokenValid) {
                            if (!tokenValid) {
                                // An invalid token clears the user and stores id 0, so later
                                // launches skip the check until the next login.
                                App.this.user = null;
                                SharedPreferencesManager.getManager().setUserId(0);
                            } else {
                                afterUserLogin();
                            }
                        }
                    });
        } else {
            user = null;
        }
    }

    /**
     * Actions to do after user login.
     */
    private void afterUserLogin() {
        // Reached both from a passing token check in initUser and from a login through setUser.
        SyncService.startSyncTask(getApplicationContext(), 3);
    }

    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);

    }

    public User getLoginUser() {
        return user;
    }

    /**
     * Logs a user in, or out when given null. If a local record with the same profile number
     * exists, it is reused and only its token is replaced; otherwise the new user is saved. The
     * third-party user is saved only if none is stored yet for that profile number.
     */
    public void setUser(User newUser) {
        if (newUser != null) {
            if (User.getUserByProfileNo(newUser.getProfileNo()) != null) {
                user = User.getUserByProfileNo(newUser.getProfileNo());
                user.setToken(newUser.getToken());
                if (newUser.getThirdUser() != null &&
                        WeiXinUser.findWeiXinUserByProfileNo(newUser.getProfileNo()) == null) {
                    WeiXinUser.save(newUser.getThirdUser());
                }
                user.save();
            } else {
                user = newUser;
                if (newUser.getThirdUser() != null &&
                        WeiXinUser.findWeiXinUserByProfileNo(newUser.getProfileNo()) == null) {
                    WeiXinUser.save(user.getThirdUser());
                }
                user.save();
            }
            // This stored id is what initUser reads on the next launch.
            SharedPreferencesManager.getManager().setUserId(user.getId());
            List<MyCollectionObject> objects =
                    MyCollectionObject.getCollectionsByProfileNumNoOrder(user.getProfileNo());
            // Each saved collection item for the profile is re-added as a bookmark in the last
            // edited category, with its latitude and longitude strings converted to doubles.
            for (int i = 0; i < objects.size(); i++) {
                MyCollectionObject object = objects.get(i);
                BookmarkManager.INSTANCE.nativeAddBookmarkToLastEditedCategory(object.getTitle(),
                        DensityUtil.stringToDouble(object.getLatitude()),
                        DensityUtil.stringToDouble(object.getLongitude()));
            }
            afterUserLogin();
        } else {
            // Logging out detaches the third-party user before dropping the reference.
            user.setThirdUser(null);
            user = null;
        }
    }

    public boolean isLogin() {
        return user != null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
        RecordContext.detach();
    }

    private void initDB() {
        RecordContext.init(this, getDataStoragePath());
    }

    @Override
    public String getFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }

    @Override
    public String getApplicationID() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    protected MapManager.StorageCallback getStorageCallback() {
        return mStorageCallbacks;
    }


    @Override
    public String getApkPath() {
        String apkPath = "";
        try {
            // Returns the installed APK path, or an empty string if the package lookup fails.
            apkPath = getPackageManager().getApplicationInfo(BuildConfig.APPLICATION_ID, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apkPath;
    }

    @Override
    protected String getRootPath() {
        return "/HuiMap/";
    }

    /**
     * Reacts only to status changes; download progress is ignored.
     */
    private final MapManager.StorageCallback mStorageCallbacks = new MapManager.StorageCallback() {
        @Override
        public void onProgress(String countryId, long localSize, long remoteSize) {

        }

        @Override
        public void onStatusChanged(List<MapManager.StorageCallbackData> data) {
            for (MapManager.StorageCallbackData item : data) {
                // status 3: download failed
                if (item.isLeafNode && item.newStatus == 3) {
                    if (MapManager.nativeIsAutoretryFailed()) {
                        Notifier.cancelDownloadSuggest();
                        Notifier.notifyDownloadFailed(item.countryId, MapManager.nativeGetName(item.countryId));
                    }
                    break;
                }
            }
        }
    };

    public void initCounters() {
        // The static flag makes the launch counter advance once per process, however many times
        // this is called.
        if (!mAreCountersInitialized) {
            mAreCountersInitialized = true;
            Config.updateLaunchCounter();
        }
    }

    public void showMessage(final String message) {
        // Posting through the main-thread Handler means the toast is always shown on the main
        // thread, whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastMgr.show(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });

    }
}
