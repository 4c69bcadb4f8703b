/*
 * Holds app-wide numeric and string settings for sorting, fetch sizes, caching, passcode attempts,
 * progress display and background-task polling.
 */
package com.melterio.basic;

public class Constants {
    // Sort methods
    public static final int SORT_METHOD_NAME = 0;
    /**
     * The sort method ids are distinct small integers, 0 to 2, so callers can compare or switch on
     * them.
     */
    public static final int SORT_METHOD_SIZE = 1;
    public static final int SORT_METHOD_LAST_MODIFIED = 2;

    // Secret Key Entry Alias
    public static final String SECRET_KEY_ENTRY_ALIAS = "SNE_KEY";

    /* Thresholds related values */
    public static final int NUMBER_OF_FETCH_ITEMS_AT_ALL_FOR_TESTS = 800;
    /**
     * The first fetch asks for 200 items and each later fetch asks for 400.
     */
    public static final int NUMBER_OF_FETCH_ITEMS_AT_START = 200;
    public static final int NUMBER_OF_FETCH_ITEMS_AT_CONTINUE = 400;

    public static final int FETCH_MORE_ITEMS_THRESHOLD = 200;
    public static final int SECONDS_BEFORE_PREFETCH_AGAIN = 20000;
    public static final int MAX_NUMBER_OF_CACHE_ITEMS_PER_PATH_TO_STORE = 50;
    /**
     * The item cap and the level cap bound the cache together, for example at most 50 items per
     * path across 3 levels.
     */
    public static final int MAX_NUMBER_OF_CACHE_LEVEL_TO_STORE = 3;

    /* Number of children to prefetch */
    public static final int NUMBER_CHILDS_TO_PREFETCH = 10;

    /**
     * Maximum count of wrong passcode entries.
     */
    public static final int NUMBER_OF_PASSCODE_WRONG_ATTEMPTS = 10;

    /**
     * A short delay before a progress bar is shown.
     */
    public static final int START_SHOW_PROGRESS_DELAY = 500;


    /**
     * Polling delay for background tasks.
     */
    public static final int BACKGROUND_TASK_POLLING_INTERVAL = 300;

    public static final int SNACKBAR_DURATION = 10000;

    public static final String CLOUD_DRIVE_HREF = "";

    public static final String BACKUP_FOLDER_HREF = "backups";
}
