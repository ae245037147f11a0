/*
 * Downloads a static map image for an encoded route and its start and end points into a given
 * file, through an OkHttp Callback handed to BaseHttpClient.getStaticMap. A successful response
 * body is streamed into saveMap and the listener receives that file. A network failure or an
 * unsuccessful status deletes saveMap and gives the listener null.
 */
package com.solvador.map.user.presenter;

import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MapStaticPresenter {

    public interface MapResponseListener {
        void onMapReady(File map);
    }


    public static void loadStaticMap(final File saveMap, String encoding, LatLng start, LatLng end, int width, int height, String uuid,
                                     final MapResponseListener listener) {

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Logger.w("onFailure", "request nav history image", e);
                if (listener != null) {
                    // Any file left at saveMap is removed so a failed load leaves no file behind,
                    // then the listener gets null.
                    if (saveMap.exists()) {
                        saveMap.delete();
                    }
                    listener.onMapReady(null);
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status such as 403 or 500 carries no map, so it fails like the network.
                if (!response.isSuccessful()) {
                    // Closing first releases the response, since its body is never read on this
                    // path.
                    response.close();
                    onFailure(call, new IOException("static map status " + response.code()));
                    return;
                }
                if (!saveMap.exists()) {
                    saveMap.createNewFile();
                }
                InputStream inputStream = response.body().byteStream();
                // FileOutputStream replaces any earlier contents, and the body is copied in
                // 1024-byte chunks until read returns -1.
                FileOutputStream fileOutputStream = new FileOutputStream(saveMap);

                byte[] buf = new byte[1024];
                int len;

                try {
                    while ((len = inputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    fileOutputStream.flush();
                } finally {
                    inputStream.close();
                    fileOutputStream.close();
                }

                if (listener != null) {
                    listener.onMapReady(saveMap);
                }
            }
        };
        BaseHttpClient.getStaticMap(encoding, start, end, width, height, uuid, callback);

    }

}
