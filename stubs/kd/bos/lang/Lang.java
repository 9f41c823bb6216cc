// Stand-in for the platform's enum kd.bos.lang.Lang: the supported languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang from(String name) {
        return valueOf(name);
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }
}
