package com.synomex.monstersfordnd5e;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: Robolectric is the Android host here. It launches MainActivity as the
 * launcher icon would and prints what the screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.actionBar)).getTitle());
        for (int id : new int[]{R.id.spin_ChallengeRating, R.id.spin_Type, R.id.spin_Size})
            System.out.println("Filter: " + ((Spinner) activity.findViewById(id)).getSelectedItem());
        ListView list = activity.findViewById(R.id.list_Adversary);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println(list.getAdapter().getItem(i).toString().replace("\r\n", " | "));
    }
}
