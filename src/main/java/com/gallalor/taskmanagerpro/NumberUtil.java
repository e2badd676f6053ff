package com.gallalor.taskmanagerpro;

public class NumberUtil {

    /**
     * 0 when the text is null or no number.
     */
    public static int toInt(String text) {
        try {
            // parseInt throws NumberFormatException for null too, so null also gives 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
