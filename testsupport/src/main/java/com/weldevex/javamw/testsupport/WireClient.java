/*
 * Speaks the server's framed protocol over one TCP socket: each message is an int length and a
 * body, requests carry a target id, a method name and tagged argument values, and replies carry
 * one tagged value. call writes a request and blocks for its reply, so a connection carries one
 * request at a time, while post only writes. Strings use the public encoding field in both
 * directions, so it has to match the session's charset.
 */
package com.weldevex.javamw.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small client for the server's wire protocol (../shared/JOBS.md), shared by every part's tests.
 * Values go out as: null, Boolean, Integer, Long, Double, String, Ref, Object[] or List (array), Map (hash);
 * they come back the same way, arrays as List, an exception reply as a Failure.
 */
public class WireClient implements AutoCloseable {

    /** A handed-out object, by id. */
    public static class Ref {
        public final int id;

        public Ref(int id) {
            this.id = id;
        }

        /**
         * Equality and hash use only the id, so a reply that hands back the same object equals the
         * Ref already held.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Ref && ((Ref) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "Ref(" + id + ")";
        }
    }

    /** An exception reply (type 6). */
    public static class Failure {
        public final String className, message, trace;
        public final int id;

        Failure(String className, String message, String trace, int id) {
            this.className = className;
            this.message = message;
            this.trace = trace;
            this.id = id;
        }

        @Override
        public String toString() {
            return "Failure(" + className + ": " + message + ")";
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    public String encoding = "UTF-8";

    public WireClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Reads that wait 10 seconds throw SocketTimeoutException, so a silent server fails the
        // test instead of hanging it.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        // Buffered so that send's length and body leave together on one flush.
        out = new DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends one request to object id and returns the reply's value. */
    public Object call(int id, String method, Object... args) throws IOException {
        post(id, method, args);
        // The reply is read whole by its length, then parsed from a copy; any bytes after the
        // first value are ignored.
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return readValue(new DataInputStream(new java.io.ByteArrayInputStream(reply)));
    }

    /** Sends one request to object id without waiting for its reply. */
    public void post(int id, String method, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Body: target id, method name, argument count, then each argument as a tagged value.
        b.writeInt(id);
        writeString(b, method);
        b.writeInt(args.length);
        for (Object arg : args) {
            writeValue(b, arg);
        }
        send(body.toByteArray());
    }

    public Object call(Ref ref, String method, Object... args) throws IOException {
        return call(ref.id, method, args);
    }

    /** Object 0's CreateObject(className, args). */
    public Object create(String className, Object... args) throws IOException {
        // args travels as a single array argument after the class name, so CreateObject always
        // receives two arguments.
        return call(0, "CreateObject", className, args);
    }

    /** Writes a framed message, its int length, then the body, in one write. */
    public void send(byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private void writeString(DataOutputStream b, String s) throws IOException {
        // The length written is the byte count in the current encoding, not the character count.
        byte[] bytes = s.getBytes(encoding);
        b.writeInt(bytes.length);
        b.write(bytes);
    }

    private void writeValue(DataOutputStream b, Object v) throws IOException {
        if (v == null) {
            b.writeByte(0);
        } else if (v instanceof Boolean) {
            b.writeByte(1);
            b.writeByte((Boolean) v ? 1 : 0);
        } else if (v instanceof Integer) {
            // Integer is tested before Long and goes out as a 4-byte int; types such as Float or
            // Short reach the last branch and are refused.
            b.writeByte(2);
            b.writeInt((Integer) v);
        } else if (v instanceof Double) {
            b.writeByte(3);
            b.writeDouble((Double) v);
        } else if (v instanceof String) {
            b.writeByte(4);
            writeString(b, (String) v);
        } else if (v instanceof Ref) {
            b.writeByte(5);
            b.writeInt(((Ref) v).id);
        } else if (v instanceof Long) {
            b.writeByte(9);
            b.writeLong((Long) v);
        } else if (v instanceof Object[] || v instanceof List) {
            // A List is copied to an array so both are written alike: tag 7, count, items.
            Object[] items = v instanceof List ? ((List<?>) v).toArray() : (Object[]) v;
            b.writeByte(7);
            b.writeInt(items.length);
            for (Object item : items) {
                writeValue(b, item);
            }
        } else if (v instanceof Map) {
            b.writeByte(8);
            b.writeInt(((Map<?, ?>) v).size());
            // Pairs go out in the map's own iteration order, so a LinkedHashMap keeps its
            // insertion order on the wire.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                writeValue(b, e.getKey());
                writeValue(b, e.getValue());
            }
        } else {
            throw new IllegalArgumentException("cannot send " + v.getClass());
        }
    }

    private String readString(DataInputStream d) throws IOException {
        byte[] bytes = new byte[d.readInt()];
        d.readFully(bytes);
        return new String(bytes, encoding);
    }

    private Object readValue(DataInputStream d) throws IOException {
        // The tag byte is read signed, so tags above 127 fall to default and throw.
        int type = d.readByte();
        switch (type) {
        case 0: return null;
        case 1: return d.readByte() != 0;
        case 2: return d.readInt();
        case 3: return d.readDouble();
        case 4: return readString(d);
        case 5: return new Ref(d.readInt());
        // Java evaluates arguments left to right, so the strings are read as class name, message
        // and trace, then the int.
        case 6: return new Failure(readString(d), readString(d), readString(d), d.readInt());
        case 7: {
            List<Object> list = new ArrayList<>();
            // A zero or negative count gives an empty list.
            for (int n = d.readInt(); n > 0; n--) {
                list.add(readValue(d));
            }
            return list;
        }
        case 8: {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (int n = d.readInt(); n > 0; n--) {
                // Left-to-right evaluation reads each key before its value, and the LinkedHashMap
                // keeps the wire order.
                map.put(readValue(d), readValue(d));
            }
            return map;
        }
        case 9: return d.readLong();
        default: throw new IOException("unknown value type " + type);
        }
    }

    /** Closes with a reset, as a client that is killed does. */
    public void abort() throws IOException {
        // Linger on with timeout 0 makes close send a reset rather than an orderly shutdown.
        socket.setSoLinger(true, 0);
        socket.close();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
