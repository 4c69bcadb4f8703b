/*
 * Holds the search animation delay as a shared, writable static value.
 */
package com.melterio.search;

public class SearchConstants {
    public static int SEARCH_ANIMATION_DELAY = 500;
}
