/*
 * Runs each shared job as a JUnit test, talking through WireClient to a server in its own JVM. One
 * ServerProcess is started before the first test of a class and kept in a static field until that
 * class finishes, so its tests share its objects and counters, while tests that need other
 * settings start and stop servers of their own. The part name decides the session id the requests
 * address and, through assumeTrue, whether the tests of logging, jars and SIGTERM run. The helpers
 * ref and failure turn an unexpected reply into an assertion failure that prints the reply.
 */
package com.weldevex.javamw.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.weldevex.javamw.testsupport.WireClient.Failure;
import com.weldevex.javamw.testsupport.WireClient.Ref;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of ../shared/JOBS.md, each tried once over TCP against a part's server started as the
 * README starts it. A part's JobsTest extends this and names its part.
 */
public abstract class JobTests {
    /**
     * Static so the server outlives each test instance JUnit creates; null means none is running
     * for the current class.
     */
    private static ServerProcess server;
    private static File logFile;

    protected final String part;
    /** The session's object id: 1 in part 001, -1 in the others. */
    protected final int session;
    /** 002-005: log settings, shutdown hook, added jars, always-use-Java-objects. */
    protected final boolean full;

    protected JobTests(String part) {
        this.part = part;
        this.session = part.equals("001") ? 1 : -1;
        this.full = !part.equals("001");
    }

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Created for part 001 as well, where nothing writes to it and logText reads the
            // console output instead.
            logFile = File.createTempFile("javamw", ".log");
            Map<String, String> settings = new HashMap<>();
            if (full) {
                // Logging to the file at level 1, which j11 expects to hold method-search lines.
                settings.put("zend.javamw.log", "1");
                settings.put("zend.javamw.log_level", "1");
                settings.put("zend.javamw.logfile", logFile.getPath());
            }
            // The server's class path comes from the -cp that ServerProcess passes; this CLASSPATH
            // variable names a jar that does not exist.
            server = new ServerProcess(settings, Map.of("CLASSPATH", "/nonexistent/x.jar"));
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Cleared so the next test class starts a server of its own.
        server = null;
    }

    protected String logText() throws IOException {
        return full ? new String(Files.readAllBytes(logFile.toPath())) : server.output();
    }

    /**
     * Fails with the reply printed unless it is a Ref, then returns it cast.
     */
    protected static Ref ref(Object value) {
        assertTrue(String.valueOf(value), value instanceof Ref);
        return (Ref) value;
    }

    /**
     * Also checks the exception's class name, so a Failure of another type fails the test.
     */
    protected static Failure failure(String className, Object value) {
        assertTrue(String.valueOf(value), value instanceof Failure);
        assertEquals(className, ((Failure) value).className);
        return (Failure) value;
    }

    @Test
    public void j1StartsListeningAndSaysReady() throws Exception {
        // Looked for in the log file for full parts and in the console output for part 001.
        assertTrue(logText(), logText().contains("Ready!"));
        try (WireClient c = server.connect()) {
            // Object 0 answers getRequests with an Integer; ServerProcess waits on the same call
            // before the test starts.
            assertTrue(c.call(0, "getRequests") instanceof Integer);
        }
    }

    @Test
    public void j2CreatesObjectsAndClassReferences() throws Exception {
        try (WireClient c = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "abc"));
            assertEquals("abc", c.call(sb, "toString"));
            // Creating java.lang.Math with no arguments yields a class reference, whose name
            // GetClassName returns.
            assertEquals("java.lang.Math", c.call(0, "GetClassName", ref(c.create("java.lang.Math")), false));
            failure("java.lang.ClassNotFoundException", c.create("no.such.Cls"));
        }
    }

    @Test
    public void j3CallsMethodsWithConvertedArguments() throws Exception {
        try (WireClient c = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "abc"));
            // append returns its own buffer and the reply carries the same id, so the Refs compare
            // equal by id.
            assertEquals(sb, c.call(sb, "append", "def"));
            // The one-character string "A" converts to the char that setCharAt takes.
            c.call(sb, "setCharAt", 0, "A");
            assertEquals("Abcdef", c.call(sb, "toString"));
            assertEquals(6, c.call(sb, "length"));
            Ref list = ref(c.create("java.util.ArrayList"));
            // A List goes out as an array value and a Map as a hash; both come back through get as
            // equal values holding the same Ref.
            c.call(list, "add", List.of(sb));
            c.call(list, "add", Map.of("k", sb));
            assertEquals(List.of(sb), c.call(list, "get", 0));
            assertEquals(Map.of("k", sb), c.call(list, "get", 1));
            assertEquals(false, c.call(list, "isEmpty"));
            assertNull(c.call(ref(c.create("java.util.HashMap")), "get", "missing"));
            failure("java.lang.NoSuchMethodException", c.call(sb, "noSuchMethod"));
        }
    }

    /** Whole numbers reach BigInteger, fractions BigDecimal, a Character a char, big numbers the overload that holds them. */
    @Test
    public void j3ConvertsToBigNumbersCharsAndOverloadsInRange() throws Exception {
        try (WireClient c = server.connect()) {
            // 5.0 has no fraction, so it converts to BigInteger; 7 compared with 5 gives 1.
            assertEquals(1, c.call(ref(c.create("java.math.BigInteger", "7")), "compareTo", 5.0));
            assertEquals(1, c.call(ref(c.create("java.math.BigDecimal", "5")), "compareTo", 2.5));
            Ref sb = ref(c.create("java.lang.StringBuffer", "ab"));
            // The value charAt replies with is sent straight back as setCharAt's argument, turning
            // "ab" into "aa".
            c.call(sb, "setCharAt", 1, c.call(sb, "charAt", 0));
            assertEquals("aa", c.call(sb, "toString"));
            Ref pt = ref(c.create("java.awt.Point", 3, 4));
            // Point.setLocation(double, double) rounds and casts to int, so 1e10 ends as
            // Integer.MAX_VALUE; GetField replies with x as a double.
            c.call(pt, "setLocation", 1e10, 1.0); // too big for setLocation(int, int)
            assertEquals((double) Integer.MAX_VALUE, c.call(0, "GetField", pt, "x", false, new Ref(session)));
        }
    }

    @Test
    public void j4CallsStaticMethodsOnClassReferences() throws Exception {
        try (WireClient c = server.connect()) {
            // The reply is the double 7.5; 7.5 is exact in float, so the float overload gives the
            // same value.
            assertEquals(7.5, c.call(ref(c.create("java.lang.Math")), "max", 3, 7.5));
            // A result beyond int range comes back as a Long, wire type 9.
            assertEquals(123456789012L, c.call(ref(c.create("java.lang.Long")), "parseLong", "123456789012"));
            // The LinkedHashMap sends keys 0, 1, 2 in that order, and the hash becomes an array
            // ordered by key, giving "[3, 1, 2]".
            Map<Integer, Integer> hash = new LinkedHashMap<>();
            hash.put(0, 3);
            hash.put(1, 1);
            hash.put(2, 2);
            assertEquals("[3, 1, 2]", c.call(ref(c.create("java.util.Arrays")), "toString", hash));
        }
    }

    @Test
    public void j5ReadsAndWritesPropertiesAndFields() throws Exception {
        try (WireClient c = server.connect()) {
            Ref pt = ref(c.create("java.awt.Point", 3, 4));
            Ref s = new Ref(session);
            // With false, GetField returns the field's value, here x as a double; with true, it
            // returns true for a field that exists and null for one that does not.
            assertEquals(3.0, c.call(0, "GetField", pt, "x", false, s));
            assertEquals(true, c.call(0, "GetField", pt, "x", true, s));
            assertNull(c.call(0, "GetField", pt, "nope", true, s));
            assertNull(c.call(0, "GetField", ref(c.create("java.util.HashMap$Node")), "nope", true, s)); // a class, not public
            c.call(0, "SetField", pt, "x", 10, s);
            assertEquals(10.0, c.call(0, "GetField", pt, "x", false, s));
        }
    }

    @Test
    public void j6NamesAndCopiesObjects() throws Exception {
        try (WireClient c = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "abc"));
            assertEquals("java.lang.StringBuffer", c.call(0, "GetClassName", sb, false));
            // With true, GetClassName names the superclass, which for StringBuffer is
            // AbstractStringBuilder.
            assertEquals("java.lang.AbstractStringBuilder", c.call(0, "GetClassName", sb, true));
            Ref pt = ref(c.create("java.awt.Point", 3, 4));
            // CloneObject hands back a new id for the copy, whose x still reads 3.0.
            Ref copy = ref(c.call(0, "CloneObject", pt));
            assertNotEquals(pt, copy);
            assertEquals(3.0, c.call(0, "GetField", copy, "x", false, new Ref(session)));
            // StringBuffer does not implement Cloneable, so the clone fails with
            // CloneNotSupportedException.
            failure("java.lang.CloneNotSupportedException", c.call(0, "CloneObject", sb));
        }
    }

    @Test
    public void j7RepliesWithTheThrownException() throws Exception {
        try (WireClient c = server.connect()) {
            Failure f = failure("java.lang.StringIndexOutOfBoundsException",
                    c.call(ref(c.create("java.lang.StringBuffer", "abc")), "charAt", 99));
            // The failure's message carries the bad index and its trace the exception's name.
            assertTrue(f.message, f.message.contains("99"));
            assertTrue(f.trace.contains("StringIndexOutOfBoundsException"));
            // The trace names the server's own classes only when the server runs with the log
            // settings, which only the full parts' shared server has; the quiet server started
            // next runs with none.
            assertEquals(f.trace, full, f.trace.contains("com.weldevex"));
        }
        if (full) {
            ServerProcess quiet = new ServerProcess(Map.of(), Map.of());
            try (WireClient c = quiet.connect()) {
                Failure f = failure("java.lang.StringIndexOutOfBoundsException",
                        c.call(ref(c.create("java.lang.StringBuffer", "a")), "charAt", 9));
                assertFalse(f.trace, f.trace.contains("com.weldevex"));
            } finally {
                quiet.stop();
            }
        }
    }

    @Test
    public void j8AppliesSessionSettings() throws Exception {
        try (WireClient c = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "abc"));
            // With ignore case on, TOSTRING finds toString; turned off again, the same name has no
            // match.
            c.call(session, "setIgnoreCase", true);
            assertEquals("abc", c.call(sb, "TOSTRING"));
            c.call(session, "setIgnoreCase", false);
            failure("java.lang.NoSuchMethodException", c.call(sb, "TOSTRING"));
            c.call(session, "setEncoding", "ISO-8859-1");
            // The client switches to the same charset, since both ends encode and decode string
            // bytes with it.
            c.encoding = "ISO-8859-1";
            Ref s2 = ref(c.create("java.lang.StringBuffer", "\u00e9t\u00e9"));
            // The three characters travel as three bytes in ISO-8859-1, and length 3 shows the
            // server decoded one character per byte.
            assertEquals(3, c.call(s2, "length"));
            assertEquals("\u00e9t\u00e9", c.call(s2, "toString"));
            assertTrue(c.call(session, "setEncoding", "no-such-charset") instanceof Failure);
        }
    }

    @Test
    public void j8AddsJarsToTheClassPath() throws Exception {
        assumeTrue(full);
        try (WireClient c = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "abc"));
            c.call(session, "setAlwaysUseJavaObjects", true);
            // With always-use-Java-objects on, even an int result comes back as a Ref; turned off
            // again, length replies 3.
            ref(c.call(sb, "length"));
            c.call(session, "setAlwaysUseJavaObjects", false);
            assertEquals(3, c.call(sb, "length"));

            String jar = greeterJar().getPath();
            // Greeter is not on the server's class path until its jar is added.
            assertTrue(c.create("Greeter") instanceof Failure);
            c.call(session, "setAdditionalClassPath", jar);
            assertEquals("hello x", c.call(ref(c.create("Greeter")), "hello", "x"));
            // reloadJar replies null and Greeter can still be created afterwards; resetDynamicJars
            // then removes it.
            assertNull(c.call(session, "reloadJar", jar));
            ref(c.create("Greeter"));
            c.call(session, "resetDynamicJars");
            assertTrue(c.create("Greeter") instanceof Failure);
            // Parts other than 004 also accept the jar given as a file URI.
            if (!part.equals("004")) {
                c.call(session, "setAdditionalClassPath", new File(jar).toURI().toString());
                ref(c.create("Greeter"));
            }
        }
    }

    /** Compiles a class Greeter into a jar of its own, in a folder of its own. */
    private static File greeterJar() throws Exception {
        // With no output folder given, javac writes Greeter.class next to its source, and run
        // returns 0 on success.
        Path dir = Files.createTempDirectory("greeter");
        Path src = dir.resolve("Greeter.java");
        Files.writeString(src, "public class Greeter { public String hello(String s) { return \"hello \" + s; } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
        File jar = dir.resolve("greeter.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Greeter.class"));
            out.write(Files.readAllBytes(dir.resolve("Greeter.class")));
        }
        return jar;
    }

    @Test
    public void j9KeepsObjectsPerSessionByReferenceCount() throws Exception {
        try (WireClient c = server.connect(); WireClient other = server.connect()) {
            Ref sb = ref(c.create("java.lang.StringBuffer", "x"));
            // Ids belong to the connection that got them, so another connection cannot reach this
            // object.
            assertTrue(other.call(sb, "toString") instanceof Failure);
            c.call(sb, "append", "y");
            // create and the append reply each took a reference to sb, so one delObject leaves it
            // and the second removes it.
            c.call(session, "delObject", sb.id);
            assertEquals("xy", c.call(sb, "toString"));
            c.call(session, "delObject", sb.id);
            assertTrue(c.call(sb, "toString") instanceof Failure);
            Ref kept = ref(c.create("java.lang.StringBuffer", "z"));
            // reset drops the session's objects, the one just created among them.
            c.call(session, "reset");
            assertTrue(c.call(kept, "toString") instanceof Failure);
        }
    }

    /** A reply queued while the server takes in other connections' closes is still sent. */
    @Test
    public void j9RepliesWhileOtherConnectionsClose() throws Exception {
        for (int i = 0; i < 100; i++) {
            // a and b are each served once, then closed from another thread while c's request is
            // in flight.
            WireClient a = server.connect(), b = server.connect();
            a.call(0, "getRequests");
            b.call(0, "getRequests");
            new Thread(() -> {
                try {
                    a.close();
                    b.close();
                } catch (IOException ignored) {
                }
            }).start();
            try (WireClient c = server.connect()) {
                ref(c.create("java.lang.StringBuffer", "x"));
            }
        }
    }

    /** Clients that close or reset before their replies are sent leave the server serving the others. */
    @Test
    public void j9ServesOthersAfterClientsLeaveBeforeTheirReplies() throws Exception {
        for (int i = 0; i < 40; i++) {
            WireClient gone = server.connect();
            // post sends the request and returns without reading the reply.
            gone.post(0, "CreateObject", "java.lang.StringBuffer", new Object[] {"x"});
            // Even rounds close with a reset through abort, odd ones with an ordinary close.
            if (i % 2 == 0) {
                gone.abort();
            } else {
                gone.close();
            }
        }
        try (WireClient c = server.connect()) {
            ref(c.create("java.lang.StringBuffer", "x"));
        }
    }

    @Test
    public void j10CountsRequestsAndConnections() throws Exception {
        try (WireClient c = server.connect()) {
            // Each request, getRequests included, adds one to the count.
            int n = (Integer) c.call(0, "getRequests");
            assertEquals(n + 1, c.call(0, "getRequests"));
            WireClient other = server.connect();
            // The call makes sure the server has taken the second connection before counting.
            other.call(0, "getRequests");
            awaitConnections(c, 2);
            other.close();
            awaitConnections(c, 1);
        }
    }

    private static void awaitConnections(WireClient c, int expected) throws Exception {
        // Polls up to 50 times, 100 ms apart, since the count may lag a connect or close; the
        // final call then asserts.
        for (int i = 0; i < 50 && !Integer.valueOf(expected).equals(c.call(0, "getConnections")); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, c.call(0, "getConnections"));
    }

    @Test
    public void j11LogsToTheFileOrTheConsole() throws Exception {
        assumeTrue(full);
        try (WireClient c = server.connect()) {
            c.call(ref(c.create("java.lang.StringBuffer", "ab")), "toString");
        }
        String log = logText();
        // At log level 1 the file holds method-search or execution lines.
        assertTrue(log, log.contains("searching for method") || log.contains("Executing"));
        // Log level 0 and no logfile setting: output goes to the console, with Ready! but without
        // method-search lines.
        ServerProcess console = new ServerProcess(Map.of("zend.javamw.log", "1", "zend.javamw.log_level", "0"), Map.of());
        try (WireClient c = console.connect()) {
            assertEquals("ab", c.call(ref(c.create("java.lang.StringBuffer", "ab")), "toString"));
        } finally {
            console.stop();
        }
        String out = console.output();
        assertTrue(out, out.contains("Ready!") && !out.contains("searching for method"));
    }

    @Test
    public void j12StopsOnSigterm() throws Exception {
        assumeTrue(full);
        ServerProcess s = new ServerProcess(Map.of("zend.javamw.log", "1"), Collections.emptyMap());
        // The server must end on SIGTERM alone within the ten seconds stop waits.
        assertTrue(s.stop());
        if (!part.equals("005")) { // 005's hook stops the workers without a log line
            assertTrue(s.output(), s.output().contains("Exiting..."));
        }
    }
}
