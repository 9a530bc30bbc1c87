/*
 * Constants for the host service: numeric request codes that Host registers against its method
 * names, and two parallel language tables. getDeviceLanguage uses these tables to turn the
 * device's display-language name into a language value.
 */
package com.dortatix.framework.services.host;

public class IPC {
    public static class protocol {
        /**
         * Boxed Integer codes used as keys in the service's method map; the numbers do not follow
         * declaration order.
         */
        public static class request {
            public static Integer GET_FRAMEWORK_INFO = 0;
            public static Integer GET_IDENTIFIERS = 1;
            public static Integer GET_LOCALE = 2;
            public static Integer GET_WRITE_TO_SYSTEM_LOG = 4;
            public static Integer GET_PATH = 3;
        }
    }

    /**
     * Values returned by Host.getDeviceLanguage. Each is paired with the DisplayLanguages entry of
     * the same constant name, and ENGLISH is the fallback for unmatched names.
     */
    public static class Languages {
        public static final String ENGLISH = "english";
        public static final String FRENCH = "french";
        public static final String TURKISH = "tr";
        public static final String SPANISH = "spanish";
        public static final String PORTUGUESE = "portuguese";
        public static final String ARABIC = "arabic";
        public static final String ITALIAN = "italian";
        public static final String GREEK = "el";
        public static final String ROMANIAN = "romanian";
    }

    // Lower-case display names, matched against the lower-cased device display language
    public static class DisplayLanguages {
        public static final String ENGLISH = "english";
        public static final String FRENCH = "fran\u00e7ais";
        public static final String TURKISH = "t\u00fcrk\u00e7e";
        public static final String SPANISH = "espa\u00f1ol";
        public static final String PORTUGUESE = "portugu\u00eas";
        public static final String ARABIC = "\u0627\u064e\u0644\u0652\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629\u064f";
        public static final String ITALIAN = "italiano";
        public static final String GREEK = "\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac";
        public static final String ROMANIAN = "rom\u00e2n\u0103";
    }

}
