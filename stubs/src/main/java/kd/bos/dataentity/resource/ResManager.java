// Stand-in of the host platform's resource manager: gives the default text, with {0}-style arguments filled.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // resourceId and systemType are ignored, so the default text comes back untranslated,
        // where the host looks up the text for the current language.
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
