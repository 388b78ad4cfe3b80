package com.fenroren.tsugunai;

import java.util.Locale;

public class LocalizeModel {
    /**
     * The device's language code, such as "en" or "ja".
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
