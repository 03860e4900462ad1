package com.weldevex.javamw.testsupport;

import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * A channel that hands out a framed message a few bytes per read, as a slow peer would, then
 * reports end of stream; for the tests of each part's message reader.
 */
public class ChunkedChannel implements ReadableByteChannel {
    private final ByteBuffer data;
    private final int chunk;
    private boolean open = true;

    /** The message is its int length, then body; each read gives at most chunk bytes. */
    public ChunkedChannel(byte[] body, int chunk) {
        // A 21-byte body becomes 25 bytes, with the length first as a big-endian int.
        data = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body);
        // The flip makes reads start at the length prefix.
        data.flip();
        this.chunk = chunk;
    }

    @Override
    public int read(ByteBuffer dst) {
        if (!data.hasRemaining()) {
            // Once every byte has been handed out, each read reports end of stream.
            return -1;
        }
        // Each read gives no more than chunk bytes, the room in dst, or what is left, whichever is
        // least.
        int n = Math.min(chunk, Math.min(dst.remaining(), data.remaining()));
        for (int i = 0; i < n; i++) {
            dst.put(data.get());
        }
        return n;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }
}
