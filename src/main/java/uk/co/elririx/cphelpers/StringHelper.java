package uk.co.elririx.cphelpers;

public class StringHelper {

    /**
     * Joins the items with the separator between them, e.g. ["a", "b"] and " > " give "a > b".
     */
    public static String concatStringsWSep(Iterable<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        String sep = "";
        for (String item : items) {
            builder.append(sep).append(item);
            sep = separator;
        }
        return builder.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
