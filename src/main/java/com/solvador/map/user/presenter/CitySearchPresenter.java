/*
 * Looks up cities matching a search key off the main thread and returns their names to a listener
 * on the main thread. The query runs in a custom OnSubscribe on the io scheduler. A thrown
 * exception becomes onError, which the listener sees as a null array. A successful query becomes
 * an array of city names in query order.
 */
package com.solvador.map.user.presenter;

import com.solvador.map.db.entity.CityIndex;
import com.solvador.map.util.Logger;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CitySearchPresenter {

    private static final String TAG = "CitySearchPresenter";

    public interface SearchResultListener {
        void onResult(String[] result);
    }


    public static void doSearch(final String query, final SearchResultListener listener) {

        Observable.create(new Observable.OnSubscribe<List<CityIndex>>() {
            @Override
            public void call(Subscriber<? super List<CityIndex>> subscriber) {
                try {
                    // An empty match list still produces an empty array, so null only ever means
                    // that the query threw.
                    subscriber.onNext(CityIndex.queryByKey(query));
                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                    Logger.w(TAG, "do search", e);
                }

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CityIndex>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onResult(null);
                        }

                    }

                    @Override
                    public void onNext(List<CityIndex> cityIndices) {
                        // A null listener is accepted; the result is then discarded.
                        if (listener != null) {
                            // For example, two CityIndex rows give a two-element array of their
                            // getCity() values.
                            String[] result = new String[cityIndices.size()];
                            for (int i = 0; i < cityIndices.size(); i++) {
                                result[i] = cityIndices.get(i).getCity();
                            }
                            listener.onResult(result);
                        }
                    }
                });
    }

}
