package com.landador.toolkit;

import static org.junit.Assert.assertTrue;

import bolts.Task;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * The remote database stand-in, pouchdb-server from stubs/couchdb, run in memory on a free
 * loopback port with one admin: started by the first test that asks for a URL, stopped when the
 * tests end.
 */
public class CouchServer {

    public static final String ADMIN = "admin";
    public static final String PASSWORD = "secret";

    private static int port;

    /** The URL of a path on the server, with the admin's credentials as its user info or none. */
    public static URL url(String path, boolean asAdmin) throws Exception {
        start();
        return new URL("http://" + (asAdmin ? ADMIN + ":" + PASSWORD + "@" : "") + "127.0.0.1:" + port + "/" + path);
    }

    private static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        int free;
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        File dir = new File("target/couchdb-" + free);
        dir.mkdirs();
        try (FileWriter config = new FileWriter(new File(dir, "config.json"))) {
            config.write("{\"admins\":{\"" + ADMIN + "\":\"" + PASSWORD + "\"}}");
        }
        Process process = new ProcessBuilder("node",
                new File("stubs/couchdb/node_modules/pouchdb-server/bin/pouchdb-server").getAbsolutePath(),
                "-m", "-p", String.valueOf(free), "-n")
                .directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try {
                URL root = new URL("http://127.0.0.1:" + free + "/");
                if (((HttpURLConnection) root.openConnection()).getResponseCode() == 200) {
                    port = free;
                    return;
                }
            } catch (IOException notYet) {
                assertTrue("pouchdb-server did not start", i < 300 && process.isAlive());
                Thread.sleep(100);
            }
        }
    }

    /** Waits for a task, which must complete, and gives its result or throws its error. */
    public static <T> T await(Task<T> task) throws Exception {
        assertTrue("task did not complete", task.waitForCompletion(10, TimeUnit.SECONDS));
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }
}
