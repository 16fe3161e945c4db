// Stand-in of the host platform's LocaleString: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        // This stub always reads zh_CN first, and setLocaleValue always writes zh_CN, where the
        // host uses the current request's language.
        String v = get("zh_CN");
        return v != null ? v : values().stream().findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }
}
