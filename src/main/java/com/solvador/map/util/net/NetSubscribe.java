/*
 * Turns an OkHttp Call into an RxJava Observable source that, on subscription, runs the call
 * synchronously and emits the whole response body as one string. The HTTP status decides the
 * outcome: a success emits then completes, 403 shows an app message and completes with nothing
 * emitted, and other codes throw ApiException. ApiException carries the status code and the
 * "error_message" field of the error body.
 */
package com.solvador.map.util.net;

import android.util.Log;

import com.solvador.map.App;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class NetSubscribe implements Observable.OnSubscribe<String> {

    private Call mCall;

    public NetSubscribe(Call call){
        this.mCall = call;
    }

    @Override
    public void call(Subscriber<? super String> subscriber) {
        try {
            // execute() blocks whichever thread the Observable is subscribed on.
            Response response = mCall.execute();
            // Logs the ResponseBody object, not its text, so the body can still be read by
            // string() below.
            Log.e("body--" , response.body().toString() + "");
            if (response.isSuccessful()) {
                String body = response.body().string();//接受内容
                // If the subscriber left or the call was cancelled the body is dropped, but
                // onCompleted below still runs.
                if (!(subscriber.isUnsubscribed()) && !mCall.isCanceled()) {//对订阅事件者进行消息分发
                    subscriber.onNext(body);//通知订阅者数据更新了
                }
            } else if (response.code() == 403) {
                response.close();
                App.get().showMessage("response.code() == 403");
            } else if (response.code() == 504) {
                response.close();
                // ApiException is a RuntimeException, so neither catch below matches and it
                // propagates out of call().
                throw new ApiException(504,"获取数据失败,请检查网络连接");
            } else {
                // Throws whenever the error body is non-null; if newInstance returns null,
                // execution falls through to onCompleted.
                ApiException.checkResponseThrow(response.code(), response.body().string());
            }
            subscriber.onCompleted();
        } catch (IOException e) {
            subscriber.onError(e);
        } catch (IllegalStateException e) {
            subscriber.onError(e);
        }
    }


    public static class ApiException extends RuntimeException {

        /**
         * HTTP status code the exception was built from.
         */
        int code;

        ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public static ApiException newInstance(int code, String errorBody) {
            if(errorBody == null){
                // A null body yields null, not an exception, so checkResponseThrow throws nothing.
                return null;
            }
            try {
                return new ApiException(code, new JSONObject(errorBody).getString("error_message"));
            } catch (JSONException e) {
                // Unparseable JSON or a missing "error_message" key both raise JSONException and
                // give an empty message.
                return new ApiException(code, "");
            }
        }

        /*
        * 当服务器返回错误状态码的时候转换为ApiException抛出
        * */
        static void checkResponseThrow(int code, String errorBody)  {
            ApiException e = ApiException.newInstance(code, errorBody);
            if (e != null) throw e;
        }
    }
}
