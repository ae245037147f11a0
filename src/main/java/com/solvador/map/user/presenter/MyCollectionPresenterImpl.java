/*
 * Loads the logged-in user's saved collection by passing itself to the model as the listener.
 * onSuccess hands the list to the view and then hides its progress indicator. The model calls back
 * synchronously, so both happen before loadCollection returns.
 */
package com.solvador.map.user.presenter;

import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.solvador.map.user.view.MyCollectionView;

import java.util.List;

public class MyCollectionPresenterImpl implements MyCollectionPresenter, MyCollectionModelImpl.OnLoadCollectionListListener {

    private MyCollectionView collectionView;
    private MyCollectionModelImpl collectionModel;

    public MyCollectionPresenterImpl(MyCollectionView collectionView) {
        this.collectionView = collectionView;
        collectionModel = new MyCollectionModelImpl();
    }

    @Override
    public void loadCollection() {
        collectionModel.loadCollection(this);
    }

    @Override
    public void onSuccess(List<MyCollectionObject> list) {
        collectionView.addCollection(list);
        collectionView.hideProgress();
    }
}
