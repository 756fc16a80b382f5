package app.approve;

import app.ui.compat.KeySecurityLevel;

/** Maps each key security level ordinal to its branch in the diagnostics listing. */
public abstract class KeyLevelMappings {
    /**
     * Ordinal 0 maps to 1, 1 to 2 and 2 to 3. Any other slot stays 0, which the status loader
     * rejects with UnmatchedStateException.
     */
    public static final int[] levelCases;

    static {
        int[] cases = new int[KeySecurityLevel.values().length];
        try {
            cases[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[2] = 3;
        } catch (NoSuchFieldError e) {}
        levelCases = cases;
    }
}
