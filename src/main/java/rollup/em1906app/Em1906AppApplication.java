/*
 * Keeps a static reference to the running Application, set in onCreate, so getInstance can return
 * it anywhere.
 */
package rollup.em1906app;

import android.app.Application;

public class Em1906AppApplication extends Application {

    public static boolean linkReady;

    private static Em1906AppApplication instance;

    public static String lockAddress;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Em1906AppApplication getInstance() {
        // Returns null if called before onCreate has run.
        return instance;
    }
}
