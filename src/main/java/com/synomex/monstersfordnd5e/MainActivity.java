/*
 * Shows the monster list held in the Globals singleton, filtered by three spinners and a text box,
 * and opens a MonsterFragment for the entry that is tapped. A spinner change, a text change, a
 * resume, a favourite toggle or a menu action rebuilds the list through sShowMonsters. That method
 * reads the current widget values and the monster data on each call, so no filtered copy is kept
 * between calls. Tapping an entry records the monster's index in prevMonsterArrPos, which
 * sFavouriteCurrent later uses to flag that monster. Importing custom monsters runs as a
 * permission request, then a content picker, then onActivityResult, which hands the chosen URI to
 * Globals.
 */
package com.synomex.monstersfordnd5e;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends AppCompatActivity implements MonsterFragment.OnFragmentInteractionListener {

    /**
     * Both the storage permission request and the picker request use this value, so
     * onRequestPermissionsResult and onActivityResult each match on it.
     */
    private static final int READ_MONSTERS_REQUEST_CODE = 42;

    /**
     * Index into the Globals Monsters list of the monster last opened in the fragment, and -1
     * means none yet. It survives recreation through the saved state, so it only points at the
     * same monster if the reload in onCreate produces the same order.
     */
    private int prevMonsterArrPos = -1;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The index is restored before anything reads it, and a fresh start keeps -1.
        if (savedInstanceState != null)
            prevMonsterArrPos = savedInstanceState.getInt("prevMonsterArrPos", -1);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.actionBar);
        myToolbar.setLogo(R.mipmap.ic_launcher);
        // The leading spaces put a gap between the logo and the title text.
        myToolbar.setTitle("   " + getResources().getString(R.string.app_name));
        setSupportActionBar(myToolbar);

        Spinner spinChallengeRating = (Spinner) findViewById(R.id.spin_ChallengeRating);
        // Each spinner rebuilds the list when its selection changes, as does each edit of the
        // filter text below.
        spinChallengeRating.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sShowMonsters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner spinType = (Spinner) findViewById(R.id.spin_Type);
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sShowMonsters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Spinner spinSize = (Spinner) findViewById(R.id.spin_Size);
        spinSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                sShowMonsters();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sShowMonsters();
            }
        };
        EditText EditText_FilterText = (EditText)findViewById(R.id.editText_FilterText);
        EditText_FilterText.addTextChangedListener(tw);

        // The singleton's list is replaced with an empty one, so monsters held by an earlier
        // instance of the activity are dropped before loading.
        Globals.getInstance().Monsters = new ArrayList<>();

        Globals.getInstance().sLoadMonsters(this, false);

        // Settings are loaded after sLoadMonsters, once the monster list has been filled.
        Globals.getInstance().sLoadMonsterSettings(this);

        ListView listView = (ListView) findViewById(R.id.list_Adversary);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // This strips the favourite marker, so "Goblin*\r\nSmall humanoid" becomes
                // "Goblin\r\nSmall humanoid".
                String adversaryName = parent.getItemAtPosition(position).toString().replace("*", "");
                // This must run before the checkbox lookup below, which relies on the new fragment
                // already being in place.
                sLoadMonsterFragment(adversaryName);

                // List items hold the name on the first line only
                int index = fGetAdversaryIndex(adversaryName.split("\r\n")[0]);
                // A name that is not found gives -1 and leaves the checkbox unchanged.
                if (index > -1)
                {
                    CheckBox chk = (CheckBox) findViewById(R.id.chk_Favourited);
                    chk.setChecked(Globals.getInstance().Monsters.get(index).Favourited);
                }
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The monster settings are saved each time the activity leaves the foreground.
        Globals.getInstance().sSaveMonsterSettings(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // After saving, the list is rebuilt. That rebuild picks up monsters imported in
        // onActivityResult, because that callback runs before onResume when the picker returns.
        Globals.getInstance().sSaveMonsterSettings(this);
        sShowMonsters();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("prevMonsterArrPos", prevMonsterArrPos);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Linear scan by exact, case-sensitive name. With duplicate names the last match wins, and -1
     * means no match.
     */
    private int fGetAdversaryIndex(String AdversaryName)
    {
        int index = -1;

        for (int i = 0; i < Globals.getInstance().Monsters.size(); i++)
        {
            if (Globals.getInstance().Monsters.get(i).Name.equals(AdversaryName))
                index = i;
        }

        return index;
    }

    public void sFavouriteCurrent(Boolean bChecked)
    {
        // Nothing happens until a monster has been opened, since -1 has no list entry.
        if (prevMonsterArrPos > -1)
        {
            Globals.getInstance().Monsters.get(prevMonsterArrPos).Favourited = bChecked;
            // The refresh moves the entry between the favourites block and the rest of the list.
            sShowMonsters();

            Context context = getApplicationContext();
            CharSequence text;
            if (bChecked)
                text = "Added " + Globals.getInstance().Monsters.get(prevMonsterArrPos).Name + " to Favourites";
            else
                text = "Removed " + Globals.getInstance().Monsters.get(prevMonsterArrPos).Name + " from Favourites";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void sLoadMonsterFragment(String MonsterName) {
        // This runs only when the layout has a fragment container; otherwise prevMonsterArrPos is
        // left unchanged.
        if (findViewById(R.id.fragment_MonsterBase) != null) {

            // The name is extracted from the first line the same way as in the click handler, so
            // the loop compares bare names.
            String s = MonsterName.replace("*","").split("\r\n")[0];
            // The last match wins. If no name matches, prevMonsterArrPos keeps its previous value,
            // so the fragment shows the monster opened before.
            for (int i = 0; i < Globals.getInstance().Monsters.size(); i++)
            {
                if (Globals.getInstance().Monsters.get(i).Name.equals(s))
                    prevMonsterArrPos = i;
            }

            MonsterFragment newFragment = MonsterFragment.newInstance(prevMonsterArrPos);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            Bundle args = new Bundle();

            newFragment.setArguments(args);
            transaction.replace(R.id.fragment_MonsterBase, newFragment);
            // Each tap adds a back stack entry, so Back steps through the monsters opened earlier
            // before leaving.
            transaction.addToBackStack(null);

            transaction.commit();
            // Runs the transaction now, so that callers find the new fragment's views.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Returns the selected item's text, which the filters compare with literal labels such as "All
     * CR". The spinner must have a selected item.
     */
    private String fGetStringFromSpinner(Integer SpinnerID)
    {
        Spinner spinner = (Spinner) findViewById(SpinnerID);
        return spinner.getSelectedItem().toString();
    }

    private void sShowMonsters()
    {
        // Favourites and the other monsters are collected separately so that favourites can be
        // listed first.
        ArrayList<String> monsterList = new ArrayList<>();
        ArrayList<String> favouritedList = new ArrayList<>();

        for (int i = 0; i < Globals.getInstance().Monsters.size(); i++) {
            Boolean bPass = true;

            String CR = fGetStringFromSpinner(R.id.spin_ChallengeRating);
            if (!CR.equals("All CR"))
            {
                // A label such as "CR 5" becomes "5", which is then compared exactly with the
                // monster's ChallengeRating text.
                CR = CR.replace("CR ","");
                if (!Globals.getInstance().Monsters.get(i).ChallengeRating.equals(CR))
                    bPass = false;
            }
            String Type = fGetStringFromSpinner(R.id.spin_Type);
            if (!Type.equals("All Types"))
            {
                // "Humanoid" drops types containing "Humanoid (Any Race)", and other types fall
                // through to the final check, which requires "humanoid". "Humanoid (NPCs)" keeps
                // only the Any Race types. Every other type label matches as a case-insensitive
                // substring, so "Dragon" passes "dragon (chromatic)".
                if (Type.equals("Humanoid") && Globals.getInstance().Monsters.get(i).Type.toLowerCase().contains("Humanoid (Any Race)".toLowerCase()))
                    bPass = false;
                else if (Type.equals("Humanoid (NPCs)"))
                {
                    if (!Globals.getInstance().Monsters.get(i).Type.toLowerCase().contains("Humanoid (Any Race)".toLowerCase()))
                        bPass = false;
                }
                else if (!Globals.getInstance().Monsters.get(i).Type.toLowerCase().contains(Type.toLowerCase()))
                    bPass = false;
            }
            String Size = fGetStringFromSpinner(R.id.spin_Size);
            if (!Size.equals("All Sizes"))
            {
                // Maps the size label to the one-letter code held in Monster.Size, ignoring case.
                // A label not listed here filters nothing.
                switch (Size.toLowerCase())
                {
                    case "tiny":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("t"))
                            bPass = false;
                        break;
                    case "small":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("s"))
                            bPass = false;
                        break;
                    case "medium":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("m"))
                            bPass = false;
                        break;
                    case "large":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("l"))
                            bPass = false;
                        break;
                    case "huge":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("h"))
                            bPass = false;
                        break;
                    case "gargantuan":
                        if (!Globals.getInstance().Monsters.get(i).Size.toLowerCase().equals("g"))
                            bPass = false;
                        break;
                }
            }
            EditText EditText_FilterText = (EditText)findViewById(R.id.editText_FilterText);
            // Both sides are uppercased so the match ignores case. An empty box skips this filter,
            // and otherwise the text must appear somewhere in Tags.
            String filterText = EditText_FilterText.getText().toString().toUpperCase();
            if (!filterText.equals("")) {
                if (!Globals.getInstance().Monsters.get(i).Tags.toUpperCase().contains(filterText))
                    bPass = false;
            }

            if (bPass) {
                if (Globals.getInstance().Monsters.get(i).Favourited)
                    favouritedList.add(Globals.getInstance().Monsters.get(i).Name + "*\r\n" + Globals.getInstance().Monsters.get(i).getListSecondLine());
                else
                    monsterList.add(Globals.getInstance().Monsters.get(i).Name + "\r\n" + Globals.getInstance().Monsters.get(i).getListSecondLine());
            }
        }

        // Sorting the whole entry text orders entries by name first. The other monsters are then
        // appended after the favourites block.
        Collections.sort(monsterList);
        Collections.sort(favouritedList);
        favouritedList.addAll(monsterList);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, favouritedList)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                // SmallText is applied first. The spans then make the text from the line break to
                // the end italic and 90% size. indexOf relies on each item containing "\r\n",
                // which holds for every item built above.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView = setTextAppearance(textView, R.style.SmallText);
                String _Text = textView.getText().toString();
                SpannableStringBuilder builder = new SpannableStringBuilder(_Text);
                builder.setSpan(new StyleSpan(Typeface.ITALIC), _Text.indexOf("\r\n"), _Text.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(0.9f), _Text.indexOf("\r\n"), _Text.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(builder);

                return textView;
            }
        };

        ListView listView = (ListView) findViewById(R.id.list_Adversary);
        listView.setAdapter(arrayAdapter);

    }
    /**
     * Applies the style resource and returns the same view it was given.
     */
    private TextView setTextAppearance(TextView textView, int ResID)
    {
        // Within this function, a deprecation warning may be generated depending on your API target.
        // You can safely ignore this warning.
        textView.setTextAppearance(this, ResID);
        return textView;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean valueReturned = true;

        switch(item.getItemId()){
            case R.id.importCustom:
                performFileSearch(READ_MONSTERS_REQUEST_CODE);
                // The picker result arrives later in onActivityResult, so this refresh still shows
                // the list as it was before the import.
                sShowMonsters();
                break;
            case R.id.resetToDefaults:
                // Reloads with the flag set to true, and the line below then redraws the list.
                sResetToDefaults();
                sShowMonsters();
                break;
            default:
                valueReturned = super.onOptionsItemSelected(item);
        }
        return valueReturned;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    private void sResetToDefaults() { Globals.getInstance().sLoadMonsters(this, true); }

    public void performFileSearch(int requestCode) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        }

        // The permission request is asynchronous, so right after a request this check still fails
        // and no picker opens. onRequestPermissionsResult calls this method again once the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Only XML files will show in select intent.
            intent.setType("text/xml");

            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The ACTION_GET_CONTENT intent was sent with the request code
        // READ_MONSTERS_REQUEST_CODE. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at all.

        if (resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            if (resultData != null) {
                Uri uri = resultData.getData();
                // The import opens the URI through the content resolver, as a picker's content://
                // URI names no file path.
                switch (requestCode) {
                    // Any other request code is ignored.
                    case READ_MONSTERS_REQUEST_CODE:
                        Globals.getInstance().sImportCustom_MonstersXML(this, uri);
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case READ_MONSTERS_REQUEST_CODE:
                // If the result is empty, as when the request is cancelled, or if permission is
                // denied, nothing happens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    performFileSearch(requestCode);
                break;
        }
    }
}
