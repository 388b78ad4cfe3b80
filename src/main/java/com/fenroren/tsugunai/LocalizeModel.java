/*
 * Reports the default locale's language code, such as "en" or "ja".
 */
package com.fenroren.tsugunai;

import java.util.Locale;

public class LocalizeModel {
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
