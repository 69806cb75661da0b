/*
 * Fixed catalogue of speech languages, each constant pairing a label in its own script, a locale
 * tag used as its lookup key, and an English label. The first constant is a no-transcription
 * choice whose code is the sentinel "nothing" and whose label is read from an app string resource
 * while the enum class initializes, so AppGlobals.application must already be non-null the first
 * time any constant is touched. Callers read the label and code through the getters and turn a
 * stored code back into a constant with fromLocaleCode. values() returns constants in declaration
 * order, so moving a line changes ordinals and the order of any list built from them.
 */
package ai.pop.talk.language;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.R;

import android.text.TextUtils;

public enum SpeechLanguage {

    // -- NONE --
    NO_TRANSCRIPT(AppGlobals.application.getString(R.string.do_not_transcribe), "nothing", "No Transcription"),
    // -- A --
    AFRIKAANS_SOUTH_AFRICA("Afrikaans (Suid-Afrika)", "af-ZA", "Afrikaans (South Africa)"),
    /**
     * Native labels hold characters outside ASCII, so the source must be compiled as UTF-8 for
     * these strings to reach the screen intact.
     */
    AMHARIC_ETHIOPIA("አማርኛ (ኢትዮጵያ)", "am-ET", "Amharic (Ethiopia)"),
    ARMENIAN_ARMENIA("Հայ (Հայաստան)", "hy-AM", "Armenian (Armenia)"),
    AZERBAIJANI_AZERBAIJAN("Azərbaycan (Azərbaycan)", "az-AZ", "Azerbaijani (Azerbaijan)"),

    // -- B --
    INDONESIAN_INDONESIA("Bahasa Indonesia (Indonesia)", "id-ID", "Indonesian (Indonesia)"),
    /**
     * Latin-script entries in these lettered groups mostly sit where their native label sorts,
     * which is why Malay appears under B as "Bahasa Melayu" rather than under M.
     */
    MALAY_MALAYSIA("Bahasa Melayu (Malaysia)", "ms-MY", "Malay (Malaysia)"),
    BENGALI_BANGLADESH("বাংলা (বাংলাদেশ)", "bn-BD", "Bengali (Bangladesh)"),
    BENGALI_INDIA("বাংলা (ভারত)", "bn-IN", "Bengali (India)"),

    // -- C --
    CATALAN_SPAIN("Català (Espanya)", "ca-ES", "Catalan (Spain)"),
    CZECH_CZECH_REPUBLIC("Čeština (Česká republika)", "cs-CZ", "Czech (Czech Republic)"),

    // -- D --
    DANISH_DENMARK("Dansk (Danmark)", "da-DK", "Danish (Denmark)"),
    GERMAN_GERMANY("Deutsch (Deutschland)", "de-DE", "German (Germany)"),

    // -- E --
    ENGLISH_AUSTRALIA("English (Australia)", "en-AU", "English (Australia)"),
    ENGLISH_CANADA("English (Canada)", "en-CA", "English (Canada)"),
    ENGLISH_GHANA("English (Ghana)", "en-GH", "English (Ghana)"),
    /**
     * The two labels need not match: the native label here says "Great Britain" while the English
     * label says "United Kingdom", so neither can be derived from the other.
     */
    ENGLISH_UNITED_KINGDOM("English (Great Britain)", "en-GB", "English (United Kingdom)"),
    ENGLISH_INDIA("English (India)", "en-IN", "English (India)"),
    ENGLISH_IRELAND("English (Ireland)", "en-IE", "English (Ireland)"),
    ENGLISH_KENYA("English (Kenya)", "en-KE", "English (Kenya)"),
    ENGLISH_NEW_ZEALAND("English (New Zealand)", "en-NZ", "English (New Zealand)"),
    ENGLISH_NIGERIA("English (Nigeria)", "en-NG", "English (Nigeria)"),
    ENGLISH_PHILIPPINES("English (Philippines)", "en-PH", "English (Philippines)"),
    ENGLISH_SOUTH_AFRICA("English (South Africa)", "en-ZA", "English (South Africa)"),
    ENGLISH_TANZANIA("English (Tanzania)", "en-TZ", "English (Tanzania)"),
    ENGLISH_UNITED_STATES("English (United States)", "en-US", "English (United States)"),
    SPANISH_ARGENTINA("Español (Argentina)", "es-AR", "Spanish (Argentina)"),
    SPANISH_BOLIVIA("Español (Bolivia)", "es-BO", "Spanish (Bolivia)"),
    SPANISH_CHILE("Español (Chile)", "es-CL", "Spanish (Chile)"),
    SPANISH_COLOMBIA("Español (Colombia)", "es-CO", "Spanish (Colombia)"),
    SPANISH_COSTA_RICA("Español (Costa Rica)", "es-CR", "Spanish (Costa Rica)"),
    SPANISH_ECUADOR("Español (Ecuador)", "es-EC", "Spanish (Ecuador)"),
    SPANISH_EL_SALVADOR("Español (El Salvador)", "es-SV", "Spanish (El Salvador)"),
    SPANISH_SPAIN("Español (España)", "es-ES", "Spanish (Spain)"),
    SPANISH_UNITED_STATES("Español (Estados Unidos)", "es-US", "Spanish (United States)"),
    SPANISH_GUATEMALA("Español (Guatemala)", "es-GT", "Spanish (Guatemala)"),
    SPANISH_HONDURAS("Español (Honduras)", "es-HN", "Spanish (Honduras)"),
    SPANISH_MEXICO("Español (México)", "es-MX", "Spanish (Mexico)"),
    SPANISH_NICARAGUA("Español (Nicaragua)", "es-NI", "Spanish (Nicaragua)"),
    SPANISH_PANAMA("Español (Panamá)", "es-PA", "Spanish (Panama)"),
    SPANISH_PARAGUAY("Español (Paraguay)", "es-PY", "Spanish (Paraguay)"),
    SPANISH_PERU("Español (Perú)", "es-PE", "Spanish (Peru)"),
    SPANISH_PUERTO_RICO("Español (Puerto Rico)", "es-PR", "Spanish (Puerto Rico)"),
    SPANISH_DOMINICAN_REPUBLIC("Español (República Dominicana)", "es-DO", "Spanish (Dominican Republic)"),
    SPANISH_URUGUAY("Español (Uruguay)", "es-UY", "Spanish (Uruguay)"),
    SPANISH_VENEZUELA("Español (Venezuela)", "es-VE", "Spanish (Venezuela)"),

