/*
 * Holds seven public static final int constants, s1 to s7, in a nested class; their values rise by
 * one from each to the next.
 */
package com.google.android.gms.ads.c;

public final class a_2
{

    public static final class a_3
    {

        public static final int s1 = 2131492934;
        public static final int s2 = 2131492935;
        public static final int s3 = 2131492936;
        public static final int s4 = 2131492937;
        public static final int s5 = 2131492938;
        public static final int s6 = 2131492939;
        public static final int s7 = 2131492940;
    }

}
