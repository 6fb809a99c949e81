/*
 * Keeps the app's single monster list in memory and moves it between XML files and app storage.
 * sLoadMonsters has to run first: it makes sure a private copy of the bundled monster XML exists,
 * or recopies it on reset, then parses it into Monster objects with their Extras and stores them
 * in Monsters. sLoadMonsterSettings then marks favourites by name from a separate file, and
 * sSaveMonsterSettings writes them back. Importing parses an outside XML file with the same
 * parser, merges it into Monsters by name and rewrites the private XML from the whole list.
 */
package com.synomex.monstersfordnd5e;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class Globals {
    private static Globals instance;
    /**
     * Stays null until sLoadMonsters gets a reader; the save, import and write methods read it
     * without a null check.
     */
    ArrayList<Monster> Monsters;
    /**
     * The index is an ability score and the entry is its modifier text, e.g. 10 gives " (+0)", 15
     * gives " (+2)" and 1 gives " (-5)"; index 0 has no modifier, and the valid indices are 0 to
     * 51.
     */
    public static final String[] Modifiers = {" (null)", " (-5)", " (-4)", " (-4)", " (-3)", " (-3)", " (-2)", " (-2)", " (-1)", " (-1)", " (+0)", " (+0)", " (+1)", " (+1)", " (+2)", " (+2)", " (+3)", " (+3)", " (+4)", " (+4)", " (+5)", " (+5)", " (+6)", " (+6)", " (+7)", " (+7)", " (+8)", " (+8)", " (+9)", " (+9)", " (+10)", " (+10)", " (+11)", " (+11)", " (+12)", " (+12)", " (+13)", " (+13)", " (+14)", " (+14)", " (+15)", " (+15)", " (+16)", " (+16)", " (+17)", " (+17)", " (+18)", " (+18)", " (+19)", " (+19)", " (+20)", " (+20)" };
    private Globals(){}

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    static synchronized Globals getInstance(){
        if (instance == null){
            instance = new Globals();
        }
        return instance;
    }

    /**
     * Reads one monster name per line; if the file does not exist yet the IOException is caught,
     * the list stays empty and nothing changes. Matching is exact and case-sensitive, and flags
     * are only ever set to true, so monsters already favourited stay favourited.
     */
    void sLoadMonsterSettings(Context context){
        String sCurLine;
        ArrayList<String> sFavourites = new ArrayList<>();
        try {
            InputStream inFile = context.openFileInput("favourites");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inFile));
            while ((sCurLine = reader.readLine()) != null) {
                sFavourites.add(sCurLine);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no saved names Monsters is never read, so this returns quietly even before any
        // monsters are loaded.
        if (!sFavourites.isEmpty()){
            for (int i = 0; i < Monsters.size(); i++) {
                if (sFavourites.contains(Monsters.get(i).Name)){
                    Monsters.get(i).Favourited = true;
                }
            }
        }
    }

    /**
     * Rewrites the whole file on each call with one name per CRLF-terminated line; readLine in
     * sLoadMonsterSettings strips that ending again.
     */
    void sSaveMonsterSettings(Context context){
        try {
            OutputStream outFile = context.openFileOutput("favourites", Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outFile));
            for (int i = 0; i < Monsters.size(); i++) {
                Monster curMon = Monsters.get(i);
                if (curMon.Favourited){
                    writer.write(curMon.Name + "\r\n");
                }
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a reader over the private copy in app storage, or null when opening fails. The
     * bundled raw resource is copied over first if bReset is true, or if the file is missing and
     * fileName is not empty.
     */
    private InputStreamReader fGetFile(Context context, int resourceID, String fileName, Boolean bReset){
        InputStreamReader retReader = null;
        InputStream inResource,inFile;
        OutputStream outFile;
        BufferedReader reader;
        BufferedWriter writer;
        File savefile = new File(context.getFilesDir(), fileName);
        // && binds tighter than ||, so bReset alone forces the copy. A missing file with a real
        // name also copies, and an existing file with bReset false is opened as is.
        if (!savefile.exists() && !fileName.equals("") || bReset) { //if the personal list doesn't exist, or bReset is true, copy the bundled resource to it
            try {
                inResource = context.getResources().openRawResource(resourceID);
                reader = new BufferedReader(new InputStreamReader(inResource));
                outFile = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                writer = new BufferedWriter(new OutputStreamWriter(outFile));
                String sCurLine = "";
                // readLine drops line endings and write adds none, so the copy holds the
                // resource's lines joined end to end; the pull parser does not need the breaks.
                while ((sCurLine = reader.readLine()) != null) {
                    writer.write(sCurLine);
                    writer.flush();
                }
                reader.close();
                writer.close();
                // Reopens the file just written so the caller always reads the private copy, never
                // the raw resource.
                inFile = context.openFileInput(fileName);
                retReader = new InputStreamReader(inFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            // Any failure here, such as a missing file with an empty name, is swallowed and null
            // is returned.
            try{
                inFile = context.openFileInput(fileName);
                retReader = new InputStreamReader(inFile);
            }
            catch (Exception e){
            }
        }
        return retReader;
    }
    
    void sLoadMonsters(Context context, boolean bReset) {
        InputStreamReader inMonsters;
        // On a null reader Monsters keeps whatever it held before, which is null on a first run.
        inMonsters = fGetFile(context, R.raw.monsters, "monsters_personal.xml", bReset); //load the file
        if (inMonsters != null){
            Monsters = _LoadMonsters(inMonsters);
            for (int i = 0; i < Monsters.size(); i++) {
                Monsters.get(i).setTags();
            }
        }
    }

    /**
     * Walks the pull-parser events once. A monster start tag starts a new Monster, an action,
     * reaction, trait or legendary start tag runs a nested loop that consumes events up to its own
     * closing tag, and a monster end tag finishes the Monster and appends it.
     */
    private ArrayList<Monster> _LoadMonsters(InputStreamReader inMon){
        ArrayList<Monster> retList;
        retList = new ArrayList<>();
        try{
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myParser = xmlFactoryObject.newPullParser();
            myParser.setInput(new BufferedReader(inMon));
            int event = myParser.getEventType();
            // Starts as a throwaway object, so extras that come before any monster tag have
            // somewhere to go; this object is never added to the list.
            Monster curMon = new Monster();
            String name;
            while (event != XmlPullParser.END_DOCUMENT){
                // getName is only meaningful for tag events; it is only used in the tag cases
                // below.
                name = myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("monster")){
                            curMon = new Monster();
                            curMon.Name = myParser.getAttributeValue(null, "name");
                            curMon.Size = myParser.getAttributeValue(null, "size");
                            curMon.Source = myParser.getAttributeValue(null, "source");
                            curMon.Type = myParser.getAttributeValue(null, "type");
                            curMon.Alignment = myParser.getAttributeValue(null, "alignment");
                            curMon.AC = myParser.getAttributeValue(null, "ac");
                            curMon.HP = myParser.getAttributeValue(null, "hp");
                            curMon.Speed = myParser.getAttributeValue(null, "speed");
                            // Integer.valueOf throws if an ability attribute is missing or not a
                            // number; the outer catch then ends parsing and returns the monsters
                            // finished so far.
                            curMon.Strength = Integer.valueOf(myParser.getAttributeValue(null, "str"));
                            curMon.Dexterity = Integer.valueOf(myParser.getAttributeValue(null, "dex"));
                            curMon.Constitution = Integer.valueOf(myParser.getAttributeValue(null, "con"));
                            curMon.Intelligence = Integer.valueOf(myParser.getAttributeValue(null, "int"));
                            curMon.Wisdom = Integer.valueOf(myParser.getAttributeValue(null, "wis"));
                            curMon.Charisma = Integer.valueOf(myParser.getAttributeValue(null, "cha"));
                            curMon.Vulnerabilities = myParser.getAttributeValue(null, "vulnerabilities");
                            curMon.Resistances = myParser.getAttributeValue(null, "resistances");
                            curMon.Immunities = myParser.getAttributeValue(null, "immunities");
                            curMon.ConditionImmunities = myParser.getAttributeValue(null, "conditionimmunities");
                            curMon.Saves = myParser.getAttributeValue(null, "save");
                            curMon.Skills = myParser.getAttributeValue(null, "skill");
                            curMon.Senses = myParser.getAttributeValue(null, "senses");
                            curMon.PassivePerception = myParser.getAttributeValue(null, "passiveperception");
                            curMon.Languages = myParser.getAttributeValue(null, "languages");
                            curMon.ChallengeRating = myParser.getAttributeValue(null, "cr");
                        }
                        else if (name.equalsIgnoreCase("action") || name.equalsIgnoreCase("reaction") || name.equalsIgnoreCase("trait") || name.equalsIgnoreCase("legendary")){
                            Extra curExtra = new Extra();
                            Boolean bContinue = true;
                            while (bContinue){
                                switch (event){
                                    case XmlPullParser.START_TAG:
                                        // Only name and text children are read; any other child
                                        // tag is skipped.
                                        switch (myParser.getName().toLowerCase()){
                                            case "name":
                                                // Expects the content to come straight after the
                                                // start tag: next() moves to that text event and
                                                // getText reads it.
                                                myParser.next();
                                                curExtra.Name = myParser.getText();
                                                break;
                                            case "text":
                                                myParser.next();
                                                curExtra.Texts.add(myParser.getText());
                                                break;
                                        }
                                        break;
                                    // Closing tags such as name and text match no branch, so the
                                    // loop just goes on.
                                    case XmlPullParser.END_TAG:
                                        name = myParser.getName();
                                        if (name.equalsIgnoreCase("action")) {
                                            // Kind codes are 1 action, 2 reaction, 3 legendary and
                                            // 4 trait; sWriteMonstersFile maps them back to tag
                                            // names.
                                            curExtra.Type = 1;
                                            curMon.Extras.add(curExtra);
                                            bContinue = false;
                                        }
                                        else if (name.equalsIgnoreCase("reaction")){
                                            curExtra.Type = 2;
                                            curMon.Extras.add(curExtra);
                                            bContinue = false;
                                        }
                                        else if (name.equalsIgnoreCase("legendary")){
                                            curExtra.Type = 3;
                                            curMon.Extras.add(curExtra);
                                            bContinue = false;
                                        }
                                        else if (name.equalsIgnoreCase("trait")){
                                            curExtra.Type = 4;
                                            curMon.Extras.add(curExtra);
                                            bContinue = false;
                                        }
                                        break;
                                }
                                // On the closing tag the parser is not advanced here, which leaves
                                // that step to the outer loop.
                                if (bContinue)
                                    event = myParser.next();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A monster joins the list only when its closing tag is reached, so one
                        // cut off by a parse error is dropped.
                        if (name.equalsIgnoreCase("monster")){
                            curMon.setTags();
                            retList.add(curMon);
                        }
                        break;
                }
                event = myParser.next();
            }
        }
        catch (Exception e){
        }
        finally{
            // The reader is closed whether parsing finished or failed; errors from close are
            // ignored.
            try{
                inMon.close();
            }
            catch (Exception e){
            }
        }
        // Holds every monster completed before the end of the document or before the first
        // exception.
        return retList;
    }

    /**
     * Requires Monsters to be loaded. Merges monsters from the file at fileUri by name and
     * persists the result.
     */
    void sImportCustom_MonstersXML(Context context,Uri fileUri){
        // Stays empty if the file cannot be opened or parsed, and then the private file is only
        // rewritten unchanged.
        ArrayList<Monster> fileMonsters = new ArrayList<>();
        try {
            InputStream inFile = context.getContentResolver().openInputStream(fileUri);
            InputStreamReader isrMonsters = new InputStreamReader(inFile);
            fileMonsters = _LoadMonsters(isrMonsters);
        }catch (Exception e){
        }
        // Example: with Monsters [Goblin, Orc] and the file [Orc2 named Orc, Troll], the result is
        // [Goblin, Orc2, Troll]. A replaced entry keeps its position in the list.
        for (int fileIndex = 0; fileIndex < fileMonsters.size(); fileIndex++) {
            Boolean bFound = false;
            // The scan goes on after a match, so every existing monster with that name is
            // replaced.
            for (int i = 0; i < Monsters.size(); i++) {
                if (Monsters.get(i).Name.equals(fileMonsters.get(fileIndex).Name)){
                    bFound = true;
                    Monsters.set(i,fileMonsters.get(fileIndex)); //overwrite the current with the file
                }
            }
            if (!bFound){
                Monsters.add(fileMonsters.get(fileIndex)); //add the monster to the list
            }
        }
        // Saves the merged list so the next sLoadMonsters reads it from the private file.
        sWriteMonstersFile(context);
    }

    //escapes characters that would break the written xml
    private static String escapeXml(String value){
        // A null becomes the literal text "null", so the attribute is still written and reads back
        // as that text.
        if (value == null){
            return "null";
        }
        // & is replaced first so the & in the entities added after it is not escaped again, e.g.
        // A<B becomes A&lt;B and not A&amp;lt;B.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Overwrites monsters_personal.xml with the whole list, using the tag and attribute names
     * _LoadMonsters reads. Any exception is swallowed, which can leave a partly written file.
     */
    private void sWriteMonstersFile(Context context){
        try {
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("monsters_personal.xml", Context.MODE_PRIVATE)));
            output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            output.newLine();
            output.write("<monsters>");
            output.newLine();
            for (int index = 0; index < Monsters.size(); index++) {
                // These attributes are always written, so the Integer.valueOf calls in
                // _LoadMonsters find all six ability scores when the file is read back.
                output.write("\t" + "<monster name=\"" + escapeXml(Monsters.get(index).Name) +
                        "\" size=\"" + escapeXml(Monsters.get(index).Size) +
                        "\" source=\"" + escapeXml(Monsters.get(index).Source) +
                        "\" type=\"" + escapeXml(Monsters.get(index).Type) +
                        "\" alignment=\"" + escapeXml(Monsters.get(index).Alignment) +
                        "\" ac=\"" + escapeXml(Monsters.get(index).AC) +
                        "\" hp=\"" + escapeXml(Monsters.get(index).HP) +
                        "\" speed=\"" + escapeXml(Monsters.get(index).Speed) +
                        "\" str=\"" + Monsters.get(index).Strength.toString() +
                        "\" dex=\"" + Monsters.get(index).Dexterity.toString() +
                        "\" con=\"" + Monsters.get(index).Constitution.toString() +
                        "\" int=\"" + Monsters.get(index).Intelligence.toString() +
                        "\" wis=\"" + Monsters.get(index).Wisdom.toString() +
                        "\" cha=\"" + Monsters.get(index).Charisma.toString());

                // Optional attributes appear only when non-null. Each one begins by closing the
                // quote of the attribute before it, and the write after them closes the last quote
                // and the start tag.
                if (Monsters.get(index).Saves != null) {output.write("\" save=\"" + escapeXml(Monsters.get(index).Saves));}
                if (Monsters.get(index).Skills != null) {output.write("\" skill=\"" + escapeXml(Monsters.get(index).Skills));}
                if (Monsters.get(index).PassivePerception != null) {output.write("\" passiveperception=\"" + escapeXml(Monsters.get(index).PassivePerception));}
                if (Monsters.get(index).Senses != null) {output.write("\" senses=\"" + escapeXml(Monsters.get(index).Senses));}
                if (Monsters.get(index).Vulnerabilities != null) {output.write("\" vulnerabilities=\"" + escapeXml(Monsters.get(index).Vulnerabilities));}
                if (Monsters.get(index).Resistances != null) {output.write("\" resistances=\"" + escapeXml(Monsters.get(index).Resistances));}
                if (Monsters.get(index).Immunities != null) {output.write("\" immunities=\"" + escapeXml(Monsters.get(index).Immunities));}
                if (Monsters.get(index).ConditionImmunities != null) {output.write("\" conditionimmunities=\"" + escapeXml(Monsters.get(index).ConditionImmunities));}
                if (Monsters.get(index).Languages != null) {output.write("\" languages=\"" + escapeXml(Monsters.get(index).Languages));}
                if (Monsters.get(index).ChallengeRating != null) {output.write("\" cr=\"" + escapeXml(Monsters.get(index).ChallengeRating));}
                output.write("\">");

                for (int i = 0; i < Monsters.get(index).Extras.size(); i++) {
                    output.newLine();
                    String sValue = "";
                    // A Type other than 1 to 4 leaves sValue empty, so that entry gets no wrapper
                    // tags.
                    switch (Monsters.get(index).Extras.get(i).Type){
                        case 1:
                            sValue = "\t\t<action>";
                            break;
                        case 2:
                            sValue = "\t\t<reaction>";
                            break;
                        case 3:
                            sValue = "\t\t<legendary>";
                            break;
                        case 4:
                            sValue = "\t\t<trait>";
                            break;
                    }
                    output.write(sValue);
                    output.newLine();
                    output.write("\t\t\t<name>" + escapeXml(Monsters.get(index).Extras.get(i).Name) + "</name>");
                    for (int j = 0; j < Monsters.get(index).Extras.get(i).Texts.size(); j++) {
                        output.write("\t\t\t<text>" + escapeXml(Monsters.get(index).Extras.get(i).Texts.get(j)) + "</text>");
                    }
                    // Turns the opening tag into its closing one, e.g. tab tab <action> becomes
                    // tab tab </action>.
                    sValue = sValue.replace("<", "</");
                    output.write(sValue);
                }
                output.newLine();
                output.write("\t</monster>");
                // Flushes after each monster so the finished ones reach the file before the next
                // one is built.
                output.flush();
            }
            output.write("</monsters>");
            // Closing flushes the rest; only then is the root element finished on disk.
            output.close();
        }catch (Exception e) {
        }

    }
}