    // -- E - Cont. --
    BASQUE_SPAIN("Euskara (Espainia)", "eu-ES", "Basque (Spain)"),

    // -- F --
    FILIPINO_PHILIPPINES("Filipino (Pilipinas)", "fil-PH", "Filipino (Philippines)"),
    FRENCH_CANADA("Français (Canada)", "fr-CA", "French (Canada)"),
    FRENCH_FRANCE("Français (France)", "fr-FR", "French (France)"),

    //-- G --
    GALICIAN_SPAIN("Galego (España)", "gl-ES", "Galician (Spain)"),
    GEORGIAN_GEORGIA("ქართული (საქართველო)", "ka-GE", "Georgian (Georgia)"),
    GUJARATI_INDIA("ગુજરાતી (ભારત)", "gu-IN", "Gujarati (India)"),

    // -- H
    CROATIAN_CROATIA("Hrvatski (Hrvatska)", "hr-HR", "Croatian (Croatia)"),

    // -- I
    ZULU_SOUTH_AFRICA("IsiZulu (Ningizimu Afrika)", "zu-ZA", "Zulu (South Africa)"),
    ICELANDIC_ICELAND("Íslenska (Ísland)", "is-IS", "Icelandic (Iceland)"),
    ITALIAN_ITALY("Italiano (Italia)", "it-IT", "Italian (Italy)"),

    // --J--
    JAVANESE_INDONESIA("Jawa (Indonesia)", "jv-ID", "Javanese (Indonesia)"),

    // --K--
    KANNADA_INDIA("ಕನ್ನಡ (ಭಾರತ)", "kn-IN", "Kannada (India)"),
    KHMER_CAMBODIA("ភាសាខ្មែរ (កម្ពុជា)", "km-KH", "Khmer (Cambodia)"),

    // --L--
    LAO_LAOS("ລາວ (ລາວ)", "lo-LA", "Lao (Laos)"),
    LATVIAN_LATVIA("Latviešu (latviešu)", "lv-LV", "Latvian (Latvia)"),
    LITHUANIAN_LITHUANIA("Lietuvių (Lietuva)", "lt-LT", "Lithuanian (Lithuania)"),

    // --H--
    HUNGARIAN_HUNGARY("Magyar (Magyarország)", "hu-HU", "Hungarian (Hungary)"),

    // --M--
    MALAYALAM_INDIA("മലയാളം (ഇന്ത്യ)", "ml-IN", "Malayalam (India)"),
    MARATHI_INDIA("मराठी (भारत)", "mr-IN", "Marathi (India)"),

    // --N--
    DUTCH_NETHERLANDS("Nederlands (Nederland)", "nl-NL", "Dutch (Netherlands)"),
    NEPALI_NEPAL("नेपाली (नेपाल)", "ne-NP", "Nepali (Nepal)"),
    /**
     * Java identifiers may contain Unicode letters, so the Å in this constant name is legal, but
     * code that looks the constant up by name must spell it exactly this way.
     */
    NORWEGIAN_BOKMÅL_NORWAY("Norsk bokmål (Norge)", "nb-NO", "Norwegian Bokmål (Norway)"),

