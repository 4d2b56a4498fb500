package com.taltalia.everyday.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks the user's resident identity card number before a free trial is booked.
 */
public class PermissionChecker {

    /**
     * An 18-character number (GB 11643): 6-digit region, a real birth date from 1900 to today,
     * 3-digit sequence, and the check character of the first 17 digits.
     */
    public boolean check(String idCard) {
        // Only the 18-character form passes. The last character may be a digit or an X in either
        // case.
        if (idCard == null || !idCard.matches("\\d{17}[\\dXx]")) return false;
        String birthday = idCard.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient, so a date such as 19990230 fails to parse instead of rolling into March.
        format.setLenient(false);
        try {
            // Comparing as strings works because the 8 digits are fixed-width yyyyMMdd.
            if (birthday.compareTo("19000101") < 0 || format.parse(birthday).after(new Date())) return false;
        } catch (ParseException e) {
            return false;
        }
        // Digit i weighs 2^(17-i) mod 11; the sum mod 11 picks the check character.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }
}
