package uk.co.elririx.smartforms.objects;

/**
 * A form as read from its JSON description
 */
public class SmartForm {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_BOOLEAN = "boolean";

    public String Id;
    public String Title;
    public FormField[] Fields;

    /* When set, empty required fields and values of the wrong type are refused */
    public boolean EnableValidation;

    /**
     * One field of the form
     */
    public static class FormField {
        public String Id;
        public String Label;
        /* One of text, number (whole), decimal or boolean */
        public String Type;
        public boolean Required;
    }
}
