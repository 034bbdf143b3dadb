/*
 * Keeps the Application object in a static field from onCreate on, so code with no Context can
 * reach it; getContext fails if called before onCreate has run.
 */
package ralleren.bsd.backseat;

import android.app.Application;
import android.content.Context;

public class Backseat extends Application {

    private static Backseat instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Backseat getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }
}
