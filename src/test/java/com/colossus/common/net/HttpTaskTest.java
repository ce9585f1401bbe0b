package com.colossus.common.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private static final byte[] BODY = "tts resource".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/ok.dat", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadWritesTheFileAndFailureLeavesNone() throws Exception {
        File dest = new File(folder.getRoot(), "sub/ok.dat");
        assertTrue(new HttpTask().onStartSyncTaskGetFile(baseUrl + "/files/ok.dat", dest.getPath(), null));
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));

        File missing = new File(folder.getRoot(), "missing.dat");
        assertFalse(new HttpTask().onStartSyncTaskGetFile(baseUrl + "/files/none.dat", missing.getPath(), null));
        assertFalse(missing.exists());
        assertFalse(new File(missing.getPath() + ".tmp").exists());
    }
}
