/*
 * Callback with one no-argument method signalling that a request has ended.
 */
package com.solvador.map.base;

public interface OnLoadEndListener {
  /**
   * 访问结束回调方法
   */
  void onLoadEnd();
}
