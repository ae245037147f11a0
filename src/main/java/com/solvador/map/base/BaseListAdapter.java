/*
 * Abstract list adapter that keeps its items in its own list and offers insert, delete, update and
 * deleteAll methods that change that list and refresh the view. Refreshes run only on the main
 * thread. From any other thread the data still changes, but notifyDataSetChanged is skipped with a
 * warning. It also holds load-more flags and a listener for subclasses to use.
 */
package com.solvador.map.base;

import android.content.Context;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.solvador.map.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter Class
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private static final String TAG = "BaseListAdapter";

    protected Context mContext;
    protected List<T> dataSet;

    //是否正在加载更多
    protected boolean loadingMore = false;
    protected boolean loadMoreEnabled = false;
    //加载结束监听
    protected OnLoadEndListener onLoadEndListener;


    public BaseListAdapter(Context context, List<T> dataSet) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null !");
        }
        this.mContext = context;

        // Copies the given items into a new ArrayList, so later changes to the caller's list do
        // not reach the adapter.
        this.dataSet = new ArrayList<T>();
        if (dataSet != null) {
            this.dataSet.addAll(dataSet);
        }
    }

    public void setOnLoadEndListener(OnLoadEndListener l) {
        this.onLoadEndListener = l;
    }

    /**
     * 标记结束加载
     */
    public void setLoadingMoreFinished() {
        this.loadingMore = false;
    }

    /**
     * 标记是否可以继续加载更多
     */
    public void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    public BaseListAdapter(Context context) {
        this(context, null);
    }

    public void setData(List<T> data) {
        // Replaces the list reference without copying it or refreshing the view, so the adapter
        // then shares the caller's list.
        this.dataSet = data;
    }


    @Override
    public int getCount() {
        return dataSet == null ? 0 : dataSet.size();
    }

    @Override
    public T getItem(int position) {
        return dataSet == null ? null : dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when items are inserted or deleted.
        return position;
    }

    public void update(List<T> newData, boolean isFromBeginning){
        if (isFromBeginning){
            // true replaces the contents; false appends newData to the end.
            dataSet.clear();
        }
        dataSet.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.notifyDataSetChanged();
        } else {
            Logger.w(TAG, "current thread is not UI thread ! notifyDataSetChanged() skipped.");
        }
    }

    /**
     * 在末尾添加一个元素.
     */
    public void insert(T obj) {
        if (obj != null) {
            dataSet.add(obj);
            notifyDataSetChanged();
        }
    }

    /**
     * 在指定位置插入一个元素.
     */
    public void insert(int location, T obj) {
        if (obj != null) {
            dataSet.add(location, obj);
            notifyDataSetChanged();
        }
    }

    /**
     * 在末尾添加多个元素.
     */
    public void insert(List<T> list) {
        dataSet.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * 删除指定位置的元素.
     */
    public T delete(int location) {
        // List.remove throws IndexOutOfBoundsException for a position outside 0..size-1, before
        // any refresh happens.
        final T obj = dataSet.remove(location);
        notifyDataSetChanged();
        return obj;
    }

    /**
     * 删除指定的元素.
     */
    public boolean delete(T obj) {
        if (obj == null) {
            return false;
        } else {
            // Removes the first equal element and refreshes only if one was found.
            boolean result = dataSet.remove(obj);
            if (result) {
                notifyDataSetChanged();
            }
            return result;
        }
    }

    public void deleteAll() {
        dataSet.clear();
        notifyDataSetChanged();
    }
}
