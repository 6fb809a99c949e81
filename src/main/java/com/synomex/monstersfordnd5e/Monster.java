/*
 * Holds one monster's stat block as public fields with empty or zero defaults, plus a favourite
 * flag and a search string. Its methods turn that data into display text: HTML for the extras of
 * one type, and the second line of a list entry. Tags does not follow later field changes on its
 * own, so setTags must run after the fields are set.
 */
package com.synomex.monstersfordnd5e;

import java.util.ArrayList;

public class Monster {

    public String       Name = "";
    /**
     * A one-letter code (T, S, M, L, H or G) that getListSecondLine expands into a word and the
     * size filter matches.
     */
    public String       Size = "";
    public String       Type = "";
    public String       Source = "";
    public String       Alignment = "";
    public String       AC = "";
    public String       HP = "";
    public String       Speed = "";
    /**
     * Ability scores are Integer, while the other stats are kept as text.
     */
    public Integer      Strength = 0;
    public Integer      Dexterity = 0;
    public Integer      Constitution = 0;
    public Integer      Intelligence = 0;
    public Integer      Wisdom = 0;
    public Integer      Charisma = 0;
    public String       Saves = "";
    public String       Vulnerabilities = "";
    public String       Resistances = "";
    public String       Immunities = "";
    public String       ConditionImmunities = "";
    public String       Skills = "";
    public String       Senses = "";
    public String       PassivePerception = "";
    public String       Languages = "";
    /**
     * MainActivity compares this as text with the spinner label once its "CR " prefix is removed.
     */
    public String       ChallengeRating = "";

    public ArrayList<Extra> Extras = new ArrayList<>();
    /**
     * When true, MainActivity lists the monster in the block at the top and marks it with "*".
     * sFavouriteCurrent sets it.
     */
    public Boolean Favourited = false;
    public String Tags = "";

    /**
     * Builds HTML for each extra whose Type equals the given value. Each becomes "<b>Name:</b> "
     * followed by its texts, each ended by <br/>, plus one more <br/> after the entry. When no
     * extra matches, the result is empty.
     */
    public String getActionTraits(Byte type)
    {
        StringBuilder retString = new StringBuilder();

        for (int actionIndex = 0; actionIndex < Extras.size(); actionIndex++)
        {
            if (Extras.get(actionIndex).Type == type)
            {
                retString.append("<b>").append(Extras.get(actionIndex).Name).append(":</b> ");

                for (int textIndex = 0; textIndex < Extras.get(actionIndex).Texts.size(); textIndex++)
                {
                    retString.append(Extras.get(actionIndex).Texts.get(textIndex)).append("<br/>");
                }

                retString.append("<br/>");
            }
        }

        // The spare final break is cut, so a single extra "Bite" with the text "Melee attack"
        // gives "<b>Bite:</b> Melee attack<br/>".
        if (retString.toString().endsWith("<br/><br/>"))
            retString.delete(retString.lastIndexOf("<br/>"), retString.length());

        return retString.toString();
    }

    public String getListSecondLine()
    {
        StringBuilder retString = new StringBuilder();

        // Size must not be null, since a switch on a null String throws. A code not listed here
        // adds no word, while "M" with Type "beast" gives "Medium beast".
        switch (Size) {
            case "T":
                retString.append("Tiny ");
                break;
            case "S":
                retString.append("Small ");
                break;
            case "M":
                retString.append("Medium ");
                break;
            case "L":
                retString.append("Large ");
                break;
            case "H":
                retString.append("Huge ");
                break;
            case "G":
                retString.append("Gargantuan ");
                break;
        }

        retString.append(Type);

        return retString.toString();
    }

    /**
     * Only the extra names are uppercased here, so filterText must already be uppercase. Returns
     * true if any name contains it.
     */
    public Boolean fCheckExtraNames(String filterText)
    {
        Boolean retBool = false;

        for (int i = 0; i < Extras.size(); i++)
        {
            if (Extras.get(i).Name.toUpperCase().contains(filterText))
                retBool = true;
        }

        return retBool;
    }

    /**
     * Joins the non-null fields with no separator, so "Goblin", "S" and "humanoid" give
     * "GoblinShumanoid". A search can therefore match text that spans two fields.
     */
    public void setTags()
    {
        StringBuilder tags = new StringBuilder();

        if (Name != null)
            tags.append(Name);
        if (Size != null)
            tags.append(Size);
        if (Type != null)
            tags.append(Type);
        if (Source != null)
            tags.append(Source);
        if (Alignment != null)
            tags.append(Alignment);

        Tags = tags.toString();
    }
}
