/*
 * Synchronises a profile's saved collection items with the server. It uses the same counting
 * scheme as the history sync: fetch the server's collection ids, then upload local items not yet
 * uploaded and download ids that no uploaded local item carries. One pending counter, decremented
 * by each request's callback, decides when tryToFinish ends the SyncTask. Downloaded items go to
 * the SyncTask through onUpdate. Each uploaded item's response object is saved locally. Either
 * local list may be null and is then treated as empty.
 */
package com.solvador.map.sync.presenter;

import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.sync.SyncService;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class MyCollectionSyncPresenterImpl implements MyCollectionSyncPresenter {
    private SyncService.SyncTask syncTask;
    private MyCollectionModel myCollectionModel;

    /**
     * Pending upload and download requests; reaches zero only after every started request has
     * completed or failed.
     */
    private int requestCount = 0;

    public MyCollectionSyncPresenterImpl(SyncService.SyncTask task) {
        this.syncTask = task;
        myCollectionModel = new MyCollectionModelImpl();
    }

    @Override
    public void syncCollection(final String profileNo) {

        myCollectionModel.requestCollectionListId(profileNo, new Subscriber<List<Long>>() {
            @Override
            public void onCompleted() {

                // When nothing needed uploading or downloading, requestCount is 0 here and the
                // task finishes; otherwise the last inner callback finishes it.
                tryToFinish();

            }

            @Override
            public void onError(Throwable e) {

                // A failed id request ends the task at once, with no logging here.
                syncTask.finish();
            }

            @Override
            public void onNext(List<Long> serverIds) {

                // 获取需要上传的数据
                List<MyCollectionObject> unSyncMyCollection = MyCollectionObject.getUnUploadCollection(profileNo);
                // A null list means no ids count as present, so every server id is downloaded.
                List<MyCollectionObject> syncedMyCollection = MyCollectionObject.getAlreadyUploadCollection(profileNo);

                List<Long> lostMyCollectionIds = new ArrayList<>();

                // 获取需要下载的数据
                for (Long id : serverIds) {
                    boolean contain = false;
                    if (syncedMyCollection != null) {
                        for (MyCollectionObject myCollectionObject : syncedMyCollection) {
                            // Value comparison of boxed ids; a null server id on an item never
                            // matches.
                            if (id.equals(myCollectionObject.getServerId())) {
                                contain = true;
                                break;
                            }
                        }
                    }

                    if (!contain) {
                        lostMyCollectionIds.add(id);
                    }
                }

                if (unSyncMyCollection != null) {
                    // Example: server ids [5, 6], one uploaded item with server id 5, and two
                    // unuploaded items give lostMyCollectionIds [6] and requestCount 2 + 1 = 3.
                    requestCount = unSyncMyCollection.size() + lostMyCollectionIds.size();
                } else {
                    requestCount = lostMyCollectionIds.size();
                }

                // 下载需要下载的
                requestMyCollectionById(profileNo, lostMyCollectionIds);

                // 上传需要上传的
                if (unSyncMyCollection != null) {
                    // Skipped when the unuploaded list is null, matching the count above, which
                    // then excludes uploads.
                    uploadMyCollection(unSyncMyCollection);
                }

            }
        });


    }

    /**
     * Starts one download per missing id, all without waiting; each success or failure decrements
     * the counter once.
     */
    private void requestMyCollectionById(String profileNo, List<Long> collectionIdList) {
        for(Long collectionId : collectionIdList) {
            myCollectionModel.requestCollection(profileNo, collectionId, new Subscriber<MyCollectionObject>() {
                @Override
                public void onCompleted() {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onError(Throwable e) {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onNext(MyCollectionObject myCollectionObject) {

                    // Each downloaded item is passed to the task rather than saved here.
                    syncTask.onUpdate(myCollectionObject);
                }
            });

        }

    }

    /**
     * Uploads each pending item; failures are not logged, but still count down so the task can
     * finish.
     */
    private void uploadMyCollection(List<MyCollectionObject> unSyncMyCollection) {
        for(MyCollectionObject myCollectionObject : unSyncMyCollection) {
            myCollectionModel.uploadCollection(myCollectionObject, new Subscriber<MyCollectionObject>() {
                @Override
                public void onCompleted() {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onError(Throwable e) {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onNext(MyCollectionObject myCollectionObject) {

                    // The item emitted by the upload is saved, so the local copy reflects what the
                    // upload returned.
                    myCollectionObject.save();
                }
            });
        }
    }


    /**
     * Called after each counted request and after the id request completes; ends the task only at
     * zero.
     */
    void tryToFinish() {

        if (requestCount == 0) {
            syncTask.finish();
        }
    }
}
