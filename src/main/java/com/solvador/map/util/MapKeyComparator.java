package com.solvador.map.util;

import java.util.Comparator;

/**
 * Orders request parameter names alphabetically (String natural order) for signing.
 */
public class MapKeyComparator implements Comparator<String> {

    @Override
    public int compare(String str1, String str2) {
        return str1.compareTo(str2);
    }
}
