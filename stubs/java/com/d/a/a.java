// Stand-in for an obfuscated string helper of an outside library (com.d.a.a), which no registry
// serves: a(s) is true for a null or empty string, the paths the loaders skip.
package com.d.a;

public class a {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
