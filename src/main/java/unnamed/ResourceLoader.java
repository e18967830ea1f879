/*
 * Opens named resources as input streams through the current thread's class; getResourceAsStream
 * returns null when nothing is found.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLoader {
    private static ResourceLoader instance = new ResourceLoader();

    public static InputStream open(String path) {
        return openStream(path);
    }

    private static InputStream openStream(String path) {
        return Thread.currentThread().getClass().getResourceAsStream(path);
    }
}
