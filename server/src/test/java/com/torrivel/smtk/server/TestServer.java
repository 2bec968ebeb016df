/*
 * Starts GateRunner in a child JVM with the current java binary and class path, passing system
 * properties that point at the test base and Torrivel directories. run waits for the child and
 * returns its merged output. start keeps the process handle of a long-running server; stop ends it
 * by running GateRunner stop in a second JVM and waiting for the first to exit.
 */
package com.torrivel.smtk.server;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs GateRunner in its own JVM, as a user does, on the test base
 * (target/test-classes/base: ports 19090 and 18005) and the test Torrivel directory.
 */
public class TestServer {
    public static final int PORT = 19090;
    public static final int SHUTDOWN_PORT = 18005;
    public static final File BASE = new File("target/test-classes/base").getAbsoluteFile();
    public static final File TORRIVEL = new File("target/test-classes/web").getAbsoluteFile();

    /**
     * Set by start and read by stop, so stop before start throws NullPointerException at the wait.
     */
    private Process m_process;

    public static Process gateRunner(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dtorrivel.smtk.base=" + BASE, "-Dtorrivel.base=" + TORRIVEL,
                "com.torrivel.smtk.server.startup.GateRunner"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets run's single read capture both. It also keeps a child
        // that writes a lot to stderr from blocking on an unread pipe.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    public static String run(String... args) throws Exception {
        Process p = gateRunner(args);
        // Reads until the child closes its output, which happens when it exits; only then does
        // waitFor run.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    public void start() throws Exception {
        m_process = gateRunner("start");
        // The server child gets end of input on its stdin at once.
        m_process.getOutputStream().close();
        // Polls up to 200 times at 100 ms, about 20 s in all, and stops early if the child has
        // died. A successful connect is closed at once by the try-with-resources.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("localhost", PORT)) {
                return;
            } catch (IOException notYet) {
                if (!m_process.isAlive()) break;
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start: " + new String(m_process.getInputStream().readAllBytes()));
    }

    /** GateRunner stop; returns whether the server's JVM then ended. */
    public boolean stop() throws Exception {
        run("stop");
        // Waits up to 20 s. destroy then ends a JVM that is still running, so the ports are freed
        // even when stop returns false.
        boolean ended = m_process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
        m_process.destroy();
        return ended;
    }
}
