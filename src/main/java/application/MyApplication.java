package application;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application base: keeps the open activities so that exit() can close them all. App extends
 * it and is the manifest's application, so getInstance() is the running App.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private final List<Activity> activityList = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every open activity; an activity started just before stays, since it is not
     * created yet.
     */
    public void exit() {
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }
}
