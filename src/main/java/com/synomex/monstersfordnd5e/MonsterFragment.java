/*
 * Shows the stat block of one monster, chosen by its index in the shared Globals monster list, and
 * lets the user mark it as a favourite. newInstance stores the index in a field, and
 * onSaveInstanceState and onCreate carry it across recreation. onCreateView inflates the layout
 * and fills it through sCreateView only when an arguments Bundle is present. sCreateView writes
 * the main HTML stat text through fSetStartOfStatBlock and four optional sections through
 * fSetText, then wires the favourite checkbox, whose clicks go to the hosting MainActivity.
 */
package com.synomex.monstersfordnd5e;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MonsterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MonsterFragment extends Fragment {

    /**
     * Index into Globals.getInstance().Monsters. Every method looks the monster up again at this
     * index rather than caching it. If neither newInstance nor saved state sets it, it stays 0.
     */
    private int _AdversaryArrPos;
    

    /**
     * Android recreates fragments through this no-argument constructor, so the index must come
     * back through the Bundle read in onCreate.
     */
    public MonsterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MonsterFragment.
     */
    public static MonsterFragment newInstance(int adversaryArrPos) {
        MonsterFragment fragment = new MonsterFragment();
        // The caller replaces the arguments Bundle, so the position is kept in this field and
        // saved with the fragment's state for an instance rebuilt through the empty constructor.
        fragment._AdversaryArrPos=adversaryArrPos;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is null on first creation, so the value set by newInstance is kept. After
        // recreation the saved value replaces the constructor's default of 0.
        if (savedInstanceState != null)
            _AdversaryArrPos = savedInstanceState.getInt("AdversaryArrPos");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate, or a recreated fragment falls back to
        // index 0.
        outState.putInt("AdversaryArrPos", _AdversaryArrPos);
    }

    /**
     * Fills the inflated view for the monster at _AdversaryArrPos. The Bundle parameter is not
     * read; all data comes from the field and Globals. Nothing is written when the list slot holds
     * null, so the layout keeps its inflated defaults.
     */
    public void sCreateView(Bundle savedInstanceState, View view){
    if (Globals.getInstance().Monsters.get(_AdversaryArrPos) != null) {
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.linear_NameBlock);
        ll.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        //region Create the first area of the stat block
        fSetStartOfStatBlock(view);
        //endregion

        //region Set Action Text stuff
        fSetText(view, R.id.StatBlockActionsHeading, R.id.textView_ActionText, "&nbsp;&nbsp;<b>ACTIONS</b>", Byte.valueOf("1"));
        // Each Byte code goes unchanged to getActionTraits. A section whose text comes back empty
        // is hidden together with its heading, so these four calls can leave any subset of
        // sections visible.
        fSetText(view, R.id.StatBlockReactionsHeading, R.id.textView_ReactionText, "&nbsp;&nbsp;<b>REACTIONS</b>", Byte.valueOf("2"));
        fSetText(view, R.id.StatBlockLegendaryActionsHeading, R.id.textView_LegendaryActionsText, "&nbsp;&nbsp;<b>LEGENDARY ACTIONS</b>", Byte.valueOf("3"));
        fSetText(view, R.id.StatBlockTraitsHeading, R.id.textView_TraitText, "&nbsp;&nbsp;<b>TRAITS</b>", Byte.valueOf("4"));
        //endregion

        //region Setup the Favourited Checkbox
        CheckBox chkFavourite = ((CheckBox) view.findViewById(R.id.chk_Favourited));
        // The listener is attached before setChecked. Setting the state in code does not fire an
        // OnClickListener, so restoring the stored flag does not call back into MainActivity; only
        // a user tap does.
        chkFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                sFavouriteCurrent(checkBox.isChecked());
            }
        });
        chkFavourite.setChecked(Globals.getInstance().Monsters.get(_AdversaryArrPos).Favourited);
        chkFavourite.setVisibility(View.VISIBLE);
        //endregion
    }
    }

    /**
     * Writes the name in bold white capitals, then builds one HTML string for the main text view
     * in a fixed order. That order is size, alignment, type and source in italics; AC, hit points
     * and speed; three rows of two abilities; and optional saves and skills. It ends with damage
     * and condition defences, senses, languages and challenge.
     */
    private void fSetStartOfStatBlock(View view){
        ((TextView) view.findViewById(R.id.textView_AdversaryName)).setText(Html.fromHtml("<b>" + Globals.getInstance().Monsters.get(_AdversaryArrPos).Name.toUpperCase() + "</b>"));
        ((TextView) view.findViewById(R.id.textView_AdversaryName)).setTextColor(Color.WHITE);

        StringBuilder sStatBlockText = new StringBuilder();
        sStatBlockText.append("<i>");
        // Only the six one-letter codes are mapped. Any other Size value appends nothing, so the
        // line then starts with ", " before the alignment.
        switch (Globals.getInstance().Monsters.get(_AdversaryArrPos).Size) {
            case "T":
                sStatBlockText.append("Tiny");
                break;
            case "S":
                sStatBlockText.append("Small");
                break;
            case "M":
                sStatBlockText.append("Medium");
                break;
            case "L":
                sStatBlockText.append("Large");
                break;
            case "H":
                sStatBlockText.append("Huge");
                break;
            case "G":
                sStatBlockText.append("Gargantuan");
                break;
        }
        sStatBlockText.append(", ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Alignment);
        sStatBlockText.append(", ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Type);
        sStatBlockText.append(", from: ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Source);
        sStatBlockText.append("</i>");
        sStatBlockText.append("<br/><br/><b>AC:</b> ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).AC);
        sStatBlockText.append("<br/><b>Hit Points:</b> ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).HP);
        sStatBlockText.append("<br/><b>Speed:</b> ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Speed);
        // Each ability score is also used as an index into Globals.Modifiers, so a score outside
        // that array's bounds throws. The %-5s and %-10s widths pad short values on the right with
        // spaces, and longer values are not cut.
        sStatBlockText.append(String.format("<br/><br/>%-5s %-10s %-5s %-10s", "<b>Str: </b>",Globals.getInstance().Monsters.get(_AdversaryArrPos).Strength + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Strength], "<b>Dex: </b>", Globals.getInstance().Monsters.get(_AdversaryArrPos).Dexterity + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Dexterity]));
        sStatBlockText.append(String.format("<br/>%-5s %-10s %-5s %-10s", "<b>Con: </b>",Globals.getInstance().Monsters.get(_AdversaryArrPos).Constitution + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Constitution], "<b>Int: </b>", Globals.getInstance().Monsters.get(_AdversaryArrPos).Intelligence + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Intelligence]));
        sStatBlockText.append(String.format("<br/>%-5s %-10s %-5s %-10s", "<b>Wis: </b>",Globals.getInstance().Monsters.get(_AdversaryArrPos).Wisdom + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Wisdom], "<b>Cha: </b>", Globals.getInstance().Monsters.get(_AdversaryArrPos).Charisma + Globals.Modifiers[Globals.getInstance().Monsters.get(_AdversaryArrPos).Charisma]));
        sStatBlockText.append("<br/>");
        // Optional fields are skipped only when null. An empty string still prints its bold label
        // with nothing after it.
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Saves != null) {
            sStatBlockText.append("<br/><b>Saving Throws:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Saves);
        }
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Skills != null) {
            sStatBlockText.append("<br/><b>Skills:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Skills);
        }
        sStatBlockText.append("<br/>");

        // Set when any of the four defence lines is written, so one extra break closes that group.
        // When none is present, no extra blank line is added before Senses.
        boolean bAddBR = false;

        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Vulnerabilities != null) {
            sStatBlockText.append("<br/><b>Vulnerabilities:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Vulnerabilities);
            bAddBR = true;
        }
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Resistances != null) {
            sStatBlockText.append("<br/><b>Resistances:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Resistances);
            bAddBR = true;
        }
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Immunities != null) {
            sStatBlockText.append("<br/><b>Immunities:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Immunities);
            bAddBR = true;
        }
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).ConditionImmunities != null) {
            sStatBlockText.append("<br/><b>Condition Immunities:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).ConditionImmunities);
            bAddBR = true;
        }
        if (bAddBR)
            sStatBlockText.append("<br/>");
        // The Senses label always appears. The comma is added only after a non-null senses value,
        // so a monster without senses reads "Senses: Passive Perception" followed by its number.
        sStatBlockText.append("<br/><b>Senses:</b> ");
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Senses != null) {
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Senses);
            sStatBlockText.append(", ");
        }
        sStatBlockText.append("Passive Perception ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).PassivePerception);
        if (Globals.getInstance().Monsters.get(_AdversaryArrPos).Languages != null) {
            sStatBlockText.append("<br/><b>Languages:</b> ");
            sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).Languages);
        }
        sStatBlockText.append("<br/><b>Challenge:</b> ");
        sStatBlockText.append(Globals.getInstance().Monsters.get(_AdversaryArrPos).ChallengeRating);
        // For example, a ChallengeRating of "1/4" yields "Challenge: 1/4 (50 XP)". A rating with
        // no case in fGetXPValue yields " ( XP)", with nothing inside the brackets.
        sStatBlockText.append(" (" + fGetXPValue(Globals.getInstance().Monsters.get(_AdversaryArrPos).ChallengeRating) + " XP)");
        sStatBlockText.append("<br/>");
        TextView tv = (TextView) view.findViewById(R.id.textView_StatBlockText);
        tv.setText(Html.fromHtml(sStatBlockText.toString()));
    }

    /**
     * Maps the challenge rating text to the XP label shown after it, matching the whole string
     * exactly. Anything not listed, including different spacing or a decimal form such as "0.5",
     * falls through and returns the empty string.
     */
    private String fGetXPValue(String CR) {
        String sXP = "";
        switch (CR) {
            case "0":
                sXP = "0 - 10";
                break;
            case "1/8":
                sXP = "25";
                break;
            case "1/4":
                sXP = "50";
                break;
            case "1/2":
                sXP = "100";
                break;
            case "1":
                sXP = "200";
                break;
            case "2":
                sXP = "450";
                break;
            case "3":
                sXP = "700";
                break;
            case "4":
                sXP = "1100";
                break;
            case "5":
                sXP = "1800";
                break;
            case "6":
                sXP = "2300";
                break;
            case "7":
                sXP = "2900";
                break;
            case "8":
                sXP = "3900";
                break;
            case "9":
                sXP = "5000";
                break;
            case "10":
                sXP = "5900";
                break;
            case "11":
                sXP = "7200";
                break;
            case "12":
                sXP = "8400";
                break;
            case "13":
                sXP = "10000";
                break;
            case "14":
                sXP = "11500";
                break;
            case "15":
                sXP = "13000";
                break;
            case "16":
                sXP = "15000";
                break;
            case "17":
                sXP = "18000";
                break;
            case "18":
                sXP = "20000";
                break;
            case "19":
                sXP = "22000";
                break;
            case "20":
                sXP = "25000";
                break;
            case "21":
                sXP = "33000";
                break;
            case "22":
                sXP = "41000";
                break;
            case "23":
                sXP = "50000";
                break;
            case "24":
                sXP = "62000";
                break;
            case "25":
                sXP = "62000*";
                break;
            case "26":
                sXP = "62000*";
                break;
            case "27":
                sXP = "62000*";
                break;
            case "28":
                sXP = "62000*";
                break;
            case "29":
                sXP = "62000*";
                break;
            case "30":
                sXP = "155000";
                break;
        }
        return sXP;
    }

    /**
     * Styles the heading view white on the primary dark colour and sets its HTML text. It then
     * fetches the section text for yType from the current monster. The caller supplies the view
     * ids, so the heading and body ids must belong to the same section.
     */
    private void fSetText(View view, Integer headingID, Integer textViewID, String sHeading, Byte yType) {
        ((TextView) view.findViewById(headingID)).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        ((TextView) view.findViewById(headingID)).setTextColor(Color.WHITE);
        ((TextView) view.findViewById(headingID)).setText(Html.fromHtml(sHeading));
        TextView tv = (TextView) view.findViewById(textViewID);
        String sText = Globals.getInstance().Monsters.get(_AdversaryArrPos).getActionTraits(yType);
        // Only an exactly empty string hides the section. When text is present, both views keep
        // their inflated visibility, and the text is rendered as HTML like the headings.
        if (!sText.equals("")) {
            ((TextView) view.findViewById(textViewID)).setText(Html.fromHtml(sText));
        } else {
            tv.setVisibility(View.GONE);
            ((TextView) view.findViewById((headingID))).setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the new checked state to the host only when it is a MainActivity. Any other host,
     * or a null activity after detaching, makes the click a no-op, so the checkbox can show a
     * state that was not stored.
     */
    private void sFavouriteCurrent( Boolean bChecked ) {
        Activity activity = this.getActivity();
        if(activity instanceof MainActivity) {
            MainActivity myactivity = (MainActivity) activity;
            myactivity.sFavouriteCurrent(bChecked);
        }
    }

    /**
     * The layout is always returned, even when it is not filled. Views are filled here rather than
     * in onCreate because fSetStartOfStatBlock and fSetText need the inflated view tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_monster, container, false);

        // Filling depends only on the arguments Bundle being non-null. Its contents are not read,
        // and a fragment with no arguments shows the empty layout.
        Bundle b = getArguments();
        if (b!=null) {
            sCreateView(b, view);
        }
        return view;

    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

    }

}
