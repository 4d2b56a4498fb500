package com.taltalia.everyday.util;

public class PhoneUtils {

    private PhoneUtils() {
    }

    /**
     * A mainland China mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isValidPhone(String phone) {
        // matches() needs the whole string, so spaces, dashes or a leading +86 fail.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }
}
