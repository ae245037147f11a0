/*
 * Handler base that holds its UI target only through a weak reference and passes each message,
 * together with the target, to handleMessage(Message, T). Messages that arrive after the target
 * has been collected are silently dropped.
 */
package com.solvador.map.base;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * 使用弱引用避免内存泄漏
 **/
public abstract class BaseUIHandler<T> extends Handler {
	private WeakReference<T> uiTarget;

	public BaseUIHandler(T uiObj) {
		uiTarget = new WeakReference<>(uiObj);
	}

	@Nullable
	public T getTarget() {
		return uiTarget.get();
	}

	@Override
	public final void handleMessage(Message msg) {
		T uiObj = getTarget();
		if(uiObj != null) {
			handleMessage(msg, uiObj);
		}
	}

	/**
	 * handleMessage 降低内存泄露风险
	 * @param msg
	 * @param uiObj
	 */
	public abstract void handleMessage(Message msg, T uiObj);
}
