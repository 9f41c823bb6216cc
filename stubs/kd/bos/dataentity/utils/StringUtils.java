// Stand-in for the platform's class kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
