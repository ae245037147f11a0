/*
 * Carries out the collection contract. loadCollection reads the logged-in user's items from the
 * database synchronously. Each of the four network methods wraps a BaseHttpClient Call in a
 * NetSubscribe observable, runs it on the io scheduler and parses the string response inside
 * flatMap. Results go to the subscriber on the main thread, except the id list, which has no
 * observeOn. Nothing here writes to the database; uploadCollection only changes the object it was
 * given.
 */
package com.solvador.map.user.model;

import com.alibaba.fastjson.JSON;
import com.solvador.map.App;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.json.NetResult;
import com.solvador.map.util.net.NetSubscribe;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MyCollectionModelImpl implements MyCollectionModel {

    @Override
    public void loadCollection(OnLoadCollectionListListener listener) {
        // The profile number comes from App's login user. The listener is called on the calling
        // thread before this method returns, and there is no separate failure path.
        List<MyCollectionObject> objects = MyCollectionObject.getCollectionsByProfileNoOrderDesc(App.get().getLoginUser().getProfileNo());
        listener.onSuccess(objects);
    }

    @Override
    public void requestCollectionListId(String profileNo, Subscriber<List<Long>> subscriber) {

        Call call = BaseHttpClient.getCollectionList(profileNo);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<List<Long>>>() {
                    @Override
                    public Observable<List<Long>> call(String s) {
                        // Only the "data" field is read and parsed as a Long array; the result
                        // flag is not checked.
                        String data = JSON.parseObject(s).getString("data");

                        return Observable.just(JSON.parseArray(data, Long.class));
                    }
                })
                .subscribe(subscriber);
    }

    @Override
    public void requestCollection(String profileNo, Long serverId, Subscriber<MyCollectionObject> subscriber) {
        Call call = BaseHttpClient.getCollectionPoint(profileNo, serverId);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<MyCollectionObject>>() {
                    @Override
                    public Observable<MyCollectionObject> call(String s) {

                        //解析请求的json得到Myobject对象
                        NetResult result = JSON.parseObject(s, NetResult.class);
                        // object stays null both when the result flag is false and when the data
                        // can't be parsed, so a null in onNext covers both failures. org.json is
                        // used here because MyCollectionObject is built from an org.json
                        // JSONObject.
                        MyCollectionObject object = null;
                        if (result.isResult()) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getData());
                                object = new MyCollectionObject(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return Observable.just(object);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    @Override
    public void uploadCollection(final MyCollectionObject object, Subscriber<MyCollectionObject> subscriber) {
        Call call = BaseHttpClient.upLoadCollection(object);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<MyCollectionObject>>() {
                    @Override
                    public Observable<MyCollectionObject> call(String s) {
                        //解析结果，成功则标记为已同步并保存服务器id
                        NetResult result = JSON.parseObject(s, NetResult.class);

                        if (result.isResult()) {
                            // The flag is set before parsing, so if the id can't be read the
                            // object is still marked synchronized but keeps its old server id.
                            object.setSynchronization(MyCollectionObject.ALREADY_SYNCHRONIZATION);
                            try {
                                JSONObject jsonObject = new JSONObject(result.getData());
                                object.setServerId(JsonUtil.getLongValue("id", jsonObject));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The same object is emitted either way; callers tell success from its
                            // synchronization flag.
                            object.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);
                        }
                        return Observable.just(object);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    public void deleteCollection(final String profileNo, Long serverId, Subscriber<Boolean> subscriber) {
        // BaseHttpClient takes serverId before profileNo, the reverse of this method's parameter
        // order.
        Call call = BaseHttpClient.deleteCollectionPoint(serverId, profileNo);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String s) {

                        //解析请求的json返回是否删除成功
                        NetResult result = JSON.parseObject(s, NetResult.class);
                        // A false result reaches the subscriber as false in onNext rather than as
                        // an error.
                        return Observable.just(result.isResult());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Callback for loadCollection, implemented by MyCollectionPresenterImpl.
     */
    public interface OnLoadCollectionListListener {

        void onSuccess(List<MyCollectionObject> list);
    }
}
