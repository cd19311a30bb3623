/*
 * Small static helpers for string arrays and string lists.
 */
package com.fenvevan.util;

import java.util.ArrayList;
import java.util.HashMap;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** a (which may be null) followed by b. */
    public static String[] addAll(String[] a, String... b) {
        // Null on either side counts as empty, so the result is never null; for example, null and
        // {x} give {x}.
        if (a == null) {
            a = new String[0];
        }
        if (b == null) {
            b = new String[0];
        }
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * What turns before into after: "add" holds the entries only in after, "remove" those only
     * in before.
     */
    public static HashMap<String, ArrayList<String>> getChanges(ArrayList<String> before, ArrayList<String> after) {
        ArrayList<String> add = new ArrayList<String>();
        ArrayList<String> remove = new ArrayList<String>();
        // Both results keep first-seen order and hold no duplicates; for example, before [a, b, b]
        // and after [b, c] give add [c] and remove [a]. Lookups use contains, so the work grows
        // with the product of the list sizes, and a null list throws NullPointerException.
        for (String s : after) {
            if (!before.contains(s) && !add.contains(s)) {
                add.add(s);
            }
        }
        for (String s : before) {
            if (!after.contains(s) && !remove.contains(s)) {
                remove.add(s);
            }
        }
        HashMap<String, ArrayList<String>> changes = new HashMap<String, ArrayList<String>>();
        changes.put("add", add);
        changes.put("remove", remove);
        return changes;
    }
}
