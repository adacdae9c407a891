/*
 * Exercises TSLog against a local HTTP server that captures the posted body and answers with a
 * status the test can set. The tests log through TSLog.logger, upload with the default query, then
 * inspect the body or the callback outcome.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int status = 200;
    private String body;
    private String result;

    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { result = "success"; }
        @Override public void onFailure(String error) { result = "failure: " + error; }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free loopback port; the URL is later built from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void upload() {
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/log";
        TSLog.uploadLog(app, url, SQLQuery.create(), callback);
    }

    @Test
    public void uploadSendsOneLineARecord() {
        TSLog.logger.info("first record");
        TSLog.logger.warn("second record");
        upload();

        assertEquals("success", result);
        String[] lines = body.split("\n");
        // Only the last two lines are checked because the static in-memory store may still hold
        // rows from earlier tests; rows come back in id order, so the newest are last.
        assertTrue(lines[lines.length - 2].endsWith("INFO first record"));
        assertTrue(lines[lines.length - 1].endsWith("WARN second record"));
    }

    @Test
    public void uploadFailsOnHttpError() {
        // Any non-2xx status must be reported as a failure that names the code.
        status = 500;
        upload();

        assertEquals("failure: Upload failed with HTTP status 500", result);
    }

    @Test
    public void destroyLogDropsEarlierRecords() {
        TSLog.logger.info("old record");
        // Cleared through BackgroundGeolocation, which checks that the call reaches
        // TSLog.destroyLog.
        BackgroundGeolocation.getInstance(app).destroyLog(callback);
        assertEquals("success", result);
        upload();

        // The upload still happens, possibly with an empty body, but the earlier record must be
        // gone.
        assertFalse(body.contains("old record"));
    }
}
