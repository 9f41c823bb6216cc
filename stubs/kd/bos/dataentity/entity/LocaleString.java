// Stand-in for the platform's class kd.bos.dataentity.entity.LocaleString: a text per locale.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

    public void setItem(String locale, String value) {
        put(locale, value);
    }
}
