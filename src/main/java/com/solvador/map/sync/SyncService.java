/*
 * A started service that runs background syncs of workout history and personal collections, chosen
 * by bit flags. startSyncTask packs the flags and a Wi-Fi-only switch into an intent.
 * onStartCommand splits the flags into one SyncTask per bit and hands each to addTask, which
 * queues it and runs it at once. The runningTask bitmask is shared state: setTaskId sets a task's
 * bit, finish clears it, and the service stops itself once no bit is left. addTask refuses any
 * task whose bit is still set.
 */
package com.solvador.map.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.solvador.map.App;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.sync.presenter.HistorySyncPresenterImpl;
import com.solvador.map.sync.presenter.IHistorySyncPresenter;
import com.solvador.map.sync.presenter.MyCollectionSyncPresenter;
import com.solvador.map.sync.presenter.MyCollectionSyncPresenterImpl;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.Logger;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.util.ConnectionState;

import im.xingzhe.record.db.entity.Workout;

import java.io.Serializable;
import java.util.LinkedList;

public class SyncService extends Service {

    private static final String TAG = "SyncService";

    /**
     * Task ids are single bits so they can be ORed into one request; for example,
     * TASK_SYNC_WORKOUT | TASK_SYNC_COLLECTION = 3 asks for both.
     */
    public static final int TASK_SYNC_WORKOUT = 1;
    public static final int TASK_SYNC_COLLECTION = 1 << 1;

    public static final String EXTRA_TASK_ID = "sync_task_id";
    public static final String EXTRA_ONLY_WIFI = "sync_only_wifi";

    public static final String ACTION_SYNC_UPDATE = "com.solvador.map.ACTION.syncUpdate";
    public static final String EXTRA_SYNC_UPDATE = "extra_update";

    public static final String ACTION_SYNC_UPDATE_COLLECTION = "com.solvador.map.ACTION.syncUpdate.collection";
    public static final String EXTRA_SYNC_UPDATE_COLLECTION = "extra_update_collection";

    /**
     * Bitmask of tasks that have been added and not yet finished; it changes only through
     * SyncTask.setTaskId and SyncTask.finish.
     */
    private int runningTask = 0;
    private LinkedList<SyncTask> syncTasks;
    private IHistorySyncPresenter historySyncPresenter;
    private MyCollectionSyncPresenter myCollectionSyncPresenter;

    public static void startSyncTask(Context context, int synTaskId) {
        // Defaults to Wi-Fi-only syncing.
        startSyncTask(context, synTaskId, true);
    }

    public static void startSyncTask(Context context, int synTaskId, boolean wifiSync) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_TASK_ID, synTaskId);
        intent.putExtra(EXTRA_ONLY_WIFI, wifiSync);
        context.startService(intent);
    }

    public void addTask(int synTaskId, boolean wifiSync, SyncTask task) {
        // A repeated request for a task still in progress is dropped, so at most one task per bit
        // is running.
        if ((runningTask & synTaskId) != synTaskId) {
            Logger.d(TAG, "addTask --- " + synTaskId);
            // setTaskId marks the bit as running before the task runs, so a task that finishes
            // synchronously clears the bit again.
            task.setTaskId(synTaskId);
            task.setWifiSync(wifiSync);
            syncTasks.add(task);
            runTask();
        }
    }

    private void runTask() {
        // Tasks are taken from the head of the list in the order they were added. A Wi-Fi-only
        // task with no Wi-Fi connection is finished without running.
        while (!syncTasks.isEmpty()) {
            SyncTask task = syncTasks.pop();
            if (task.isWifiSync() && !ConnectionState.isWifiConnected()) {
                task.finish();
            } else {
                task.run();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate");
        syncTasks = new LinkedList<SyncTask>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing task id gives 0 and adds no task; a missing Wi-Fi flag defaults to true.
            int syncTaskId = intent.getIntExtra(EXTRA_TASK_ID, 0);
            boolean wifiSync = intent.getBooleanExtra(EXTRA_ONLY_WIFI, true);
            Logger.d(TAG, "onStartCommand --- " + syncTaskId);
            // 同步运动记录任务
            if ((syncTaskId & TASK_SYNC_WORKOUT) == TASK_SYNC_WORKOUT) {
                addTask(syncTaskId & TASK_SYNC_WORKOUT, wifiSync, new SyncTask() {
                    @Override
                    void run() {
                        // A logged-out user ends the task at once, which clears its bit.
                        if (!App.get().isLogin()) {
                            finish();
                        } else {
                            String profileNo = App.get().getLoginUser().getProfileNo();
                            // The presenter receives this task as its constructor argument.
                            historySyncPresenter = new HistorySyncPresenterImpl(this);
                            historySyncPresenter.syncHistory(profileNo);
                        }
                    }

                    @Override
                    public void onUpdate(Object object) {
                        // Null updates are ignored; anything else is cast to Workout and broadcast
                        // under ACTION_SYNC_UPDATE.
                        if (object != null) {
                            sendBroadcast(
                                    new Intent(ACTION_SYNC_UPDATE)
                                            .putExtra(EXTRA_SYNC_UPDATE, (Workout) object)
                            );
                        }
                    }
                });
            }
            //同步个人收藏
            if ((syncTaskId & TASK_SYNC_COLLECTION) == TASK_SYNC_COLLECTION) {
                addTask(syncTaskId & TASK_SYNC_COLLECTION, wifiSync, new SyncTask() {
                    @Override
                    void run() {
                        if (!App.get().isLogin()) {
                            finish();
                        } else {
                            String userNo = App.get().getLoginUser().getProfileNo();
                            myCollectionSyncPresenter = new MyCollectionSyncPresenterImpl(this);
                            myCollectionSyncPresenter.syncCollection(userNo);
                        }
                    }

                    @Override
                    public void onUpdate(Object object) {
                        if (object != null) {
                            // The collection's latitude and longitude strings are converted to
                            // doubles before the bookmark is added. The record is then saved, and
                            // a broadcast with no extras announces the change.
                            MyCollectionObject myCollectionObject = (MyCollectionObject) object;
                            BookmarkManager.INSTANCE.addNewBookmark(
                                    myCollectionObject.getTitle(),
                                    DensityUtil.stringToDouble(myCollectionObject.getLatitude()),
                                    DensityUtil.stringToDouble(myCollectionObject.getLongitude()));
                            myCollectionObject.save();
                            Intent intent = new Intent(ACTION_SYNC_UPDATE_COLLECTION);
                            sendBroadcast(intent);
                        }
                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; work is requested through onStartCommand.
        return null;
    }

    /**
     * An inner class, so each task reads and updates the enclosing service's runningTask and can
     * stop the service.
     */
    public abstract class SyncTask implements Serializable {

        private int taskId;
        private boolean wifiSync;

        public void setTaskId(int taskId) {
            this.taskId = taskId;
            runningTask |= taskId;
        }

        public void setWifiSync(boolean wifiSync) {
            this.wifiSync = wifiSync;
        }

        public boolean isWifiSync() {
            return wifiSync;
        }

        public void finish() {
            // Clears only this task's bit, and stopSelf is called only when no other bit remains.
            // For example, with runningTask 3, finishing task 1 leaves 2 and the service keeps
            // running.
            runningTask &= ~taskId;
            if (runningTask == 0)
                stopSelf();
        }

        public abstract void onUpdate(Object object);

        abstract void run();
    }
}
