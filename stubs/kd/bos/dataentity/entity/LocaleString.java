package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * Stand-in for the host platform's multi-language text: a map of locale id to text.
 */
public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String localeId, String text) {
        setItem(localeId, text);
    }

    public void setItem(String localeId, String text) {
        put(localeId, text);
    }
}
