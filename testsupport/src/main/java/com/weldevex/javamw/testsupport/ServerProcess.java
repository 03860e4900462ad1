package com.weldevex.javamw.testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A part's server started as the README starts it: JavaServer's main in a JVM of its own, with its
 * -D settings (the test's class path stands in for the jar), its output kept in a file.
 */
public class ServerProcess {
    public final int port;
    public final File output;
    private final Process process;

    public ServerProcess(Map<String, String> settings, Map<String, String> env) throws Exception {
        // Binding port 0 gets a free port number from the system; the socket is closed again so
        // the server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        output = File.createTempFile("javamw", ".out");
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dzend.javamw.port=" + port);
        cmd.add("-Dzend.javamw.threads=4");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            cmd.add("-D" + e.getKey() + "=" + e.getValue());
        }
        cmd.add("com.weldevex.javamw.JavaServer");
        // Error output is merged into the same file, so output() shows everything the server
        // printed.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output);
        pb.environment().putAll(env);
        process = pb.start();
        // This polls up to 100 times, 100 ms apart, which gives the server about ten seconds to
        // start.
        for (int i = 0; i < 100; i++) {
            try (WireClient probe = connect()) {
                probe.call(0, "getRequests"); // served once main has logged its start and entered its loop
                return;
            } catch (IOException notYet) {
                // A server that has already exited will never answer, so its output is reported at
                // once.
                if (!process.isAlive()) {
                    throw new IllegalStateException("server died: " + output());
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server not listening: " + output());
    }

    public WireClient connect() throws IOException {
        return new WireClient(port);
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()));
    }

    /** Sends SIGTERM and waits; true once the process has ended. */
    public boolean stop() throws InterruptedException {
        process.destroy();
        return process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    }
}
