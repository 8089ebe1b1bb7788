/*
 * Keeps a fixed table of languages and answers questions about them against the system locale from
 * BBApplication.getSystemLocale. Rows whose first column is non-empty form the subset offered in
 * the app: initLanguages copies that subset once into parallel code and name arrays, which
 * isAppLanguageSupported, getDefaultLanguageCode and the two getters read.
 * isCurrentLocaleTranslated, isFallbackLanguageUsed and buildTranslatorCredits scan the whole
 * table directly instead. Locale codes go through LocaleWrapper.parseLocale before their language
 * and country are compared. getSavedLanguage returns the stored preference and otherwise falls
 * back to getDefaultLanguageCode.
 */
package com.zenrilin.recorder;

import android.os.Build;
import android.text.Html;
import android.util.Base64;

import com.android.cts.zenrilin.recorder.R;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class LanguageManager {

    /**
     * Charset used to turn the Base64-decoded bytes of a native name back into text.
     */
    private static final String CHARSET_UTF8 = "UTF-8";

    // columns: app language flag, locale code, Base64 native name, English name, translated flag, translator
    private static final String[][] LANGUAGES = {
            {"", "af", "QWZyaWthYW5zIChBZnJpa2FhbnMp", "Afrikaans", "", ""},
            {"", "sq", "QWxiYW5pYW4gKFNocWlwKQ==", "Albanian", "", ""},
            {"", "am", "QW1oYXJpYyAo4Yqg4Yib4Yit4YqbKQ==", "Amharic", "", ""},
            {"YES", "ar", "QXJhYmljICjYp9mE2LnYsdio2YrYqSk=", "Arabic", "YES",
                "Omar Sample" },
            {"", "an", "QXJhZ29uZXNlIChBcmFnb27DqXMp", "Aragonese", "", ""},
            {"", "hy", "QXJtZW5pYW4gKNWA1aHVtdWl1oDVpdW2KQ==", "Armenian", "", ""},
            {"", "az", "QXplcmJhaWphbmkgKEF6yZlyYmF5Y2FuKQ==", "Azerbaijani", "", ""},
            {"", "ba", "QmFzaGtpciAo0JHQsNGI0qHQvtGA0YLRgdCwKQ==", "Bashkir", "", ""},
            {"", "eu", "QmFzcXVlIChFdXNrYXJhKQ==", "Basque", "", ""},
            {"", "be", "QmVsYXJ1c2lhbiAo0LHQtdC70LDRgNGD0YHQutCw0Y8g0LzQvtCy0LAp", "Belarusian", "", ""},
            {"", "bn", "QmVuZ2FsaSAo4Kas4Ka+4KaC4Kay4Ka+KQ==", "Bengali", "YES", ""},
            {"", "bs", "Qm9zbmlhbiAoQm9zYW5za2kp", "Bosnian", "", ""},
            {"", "br", "QnJldG9uIChCcmV6aG9uZWcp", "Breton", "", ""},
            {"", "bg", "QnVsZ2FyaWFuICjQsdGK0LvQs9Cw0YDRgdC60Lgp", "Bulgarian", "", ""},
            {"", "ca", "Q2F0YWxhbiAoQ2F0YWzDoCk=", "Catalan, Valencian", "", ""},
            {"YES", "zh-rCN", "Q2hpbmVzZSBTaW1wbGlmaWVkICjnroDkvZMp", "Chinese Simplified", "YES",
                "Li Example" },
            {"YES", "zh-rTW", "Q2hpbmVzZSBUcmFkaXRpb25hbCAo57mB6auUKQ==", "Chinese Traditional", "YES",
                    "Wei Sample" },
            {"", "cv", "Q2h1dmFzaCAo0KfTkdCy0LDRiNC70LAp", "Chuvash", "", ""},
            {"", "hr", "Q3JvYXRpYW4gKEhydmF0c2tpKQ==", "Croatian", "", ""},
            {"", "cs", "Q3plY2ggKMSMZXNreSk=", "Czech", "", ""},
            {"", "da", "RGFuaXNoIChEYW5zayk=", "Danish", "", ""},
            {"", "nl", "RHV0Y2ggKE5lZGVybGFuZHMp", "Dutch, Flemish", "", ""},
            {"YES", "en", "RW5nbGlzaCAoRW5nbGlzaCk=", "English", "YES", ""},
            {"", "et", "RXN0b25pYW4gKEVlc3RpKQ==", "Estonian", "", ""},
            {"", "fi", "RmlubmlzaCAoU3VvbWkp", "Finnish", "", ""},
            {"YES", "fr", "RnJlbmNoIChGcmFuw6dhaXMp", "French", "YES", "Bluefox" },
            {"", "gl", "R2FsaWNpYW4gKEdhbGVnbyk=", "Galician", "", ""},
            {"", "ka", "R2VvcmdpYW4gKOGDpeGDkOGDoOGDl+GDo+GDmuGDmCk=", "Georgian", "", ""},
            {"YES", "de", "R2VybWFuIChEZXV0c2NoKQ==", "German", "YES", "Max Muster" },
            {"", "el", "R3JlZWsgKM61zrvOu863zr3Ouc66zqwp", "Modern Greek", "", ""},
            {"", "gu", "R3VqYXJhdGkgKOCql+CrgeCqnOCqsOCqvuCqpOCrgCk=", "Gujarati", "", ""},
            {"", "ht", "SGFpdGlhbiAoS3JlecOybCBBeWlzeWVuKQ==", "Haitian, Haitian Creole", "", ""},
            {"", "ha", "SGF1c2EgKEhhdXNhKQ==", "Hausa", "", ""},
            {"", "iw", "SGVicmV3ICjXoteR16jXmdeqKQ==", "Inuktitut", "", ""},
            {"", "hi", "SGluZGkgKOCkueCkv+CkqOCljeCkpuClgCk=", "Hindi", "YES", ""},
            {"", "hu", "SHVuZ2FyaWFuIChNYWd5YXIp", "Hungarian", "", ""},
            {"", "is", "SWNlbGFuZGljICjDjXNsZW5za2Ep", "Icelandic", "", ""},
            {"", "ig", "SWdibyAoQXPhu6Vz4bulIElnYm8p", "Igbo", "", ""},
            {"", "id", "SW5kb25lc2lhbiAoQmFoYXNhIEluZG9uZXNpYSk=", "Indonesian", "", ""},
            {"", "ga", "SXJpc2ggKEdhZWlsZ2Up", "Irish", "", ""},
            {"YES", "it", "SXRhbGlhbiAoSXRhbGlhbm8p", "Italian", "YES", "Marco" },
            {"", "ja", "SmFwYW5lc2UgKOaXpeacrOiqnik=", "Japanese", "YES", ""},
            {"", "jv", "SmF2YW5lc2UgKEJhc2EgSmF3YSk=", "Javanese", "YES", ""},
            {"", "kn", "S2FubmFkYSAo4LKV4LKo4LON4LKo4LKhKQ==", "Kannada", "", ""},
            {"", "kk", "S2F6YWtoICjSmtCw0LfQsNKbINGC0ZbQu9GWKQ==", "Kazakh", "", ""},
            {"", "km", "S2htZXIgKOGel+GetuGen+GetuGegeGfkuGemOGfguGemik=", "Central Khmer", "", ""},
            {"", "ky", "S2lyZ2hpeiAo0JrRi9GA0LPRi9C30YfQsCk=", "Kirghiz, Kyrgyz", "", ""},
            {"YES", "ko", "S29yZWFuICjtlZzqta3slrQp", "Korean", "YES", "Minjun Sample" },

            {"", "ku", "S3VyZGlzaCAoS3VyZMOuKQ==", "Kurdish", "", ""},
            {"", "lo", "TGFvICjgup7gurLguqrgurLguqXgurLguqcp", "Lao", "", ""},
            {"", "lv", "TGF0dmlhbiAoTGF0dmllxaF1KQ==", "Latvian", "", ""},
            {"", "lt", "TGl0aHVhbmlhbiAoTGlldHV2acWzKQ==", "Lithuanian", "", ""},
            {"", "lb", "THV4ZW1ib3VyZ2lzaCAoTMOrdHplYnVlcmdlc2NoKQ==", "Luxembourgish, Letzeburgesch", "", ""},
            {"", "mk", "TWFjZWRvbmlhbiAo0JzQsNC60LXQtNC+0L3RgdC60Lgp", "Māori", "", ""},
            {"", "mg", "TWFsYWdhc3kgKE1hbGFnYXN5KQ==", "Malagasy", "", ""},
            {"", "ms", "TWFsYXkgKEJhaGFzYSBNZWxheXUp", "Malay", "YES", ""},
            {"", "ml", "TWFsYXlhbGFtICjgtK7gtLLgtK/gtL7gtLPgtIIp", "Malayalam", "", ""},
            {"", "mt", "TWFsdGVzZSAoTWFsdGkp", "Maltese", "", ""},
            {"", "mi", "TWFvcmkgKE3EgW9yaSk=", "Māori", "", ""},
            {"", "mr", "TWFyYXRoaSAo4KSu4KSw4KS+4KSg4KWAKQ==", "Marathi", "YES", ""},
            {"", "ne", "TmVwYWxpICjgpKjgpYfgpKrgpL7gpLLgpYAp", "Nepali", "", ""},
            {"", "nb", "Tm9yd2VnaWFuIEJva23DpWwgKE5vcnNrIGJva23DpWwp", "Norwegian Bokmål", "", ""},
            {"", "nn", "Tm9yd2VnaWFuIE55bm9yc2sgKE5vcnNrIG55bm9yc2sp", "Norwegian Nynorsk", "", ""},
            {"", "oc", "T2NjaXRhbiAoT2NjaXRhbik=", "Occitan (after 1500)", "", ""},
            {"YES", "fa", "UGVyc2lhbiAo2YHYp9ix2LPbjCk=", "Persian (Farsi)", "YES", "Reza Sample" },
            {"", "pl", "UG9saXNoIChQb2xza2kp", "Polish", "", ""},
            {"YES", "pt-rBR", "UG9ydHVndWVzZSBCcmF6aWwgKFBvcnR1Z3XDqnMp", "Portuguese Brazil", "YES",
                    "Paulo Exemplo"},
            {"", "pt-rPT", "UG9ydHVndWVzZSBQb3J0dWdhbCAoUG9ydHVndcOqcyk=", "Portuguese Portugal", "YES", ""},
            {"", "pa", "UHVuamFiaSAo4Kiq4Kmw4Kic4Ki+4Kis4KmAKQ==", "Panjabi, Punjabi", "", ""},
            {"", "ro", "Um9tYW5pYW4gKFJvbcOibsSDKQ==", "Romanian, Moldavian, Moldovan", "", ""},
            {"YES", "ru", "UnVzc2lhbiAo0KDRg9GB0YHQutC40Lkp", "Russian", "YES",
            "Ivan Primer"
            },

            {"", "sr", "U2VyYmlhbiAo0KHRgNC/0YHQutC4KQ==", "Serbian", "", ""},
            {"", "sk", "U2xvdmFrIChTbG92ZW7EjWluYSk=", "Slovak", "", ""},
            {"", "sl", "U2xvdmVuZSAoU2xvdmVuxaHEjWluYSk=", "Slovene", "", ""},
            {"", "so", "U29tYWxpIChBZi1Tb29tYWFsaSk=", "Somali", "", ""},
            {"YES", "es", "U3BhbmlzaCAoRXNwYcOxb2wp", "Spanish", "YES", "Carlos Ejemplo" },
            {"", "su", "U3VuZGFuZXNlIChCYXNhIFN1bmRhKQ==", "Sundanese", "", ""},
            {"", "sw", "U3dhaGlsaSAoS2lzd2FoaWxpKQ==", "Swahili", "", ""},
            {"", "sv", "U3dlZGlzaCAoU3ZlbnNrYSk=", "Swedish", "", ""},
            {"", "tl", "VGFnYWxvZyAoVGFnYWxvZyk=", "Tagalog", "", ""},
            {"", "tg", "VGFqaWsgKNCi0L7St9C40LrToyk=", "Tajik", "", ""},
            {"", "ta", "VGFtaWwgKOCupOCuruCuv+CutOCvjSk=", "Tamil", "YES", ""},
            {"", "tt", "VGF0YXIgKNCi0LDRgtCw0YDRh9CwKQ==", "Tatar", "", ""},
            {"", "te", "VGVsdWd1ICjgsKTgsYbgsLLgsYHgsJfgsYEp", "Telugu", "YES", ""},
            {"", "th", "VGhhaSAo4LmE4LiX4LiiKQ==", "Thai", "", ""},
            {"YES", "tr", "VHVya2lzaCAoVMO8cmvDp2Up", "Turkish", "YES", "Ali Ornek" },
            {"", "uk", "VWtyYWluaWFuICjQo9C60YDQsNGX0L3RgdGM0LrQsCk=", "Ukrainian", "", ""},
            {"", "ur", "VXJkdSAoVXJkxasp", "Urdu", "YES", ""},
            {"", "uz", "VXpiZWsgKE/Ku3piZWtjaGEp", "Uzbek", "", ""},
            {"", "vi", "VmlldG5hbWVzZSAoVGnhur9uZyBWaeG7h3Qp", "Vietnamese", "YES", ""},
            {"", "wa", "V2FsbG9vbiAoV2Fsb24p", "Walloon", "", ""},
            {"", "cy", "V2Vsc2ggKEN5bXJhZWcp", "Welsh", "", ""},
            {"", "fy", "V2VzdGVybiBGcmlzaWFuIChGcnlzayk=", "Western Frisian", "", ""},
            {"", "yi", "WWlkZGlzaCAo15nXmda015PXmdepKQ==", "Yiddish", "", ""},
            {"", "yo", "WW9ydWJhIChZb3LDuWLDoSk=", "Yoruba", "", ""},
            {"", "zu", "WnVsdSAoaXNpWnVsdSk=", "Zulu", "", ""}
    };

    /**
     * Zero doubles as the "not yet built" marker for initLanguages, so the two arrays below stay
     * null until a method that calls initLanguages has run.
     */
    private static int languageCount = 0;
    private static String[] languageCodes = null;
    private static String[] languageNames = null;

    /**
     * Compares language only, not country, against every app-offered code, so a system locale of
     * pt_PT counts as supported through the pt-rBR row; a null parse result is skipped, and the
     * index is used only as a found flag.
     */
    public static boolean isAppLanguageSupported() {
        initLanguages();
        Locale locale = BBApplication.getSystemLocale();
        int index = -1; Locale localeApp;
        for (int i = 0; i < languageCodes.length; i++) {
            localeApp = LocaleWrapper.parseLocale(languageCodes[i], false);
            if (localeApp != null && locale.getLanguage().equals(localeApp.getLanguage())) {
                index = i;
                break;
            }
        }
        return index >= 0;
    }

    /**
     * Unlike isAppLanguageSupported, this ignores the app-offered column and checks every row
     * whose translated column is non-empty, so a system language of hi returns true here because
     * its row is marked translated, while isAppLanguageSupported returns false for it.
     */
    public static boolean isCurrentLocaleTranslated() {
        Locale locale = BBApplication.getSystemLocale();
        Locale localeAndroid;
        boolean result = false;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i][4].length() != 0) {
                localeAndroid = LocaleWrapper.parseLocale(LANGUAGES[i][1], false);
                if (localeAndroid != null && locale.getLanguage().equals(localeAndroid.getLanguage())) {
                    result = true; break;
                }
            }
        }
        return result;
    }

    /**
     * Reports whether a translation exists for the system language, or for its language and
     * country, that the app-offered subset does not cover.
     */
    public static boolean isFallbackLanguageUsed() {
        Locale locale = BBApplication.getSystemLocale();
        Locale localeAndroid;
        boolean foundLanguage = false;
        boolean foundCountry = false;
        boolean appLanguageFound = false;
        boolean appCountryFound = false;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i][4].length() != 0) {
                localeAndroid = LocaleWrapper.parseLocale(LANGUAGES[i][1], false);
                if (localeAndroid != null && locale.getLanguage().equals(localeAndroid.getLanguage())) {
                    foundLanguage = true;
                    if (locale.getCountry().equals(localeAndroid.getCountry())) {
                        foundCountry = true;
                    }
                    // Only rows offered in the app can set the app flags, so a row that is
                    // translated but not offered affects just foundLanguage and foundCountry.
                    if (LANGUAGES[i][0].length() > 0) {
                        appLanguageFound = true;
                        if (locale.getCountry().equals(localeAndroid.getCountry())) {
                            // Once an offered row matches both language and country, both parts of
                            // the returned expression are already false, so later rows cannot
                            // change the result.
                            appCountryFound = true; break;
                        }
                    }
                }
            }
        }
        // Example, if parseLocale gives pt-rBR the country BR and pt-rPT the country PT: on a
        // pt_PT system the BR row sets foundLanguage and appLanguageFound, and the PT row, which
        // is not offered, sets foundCountry only, so the second clause returns true.
        return
            (foundLanguage && !appLanguageFound) ||
            (foundCountry && !appCountryFound);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; both callers catch any
     * exception and show the English name from column 3 instead.
     */
    private static String decodeBase64(final String base64) throws IllegalArgumentException, UnsupportedEncodingException {
        byte[] temp = Base64.decode(base64, Base64.DEFAULT);
        return new String(temp, CHARSET_UTF8);
    }

    /**
     * Makes two passes over the table. The first counts offered rows to size the arrays exactly,
     * and the second fills them in table order, so languageCodes[i] and languageNames[i] always
     * come from the same row.
     */
    private static void initLanguages() {
        // Skips the rebuild on later calls; the counting loop adds to languageCount, so running it
        // again without this guard would double the count.
        if (languageCount == 0) {
            for (String[] languageribute : LANGUAGES) {
                if (languageribute[0].length() > 0) {
                    languageCount++;
                }
            }
            languageCodes = new String[languageCount];
            languageNames = new String[languageCount];
            int index = 0;
            for (int i = 0; i < LANGUAGES.length; i++) {
                if (LANGUAGES[i][0].length() > 0) {
                    languageCodes[index] = LANGUAGES[i][1];
                    try {
                        // The native name is shown when it decodes; otherwise the English name
                        // keeps the slot filled so no entry is left null.
                        languageNames[index] = decodeBase64(LANGUAGES[i][2]);
                    }
                    catch (Exception e) {
                        languageNames[index] = LANGUAGES[i][3];
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Reads the "pref_item_language" preference. Any exception while reading it leaves result
     * null, and a null or empty value falls through to the system-derived default.
     */
    public static String getSavedLanguage() {
        String result = null;
        try {
            result = BBApplication.getPreferences().getString("pref_item_language", "");
        }
        catch (Exception e) {
        }
        if (result != null && result.length() > 0)
            return result;
        else
            return getDefaultLanguageCode();
    }

    /**
     * Hands out the shared static array itself, so any change a caller makes to its elements is
     * seen by every later caller.
     */
    public static String[] getLanguageCodes() {
        initLanguages();
        return languageCodes;
    }

    /**
     * Walks the offered codes in table order and remembers each language match, stopping early
     * only when the country matches as well. For a zh_TW system, zh-rCN matches on language first
     * and zh-rTW then matches on country and ends the loop. With no country match the last
     * language match wins, and with no language match at all the result is "en".
     */
    public static String getDefaultLanguageCode() {
        initLanguages();
        Locale localeApp = BBApplication.getSystemLocale();
        Locale localeAndroid;
        int indexLanguageMatch = -1;
        for (int i = 0; i < languageCodes.length; i++) {
            localeAndroid = LocaleWrapper.parseLocale(languageCodes[i], false);
            if (localeAndroid != null && localeApp.getLanguage().equals(localeAndroid.getLanguage())) {
                indexLanguageMatch = i;
                if (localeApp.getCountry().equals(localeAndroid.getCountry())) {
                    break;
                }
            }
        }
        return indexLanguageMatch < 0 ? "en" : languageCodes[indexLanguageMatch];
    }

    /**
     * Parallel to getLanguageCodes: the name at each index belongs to the code at the same index,
     * and it is likewise the shared array.
     */
    public static String[] getLanguageNames() {
        initLanguages();
        return languageNames;
    }

    /**
     * Builds HTML made of an intro message, then one numbered entry for each row whose translator
     * column is non-empty, then a closing message. Each entry shows the language's native name and
     * the translator label, with the contributor's name wrapped in a font tag coloured with the
     * theme's green attribute.
     */
    public static CharSequence buildTranslatorCredits() {
        int colorLime = AppUtils.resolveThemeAttrData(null, R.attr.BBGreenColor);
        String hexLime = AppUtils.colorToHex(true,  colorLime);
        String message1 = BBApplication.getContext().getString(R.string.translators_message1);
        String message2 = BBApplication.getContext().getString(R.string.translators_message2);
        String translator = BBApplication.getContext().getString(R.string.translator);
        StringBuilder sb = new StringBuilder(256);
        int counter = 1;
        // The two line breaks leave a blank line between the intro and the first entry.
        sb.append(message1).append("<br>").append("<br>");

        for (int i = 0; i < LANGUAGES.length; i++) {
            String contributor = LANGUAGES[i][5];
            if (contributor.length() > 0) {
                String language;
                try {
                    language = decodeBase64(LANGUAGES[i][2]);
                }
                catch (Exception e) {
                    language = LANGUAGES[i][3];
                }
                // counter goes up only for credited rows, so the entries are numbered 1, 2, 3…
                // with no gaps left by rows without a translator.
                sb.append(counter++).append(". ").append(language).append("<br>");
                sb.append(translator).append(": <font color=").append(hexLime).append(">").append(contributor).append("</font>").append("<br>").append("<br>");
            }
        }
        sb.append(message2).append("<br>");
        // The flag form of Html.fromHtml exists from API 24 (N), and
        // FROM_HTML_OPTION_USE_CSS_COLORS applies there; older versions use the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Html.fromHtml(sb.toString(), Html.FROM_HTML_OPTION_USE_CSS_COLORS)
            : Html.fromHtml(sb.toString());
    }
}
