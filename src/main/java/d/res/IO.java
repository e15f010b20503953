/*
 * Copies an input stream into an output stream through a 64 KiB buffer. Returns the total byte
 * count and flushes only when the input reports end of stream.
 */
package d.res;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IO {

    public static final int BUF_SIZE = 65536;

    public static int copy(InputStream in, OutputStream out) throws IOException {
        int i = 0;
        int n;
        byte[] buf = new byte[BUF_SIZE];
        Thread thread = Thread.currentThread();
        do {
            n = in.read(buf);
            // A read of zero bytes writes nothing and loops again.
            if (n > 0) {
                out.write(buf, 0, n);
                i += n;
            } else if (n < 0) {
                out.flush();
                return i;
            }
        } while (!thread.isInterrupted());
        // Interruption is checked after each read, so bytes already written stay in out unflushed.
        throw new IOException("Current thread has been interrupted");
    }

    private IO() {
    }
}
