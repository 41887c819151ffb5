package com.elmetor.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The UnicodeStats class compiles the number of occurrences of each unicode code point in the given input strings.
 * 
 */
public class UnicodeStats {

    /**
     * Maps each code point to its count. Counts accumulate across every analyzeString call on the
     * same instance.
     */
    private Map<Integer, Integer> charMap = new HashMap<Integer, Integer>();

    public UnicodeStats() {
        super();
    }

    public UnicodeStats(String str) {
        this();
        analyzeString(str);
    }

    public UnicodeStats(String... arrayOfStrings) {
        this();
        if (arrayOfStrings == null) {
            DebugUtils.wlog("PblAndroid", "arrayOfStrings null");
            return;
        }
        // Null elements are logged and skipped by analyzeString.
        for (String s : arrayOfStrings) {
            analyzeString(s);
        }
    }

    public void analyzeString(String str) {
        if (str == null) {
            DebugUtils.wlog("PblAndroid", "str null");
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            // An unpaired surrogate comes back as its own code unit and is counted under that
            // value.
            int cp = Character.codePointAt(str, i);
            int charCount = Character.charCount(cp);
            if (charCount > 1) {
                // a supplementary code point spans two chars, skip the second one
                i += charCount - 1;
                if (i >= str.length()) {
                    return;
                }
            }
            Integer oldCount = charMap.get(cp);
            if (oldCount == null) {
                oldCount = new Integer(0);
            }
            charMap.put(cp, oldCount + 1);
        }
    }

    @Override
    public String toString() {
        StringBuilder retStr = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : charMap.entrySet()) {
            // Both the code point and the count print in hex, e.g. "u1f600 : a" for ten
            // occurrences. Entries follow HashMap iteration order, which is unspecified.
            retStr.append(String.format("u%x : %x\n", entry.getKey(), entry.getValue()));
        }
        return retStr.toString();
    }

    /**
     * Returns an ArrayList<Map<String, String>> with each hash having the following format:
     * 
     * { "value" : "U+<code point as 6 hex digits>", "count" : <count as decimal string> }
     * 
     */
    public ArrayList<Map<String, String>> getStringMap() {
        ArrayList<Map<String, String>> charList = new ArrayList<Map<String, String>>();
        for (Map.Entry<Integer, Integer> entry : charMap.entrySet()) {
            Map<String, String> charInfo = new HashMap<String, String>();
            // Example: code point 0x41 gives "U+000041". The count here is decimal, unlike in
            // toString.
            charInfo.put("value", String.format("U+%06X", entry.getKey()));
            charInfo.put("count", Integer.toString(entry.getValue()));
            charList.add(charInfo);
        }
        return charList;
    }
}
