// Stand-in for the QQ open SDK (com.tencent.tauth): QQ sharing, with no QQ app installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * shareToQQ answers at once through listener.onError, as QQ is not installed. onActivityResultData
 * delivers a QQ reply a run plays in the result intent's extras: {@link #EXTRA_RESULT} (int,
 * {@link #RESULT_COMPLETE}, {@link #RESULT_CANCEL} or {@link #RESULT_ERROR}) and, for an error,
 * {@link #EXTRA_ERROR_MESSAGE} (String).
 */
public class Tencent {
    public static final String EXTRA_RESULT = "_tencent_result";
    public static final String EXTRA_ERROR_MESSAGE = "_tencent_error_message";
    public static final int RESULT_COMPLETE = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    public static final String NOT_INSTALLED = "QQ is not installed";

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void releaseResource() {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(NOT_INSTALLED));
    }

    /** Answers false when data carries no QQ reply. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || !data.hasExtra(EXTRA_RESULT) || listener == null) {
            return false;
        }
        switch (data.getIntExtra(EXTRA_RESULT, RESULT_ERROR)) {
            case RESULT_COMPLETE:
                listener.onComplete(data.getExtras());
                break;
            case RESULT_CANCEL:
                listener.onCancel();
                break;
            default:
                listener.onError(new UiError(data.getStringExtra(EXTRA_ERROR_MESSAGE)));
        }
        return true;
    }
}
