/*
 * Contract for the user's collection points: loading the local list through a listener, fetching
 * ids and single items from the server, uploading one item and deleting one by server id.
 */
package com.solvador.map.user.model;

import com.solvador.map.db.entity.MyCollectionObject;

import java.util.List;

import rx.Subscriber;

public interface MyCollectionModel {

    //上传收藏点
    void uploadCollection(MyCollectionObject object, Subscriber<MyCollectionObject> subscriber);

    void loadCollection(MyCollectionModelImpl.OnLoadCollectionListListener listener);

    //返回MyCollectionObject对象，请求失败时为null
    void requestCollection(String profileNo, Long serverId, Subscriber<MyCollectionObject> subscriber);

    void requestCollectionListId(String profileNo, Subscriber<List<Long>> subscriber);

    //删除收藏 内存没有进行数据的删除
    void deleteCollection(final String profileNo, final Long serverId, Subscriber<Boolean> subscriber);
}
