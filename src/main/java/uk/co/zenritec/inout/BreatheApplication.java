/*
 * Records the wall-clock time when the application is created, after the superclass onCreate has
 * run. getStartTime returns 0 if it is called before onCreate.
 */
package uk.co.zenritec.inout;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp
public class BreatheApplication extends Hilt_BreatheApplication {

    private long startTime;

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }
}
