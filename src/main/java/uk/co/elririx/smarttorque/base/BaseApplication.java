package uk.co.elririx.smarttorque.base;

import android.app.Application;
import android.content.Context;

import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.smarttorque.objects.Common;

/**
 * The application class. Keeps the application context for classes that have no activity to hand.
 */
public class BaseApplication extends Application {

    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Every JobManager file call needs the root path.
        JobManager.getInstance().setRootPath(Common.getJobRootPath());
    }

    /**
     * Returns the application context, or null before the application is created.
     */
    public static Context getContext() {
        return context;
    }
}
