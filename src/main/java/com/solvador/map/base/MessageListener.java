/*
 * Callback registered with MapActivity that receives a Message together with that activity.
 */
package com.solvador.map.base;

import android.os.Message;

import com.solvador.map.MapActivity;

public interface MessageListener {

  public void onHandlerMsg(Message msg, MapActivity activity);
}
