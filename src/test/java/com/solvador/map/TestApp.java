package com.solvador.map;

import com.solvador.map.base.BaseHttpClient;

import java.io.IOException;

import im.xingzhe.record.db.RecordDbHelper;

import stubserver.StubServer;

/**
 * The app as the tests and the start command run it: App, pointed at the server stand-in on this
 * machine (stubs/java/stubserver) before App.onCreate makes its first call.
 */
public class TestApp extends App {
    public static StubServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = StubServer.start(0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String base = server.baseUrl();
        BaseHttpClient.BASE_USER_HTTP_URL = base + "api-mobile/";
        BaseHttpClient.BASE_HTTP_URL = base;
        BaseHttpClient.BASE_API_URL = base + "api/";
        BaseHttpClient.BASE_WEIXIN_API_URL = base + "sns/";
        // Each test gets a new App; the record library's database helper would still hold the
        // previous one's context.
        RecordDbHelper.instance = null;
        super.onCreate();
    }
}
