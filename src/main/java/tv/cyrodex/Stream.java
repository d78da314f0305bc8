/*
 * Lifecycle contract for a stream: prepare, start, stop, query whether it is streaming, and
 * release.
 */
package tv.cyrodex;

import java.io.IOException;

public interface Stream {
    void prepare() throws IllegalStateException, IOException;
    void start() throws IllegalStateException;
    void stop();
    boolean isStreaming();
    void release();
}
