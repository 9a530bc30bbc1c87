package com.dortatix.framework.services.transfer.filetype;

import java.util.Arrays;

/**
 * Maps the contact provider's type ints (Phone, Email, Event, Relation TYPE_* values, which index
 * these tables) to the label strings sent between devices and back. Unknown values map to "Other",
 * which maps back to TYPE_OTHER (TYPE_RELATIVE for relations, which have no "Other").
 */
public class ContactItem {
    private static final String[] PHONE = {"Custom", "Home", "Mobile", "Work", "WorkFax", "HomeFax", "Pager", "Other",
            "Callback", "Car", "CompanyMain", "Isdn", "Main", "OtherFax", "Radio", "Telex", "TtyTdd", "WorkMobile",
            "WorkPager", "Assistant", "Mms"};
    private static final String[] EMAIL = {"Custom", "Home", "Work", "Other", "Mobile"};
    private static final String[] DATE = {"Custom", "Anniversary", "Other", "Birthday"};
    private static final String[] RELATION = {"Custom", "Assistant", "Brother", "Child", "DomesticPartner", "Father",
            "Friend", "Manager", "Mother", "Parent", "Partner", "ReferredBy", "Relative", "Sister", "Spouse"};

    private static String toLabel(String[] labels, int type) {
        return type >= 0 && type < labels.length ? labels[type] : "Other";
    }

    private static int toType(String[] labels, String label, String fallback) {
        int type = Arrays.asList(labels).indexOf(label);
        return type >= 0 ? type : Arrays.asList(labels).indexOf(fallback);
    }

    public static String TypeToString(int type) { return toLabel(PHONE, type); }
    public static int StringToType(String label) { return toType(PHONE, label, "Other"); }
    public static String emailTypeToString(int type) { return toLabel(EMAIL, type); }
    public static int emailStringToType(String label) { return toType(EMAIL, label, "Other"); }
    public static String dateTypeToString(int type) { return toLabel(DATE, type); }
    public static int dateStringToType(String label) { return toType(DATE, label, "Other"); }
    public static String relationTypeToString(int type) { return toLabel(RELATION, type); }
    public static int relationStringToType(String label) { return toType(RELATION, label, "Relative"); }
}