    // --P--
    POLISH_POLAND("Polski (Polska)", "pl-PL", "Polish (Poland)"),
    PORTUGUESE_BRAZIL("Português (Brasil)", "pt-BR", "Portuguese (Brazil)"),
    PORTUGUESE_PORTUGAL("Português (Portugal)", "pt-PT", "Portuguese (Portugal)"),

    // --R--
    ROMANIAN_ROMANIA("Română (România)", "ro-RO", "Romanian (Romania)"),

    // --S--
    SINHALA_SRI_LANKA("\u0dc3\u0dd2\u0d82\u0dc4\u0dbd (\u0dc1\u0dca\u0dbb\u0dd3 \u0dbd\u0d82\u0d9a\u0dcf\u0dc0)", "si-LK", "Sinhala (Sri Lanka)"),
    SLOVAK_SLOVAKIA("Slovenčina (Slovensko)", "sk-SK", "Slovak (Slovakia)"),
    SLOVENIAN_SLOVENIA("Slovenščina (Slovenija)", "sl-SI", "Slovenian (Slovenia)"),
    SUNDANESE_INDONESIA("Urang (Indonesia)", "su-ID", "Sundanese (Indonesia)"),
    SWAHILI_TANZANIA("Swahili (Tanzania)", "sw-TZ", "Swahili (Tanzania)"),
    SWAHILI_KENYA("Swahili (Kenya)", "sw-KE", "Swahili (Kenya)"),
    FINNISH_FINLAND("Suomi (Suomi)", "fi-FI", "Finnish (Finland)"),
    SWEDISH_SWEDEN("Svenska (Sverige)", "sv-SE", "Swedish (Sweden)"),

    // --T--
    TAMIL_INDIA("தமிழ் (இந்தியா)", "ta-IN", "Tamil (India)"),
    TAMIL_SINGAPORE("தமிழ் (சிங்கப்பூர்)", "ta-SG", "Tamil (Singapore)"),
    TAMIL_SRI_LANKA("தமிழ் (இலங்கை)", "ta-LK", "Tamil (Sri Lanka)"),
    TAMIL_MALAYSIA("தமிழ் (மலேசியா)", "ta-MY", "Tamil (Malaysia)"),
    TELUGU_INDIA("తెలుగు (భారతదేశం)", "te-IN", "Telugu (India)"),
    VIETNAMESE_VIETNAM("Tiếng Việt (Việt Nam)", "vi-VN", "Vietnamese (Vietnam)"),
    TURKISH_TURKEY("Türkçe (Türkiye)", "tr-TR", "Turkish (Turkey)"),

    // --U--
    URDU_PAKISTAN("اردو (پاکستان)", "ur-PK", "Urdu (Pakistan)"),
    URDU_INDIA("اردو (بھارت)", "ur-IN", "Urdu (India)"),

    // --G--
    GREEK_GREECE("Ελληνικά (Ελλάδα)", "el-GR", "Greek (Greece)"),

    // --B--
    BULGARIAN_BULGARIA("Български (България)", "bg-BG", "Bulgarian (Bulgaria)"),

    // --R--
    RUSSIAN_RUSSIA("Русский (Россия)", "ru-RU", "Russian (Russia)"),
    SERBIAN_SERBIA("Српски (Србија)", "sr-RS", "Serbian (Serbia)"),
    UKRAINIAN_UKRAINE("Українська (Україна)", "uk-UA", "Ukrainian (Ukraine)"),

    // --H--
    HEBREW_ISRAEL("עברית (ישראל)", "he-IL", "Hebrew (Israel)"),

    // --A--
    ARABIC_ISRAEL("العربية (إسرائيل)", "ar-IL", "Arabic (Israel)"),
    ARABIC_JORDAN("العربية (الأردن)", "ar-JO", "Arabic (Jordan)"),
    ARABIC_UNITED_ARAB_EMIRATES("العربية (الإمارات)", "ar-AE", "Arabic (United Arab Emirates)"),
    ARABIC_BAHRAIN("العربية (البحرين)", "ar-BH", "Arabic (Bahrain)"),
    ARABIC_ALGERIA("العربية (الجزائر)", "ar-DZ", "Arabic (Algeria)"),
    ARABIC_SAUDI_ARABIA("العربية (السعودية)", "ar-SA", "Arabic (Saudi Arabia)"),
    ARABIC_IRAQ("العربية (العراق)", "ar-IQ", "Arabic (Iraq)"),
    ARABIC_KUWAIT("العربية (الكويت)", "ar-KW", "Arabic (Kuwait)"),
    ARABIC_MOROCCO("العربية (المغرب)", "ar-MA", "Arabic (Morocco)"),
    ARABIC_TUNISIA("العربية (تونس)", "ar-TN", "Arabic (Tunisia)"),
    ARABIC_OMAN("العربية (عُمان)", "ar-OM", "Arabic (Oman)"),
    ARABIC_STATE_OF_PALESTINE("العربية (فلسطين)", "ar-PS", "Arabic (State of Palestine)"),
    ARABIC_QATAR("العربية (قطر)", "ar-QA", "Arabic (Qatar)"),
    ARABIC_LEBANON("العربية (لبنان)", "ar-LB", "Arabic (Lebanon)"),
    ARABIC_EGYPT("العربية (مصر)", "ar-EG", "Arabic (Egypt)"),

