/*
 * Robolectric tests that drive MainActivity through its own screen and check the text it shows.
 * Each test launches the activity, then works the adversary list, the three filter spinners, the
 * filter text, row taps, menu items and file-picker results. Every helper that acts idles the main
 * looper afterwards, so work the activity posts finishes before anything is asserted. A list row
 * reads as "name\r\nsubtitle", and names() keeps only the part before the line break. Tests about
 * persistence destroy the controller and launch a new activity, so anything that survives must
 * have been stored by the app.
 */
package com.synomex.monstersfordnd5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, resume and visible in order; idling afterwards lets posted work
     * fill the list before a test reads it.
     */
    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Reads the rows straight from the ListView's adapter in adapter order, so the result reflects
     * the current sort and filters.
     */
    private static List<String> rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_Adversary)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (String row : rows(activity))
            names.add(row.split("\r\n")[0]);
        return names;
    }

    /**
     * Matches the exact label text. If no label matches, the old selection stays. If a label
     * appears twice, the later match is applied last.
     */
    private static void select(MainActivity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(label))
                spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list_Adversary);
        // The name must appear exactly as the list shows it, including a favourite's trailing
        // star. The position is also passed as the row id.
        int position = names(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The host's part: the picker covers the screen, then replies with the Uri of the file picked. */
    private static void pick(ActivityController<MainActivity> controller, Uri picked) {
        // Pausing before the result and resuming after it mirrors a picker covering the screen.
        // Request code 42 matches the picker request checked in the import test.
        controller.pause();
        controller.get().onActivityResult(42, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(MainActivity activity, String xml) throws IOException {
        // Uses a fixed name in the cache directory, so each call overwrites the previous file.
        File file = new File(activity.getCacheDir(), "custom.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml);
        }
        return file;
    }

    /**
     * Holds two monsters. Goblin shares its name with a bundled monster, so a merge by name
     * replaces it, and 7 bundled monsters plus Zombie make 8. The entities decode to & and " in
     * the shown name.
     */
    private static final String CUSTOM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><monsters>"
            + "<monster name=\"Goblin\" size=\"S\" source=\"Custom\" type=\"fey\" alignment=\"neutral\" ac=\"12\" hp=\"9 (2d6 + 2)\" speed=\"30 ft.\" str=\"8\" dex=\"14\" con=\"12\" int=\"10\" wis=\"8\" cha=\"8\" passiveperception=\"9\" cr=\"1/2\">"
            + "<action><name>Stab</name><text>Hit: 5 (1d6 + 2) piercing.</text></action><reaction><name>Duck</name><text>It ducks.</text></reaction></monster>"
            + "<monster name=\"Zombie &amp; &quot;Friend&quot;\" size=\"M\" source=\"Custom\" type=\"undead\" alignment=\"neutral evil\" ac=\"8\" hp=\"22 (3d8 + 9)\" speed=\"20 ft.\" str=\"13\" dex=\"6\" con=\"16\" int=\"3\" wis=\"6\" cha=\"5\" passiveperception=\"8\" cr=\"1/4\">"
            + "<action><name>Slam</name><text>Hit: 4 (1d6 + 1) bludgeoning.</text></action></monster></monsters>";

    @Test
    public void startShowsTheBundledListSortedAndKeepsAPersonalCopy() {
        MainActivity activity = launch().get();
        // Rows come out alphabetical by name, each followed by size and type on a second line.
        assertEquals(Arrays.asList("Adult Red Dragon\r\nHuge dragon", "Bandit\r\nMedium humanoid (any race)",
                "Goblin\r\nSmall humanoid (goblinoid)", "Knight\r\nMedium humanoid (any race)", "Rat\r\nTiny beast",
                "Skeleton\r\nMedium undead", "Wolf\r\nMedium beast"), rows(activity));
        assertEquals("   Monster Stat Blocks", activity.getSupportActionBar().getTitle());
        // The first launch alone must create the personal copy in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "monsters_personal.xml").exists());
    }

    @Test
    public void filtersApplyTogetherAndTheAllLabelsTurnThemOff() {
        MainActivity activity = launch().get();
        select(activity, R.id.spin_ChallengeRating, "CR 1/4");
        // Only the three CR 1/4 monsters remain.
        assertEquals(Arrays.asList("Goblin", "Skeleton", "Wolf"), names(activity));
        select(activity, R.id.spin_ChallengeRating, "All CR");
        select(activity, R.id.spin_Type, "Humanoid");
        assertEquals(Arrays.asList("Goblin"), names(activity));
        // "Humanoid" and "Humanoid (NPCs)" are separate choices: Goblin matches the first, Bandit
        // and Knight the second.
        select(activity, R.id.spin_Type, "Humanoid (NPCs)");
        assertEquals(Arrays.asList("Bandit", "Knight"), names(activity));
        select(activity, R.id.spin_Type, "Beast");
        assertEquals(Arrays.asList("Rat", "Wolf"), names(activity));
        select(activity, R.id.spin_Type, "All Types");
        select(activity, R.id.spin_Size, "Medium");
        assertEquals(Arrays.asList("Bandit", "Knight", "Skeleton", "Wolf"), names(activity));
        ((EditText) activity.findViewById(R.id.editText_FilterText)).setText("EVIL");
        assertEquals(Arrays.asList("Skeleton"), names(activity));
        select(activity, R.id.spin_Size, "All Sizes");
        // Once the size filter is cleared, monsters whose names lack "evil" also match, e.g.
        // Goblin, whose stat block reads "neutral evil". The filters combine, so with size Medium
        // only Skeleton passed.
        assertEquals(Arrays.asList("Adult Red Dragon", "Goblin", "Skeleton"), names(activity));
        ((EditText) activity.findViewById(R.id.editText_FilterText)).setText("");
        // With the text empty and every spinner on its "All" label, all 7 monsters return.
        assertEquals(7, names(activity).size());
    }

    @Test
    public void tappingARowShowsItsStatBlock() {
        MainActivity activity = launch().get();
        tap(activity, "Goblin");
        assertEquals("GOBLIN", text(activity, R.id.textView_AdversaryName));
        String block = text(activity, R.id.textView_StatBlockText);
        // The block starts with size, alignment, type, then the source after "from:".
        assertTrue(block, block.startsWith("Small, neutral evil, humanoid (goblinoid), from: Bundled"));
        // Modifiers follow floor((score - 10) / 2): 8 gives -1 and 14 gives +2.
        assertTrue(block, block.contains("Str: 8 (-1)") && block.contains("Dex: 14 (+2)"));
        assertTrue(block, block.contains("Senses: darkvision 60 ft., Passive Perception 9"));
        assertTrue(block, block.contains("Challenge: 1/4 (50 XP)"));
        assertTrue(text(activity, R.id.textView_ActionText).startsWith("Scimitar: Melee Weapon Attack"));
        assertTrue(text(activity, R.id.textView_TraitText).startsWith("Nimble Escape: The goblin"));
        // Sections the Goblin lacks, such as reactions and legendary actions, are hidden with GONE
        // rather than left empty.
        assertEquals(View.GONE, activity.findViewById(R.id.StatBlockReactionsHeading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView_LegendaryActionsText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chk_Favourited).getVisibility());
    }

    @Test
    public void aFavouriteMovesToTheTopAndLastsAfterARestart() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        tap(activity, "Wolf");
        // A rotation rebuilds the screen; the same monster stays shown and its checkbox still works.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WOLF", text(activity, R.id.textView_AdversaryName));
        CheckBox box = activity.findViewById(R.id.chk_Favourited);
        assertFalse(box.isChecked());
        // Checking the box shows a toast, adds a star to the name and moves the row to the top.
        box.performClick();
        assertEquals("Added Wolf to Favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("Wolf*\r\nMedium beast", rows(activity).get(0));
        // Destroying and relaunching proves the favourite was stored, not just kept in memory.
        controller.pause().stop().destroy();

        activity = launch().get();
        assertEquals("Wolf*\r\nMedium beast", rows(activity).get(0));
        // After the restart the row is found under its starred name.
        tap(activity, "Wolf*");
        box = activity.findViewById(R.id.chk_Favourited);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("Removed Wolf from Favourites", ShadowToast.getTextOfLatestToast());
        // Unchecking removes the star, so the alphabetical order returns with Adult Red Dragon
        // first.
        assertEquals("Adult Red Dragon", names(activity).get(0));
    }

    @Test
    public void importAsksForPermissionOpensThePickerAndMergesByName() throws IOException {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The import menu item first asks for read access to storage instead of opening the
        // picker.
        shadow.clickMenuItem(R.id.importCustom);
        assertArrayEquals(permission, shadow.getLastRequestedPermission().requestedPermissions);
        // The host's permission dialog, and no picker after it.
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivityForResult().intent.getAction());
        // Nothing further has been started yet.
        assertNull(shadow.getNextStartedActivityForResult());
        // A denied permission must not open the picker.
        activity.onRequestPermissionsResult(42, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());

        // The permission is granted in the shadow application before the grant is reported, so a
        // later permission check agrees with the callback.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(42, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker asks for XML content with request code 42, the code pick() sends back.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("text/xml", picker.intent.getType());
        assertEquals(42, picker.requestCode);

        List<String> bundled = rows(activity);
        // A file Uri pointing at a file that does not exist leaves the list unchanged.
        pick(controller, Uri.fromFile(new File(activity.getCacheDir(), "missing.xml")));
        assertEquals(bundled, rows(activity));

        // A picker answers with a content:// Uri, whose path names no file.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // The shadow content resolver returns CUSTOM's bytes when the content Uri is opened.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(CUSTOM.getBytes(StandardCharsets.UTF_8)));
        pick(controller, picked);
        assertEquals(8, rows(activity).size());
        controller.pause().stop().destroy();
        // The relaunched activity reads the merged list back from storage.
        activity = launch().get();
        List<String> rows = rows(activity);
        assertEquals(8, rows.size());
        // The Goblin row now shows the imported size and type, so the import replaced the bundled
        // Goblin rather than adding a second one.
        assertTrue(rows.contains("Goblin\r\nSmall fey"));
        // Zombie sorts after Wolf, so it lands last at index 7.
        assertEquals("Zombie & \"Friend\"\r\nMedium undead", rows.get(7));
        tap(activity, "Goblin");
        assertTrue(text(activity, R.id.textView_ActionText).startsWith("Stab: Hit"));
        // The imported reaction fills the reactions section, which the bundled Goblin left hidden.
        assertTrue(text(activity, R.id.textView_ReactionText).startsWith("Duck: It ducks."));
        tap(activity, "Zombie & \"Friend\"");
        assertTrue(text(activity, R.id.textView_ActionText).startsWith("Slam: Hit: 4 (1d6 + 1) bludgeoning."));
    }

    @Test
    public void resetBringsBackTheBundledList() throws IOException {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        List<String> bundled = rows(activity);
        // A file Uri works as well as a content Uri for import.
        pick(controller, Uri.fromFile(write(activity, CUSTOM)));
        assertNotEquals(bundled, rows(activity));
        shadowOf(activity).clickMenuItem(R.id.resetToDefaults);
        assertEquals(bundled, rows(activity));
        controller.pause().stop().destroy();
        // The reset is also stored, so a new launch shows the bundled list again.
        assertEquals(bundled, rows(launch().get()));
    }
}
