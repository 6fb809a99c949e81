/*
 * Holds one named monster entry, its text paragraphs and a kind code.
 */
package com.synomex.monstersfordnd5e;

import java.util.ArrayList;

public class Extra {
    public ArrayList<String> Texts;
    public Byte Type;
    public String Name;

    public Extra(){
        Texts = new ArrayList<>();
    }
}
