/*
 * Shared integer settings grouped in nested classes; every field is static and non-final, so any
 * code can reassign them at runtime.
 */
package app.settings.defaults;

public class Defaults {
    public static Integer baseValue = 0;
    public static Integer maxValue = 5;

    public static class Counts {
        public static Integer firstCount = 3;
        public static Integer secondCount = 4;
    }

    public static class Retries {
        public static Integer retryLimit = 2;
    }

    public static class Offsets {
        public static Integer startOffset = 1;
    }
}