    // --P--
    PERSIAN_IRAN("فارسی (ایران)", "fa-IR", "Persian (Iran)"),

    // --H--
    HINDI_INDIA("हिन्दी (भारत)", "hi-IN", "Hindi (India)"),

    // --T--
    THAI_THAILAND("ไทย (ประเทศไทย)", "th-TH", "Thai (Thailand)"),

    // --K--
    KOREAN_SOUTH_KOREA("한국어 (대한민국)", "ko-KR", "Korean (South Korea)"),

    // --Z--
    CHINESE_MANDARIN_TRADITIONAL_TAIWAN("國語 (台灣)", "cmn-Hant-TW", "Chinese, Mandarin (Traditional, Taiwan)"),
    /**
     * Codes are not all two-part language-region tags: this one and the Mandarin entries carry a
     * three-letter language plus a Hant or Hans script subtag, giving three hyphen-separated
     * parts.
     */
    CHINESE_CANTONESE_TRADITIONAL_HONG_KONG("廣東話 (香港)", "yue-Hant-HK", "Chinese, Cantonese (Traditional, Hong Kong)"),

    // --J--
    JAPANESE_JAPAN("日本語（日本）", "ja-JP", "Japanese (Japan)"),

    // --Z--
    CHINESE_MANDARIN_SIMPLIFIED_HONG_KONG("普通話 (香港)", "cmn-Hans-HK", "Chinese, Mandarin (Simplified, Hong Kong)"),
    /**
     * The semicolon ends the constant list; everything after it is shared by every constant.
     */
    CHINESE_MANDARIN_SIMPLIFIED_CHINA("普通话 (中国大陆)", "cmn-Hans-CN", "Chinese, Mandarin (Simplified, China)");

    /**
     * Label shown to the user in the language itself; for NO_TRANSCRIPT it is whatever the string
     * resource resolved to at class initialization.
     */
    private final String localizedName;
    /**
     * Tag matched exactly by fromLocaleCode, so changing a code here breaks lookups of values
     * saved under the old code.
     */
    private final String localeCode;
    /**
     * English form of the label, e.g. "German (Germany)" beside the native "Deutsch
     * (Deutschland)".
     */
    private final String englishName;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization, in declaration order, so the NO_TRANSCRIPT resource lookup happens before
     * any other constant exists.
     */
    SpeechLanguage(String localizedName, String localeCode, String englishName) {
        this.localizedName = localizedName;
        this.localeCode = localeCode;
        this.englishName = englishName;
    }

    /**
     * The value is fixed once per process: a later change of app locale does not refresh the
     * NO_TRANSCRIPT label, because the final field was filled when the class was first loaded.
     */
    public String getLocalizedName() {
        return localizedName;
    }

    /**
     * Returns the stored tag unchanged, e.g. "en-US" for ENGLISH_UNITED_STATES or "nothing" for
     * NO_TRANSCRIPT.
     */
    public String getLocaleCode() {
        return localeCode;
    }

    /**
     * Maps a stored tag back to its constant by a linear scan, returning null both for blank input
     * and for a tag that no constant carries.
     */
    public static SpeechLanguage fromLocaleCode(String localeCode) {
        // TextUtils.isEmpty is true for both null and "", so neither input reaches the loop or the
        // equals call.
        if (TextUtils.isEmpty(localeCode)) {
            return null;
        }
        // values() hands back a fresh copy of the constant array on each call, and the scan walks
        // it in declaration order.
        for (SpeechLanguage language : SpeechLanguage.values()) {
            // String.equals is exact and case-sensitive: "en-US" yields ENGLISH_UNITED_STATES,
            // while "en-us" or "en_US" match nothing and fall through to null.
            if (language.getLocaleCode().equals(localeCode)) {
                return language;
            }
        }
        // Reached when no code matches; callers must handle null here, whereas the sentinel
        // "nothing" resolves to NO_TRANSCRIPT rather than null.
        return null;
    }
}
