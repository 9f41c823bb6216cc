// Stand-in for the platform's class kd.bos.dataentity.resource.ResManager: returns the given text.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

    /**
     * Ignores resourceId and project; the platform loads a translated text.
     */
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        RequestContext rc = RequestContext.get();
        LocaleString ls = new LocaleString();
        ls.setItem((rc == null ? Lang.defaultLang() : rc.getLang()).toString(), text);
        return ls;
    }
}
