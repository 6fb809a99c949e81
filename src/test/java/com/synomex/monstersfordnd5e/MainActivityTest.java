package com.synomex.monstersfordnd5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_Adversary)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    @Test
    public void startShowsTheBundledListSortedAndKeepsAPersonalCopy() {
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Adult Red Dragon\r\nHuge dragon", "Bandit\r\nMedium humanoid (any race)",
                "Goblin\r\nSmall humanoid (goblinoid)", "Knight\r\nMedium humanoid (any race)", "Rat\r\nTiny beast",
                "Skeleton\r\nMedium undead", "Wolf\r\nMedium beast"), rows(activity));
        assertTrue(new File(activity.getFilesDir(), "monsters_personal.xml").exists());
    }
}
