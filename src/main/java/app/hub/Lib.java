package app.hub;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background pool and the main-thread handler.
 */
final class Lib {

    private Lib() {
    }

    /** All slow work (network, parsing, file-system scans). Never run any of that on the UI thread. */
    static final ExecutorService BG = Executors.newCachedThreadPool();

    /** The main thread. All updating of the screen has to go through this: Android does not
     *  allow touching the interface from any other thread. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
}
