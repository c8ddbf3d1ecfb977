package com.pridevio.vidyavikas_international;

import java.util.ArrayList;

/**
 * Static, so every screen in the process shares one list, and it lasts until the process ends.
 */
public class Parent_Showcase {
    /** The showcase entries that the full-screen view pages through. */
    public static ArrayList<String> showcaseData = new ArrayList<>();
}
