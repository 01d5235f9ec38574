/*
 * Starts the app as the launcher would: it takes the package's launch intent, turns its component
 * name into an Activity class, and runs that activity through Robolectric's setup. It then prints
 * the activity's class and the text of its btn_choose view.
 */
package com.dorrinor.swapstyle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the launcher activity under Robolectric: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException when the named component is not an Activity.
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its layout exists before
        // the view lookup.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        TextView button = activity.findViewById(R.id.btn_choose);
        System.out.println("Showing " + activity.getClass().getName()
                + " with the button \"" + button.getText() + "\"");
    }
}
