package ai.pop.talk.telephony;

import android.text.TextUtils;

import com.digits.sdk.android.models.PhoneNumber;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import logging.core.Logger2;

/**
 * Splits phone numbers into calling code, national number and country (the Digits phone number
 * model) with libphonenumber. A number that cannot be parsed gives an empty national number, so
 * callers can test c() for emptiness.
 */
public final class PhoneNumberHelper {
    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    private PhoneNumberHelper() {
    }

    /**
     * An empty number means the device's own number (empty when unreadable). The country is the
     * SIM's, or the network's.
     */
    public static PhoneNumber parse(String phoneNumber, PhoneInfo phoneInfo) {
        String number = TextUtils.isEmpty(phoneNumber) ? phoneInfo.getPhoneNumber() : phoneNumber;
        return parse(number, phoneInfo.getCountryCode());
    }

    /**
     * A number with a leading '+' keeps its own calling code; any other is read as a number of
     * the given country (ISO 3166, any case).
     */
    public static PhoneNumber parse(String phoneNumber, String countryIso) {
        String iso = TextUtils.isEmpty(countryIso) ? "" : countryIso.toUpperCase(Locale.US);
        String callingCode = callingCodeFor(iso);
        if (TextUtils.isEmpty(phoneNumber)) {
            return new PhoneNumber("", iso, callingCode);
        }
        try {
            Phonenumber.PhoneNumber parsed = phoneNumberUtil.parse(phoneNumber, iso.isEmpty() ? null : iso);
            String region = phoneNumberUtil.getRegionCodeForNumber(parsed);
            if (TextUtils.isEmpty(region) || PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region)) {
                region = iso;
            }
            return new PhoneNumber(phoneNumberUtil.getNationalSignificantNumber(parsed), region,
                    String.valueOf(parsed.getCountryCode()));
        } catch (NumberParseException e) {
            Logger2.debug("Cannot parse phone number for %s: %s", iso, e.getMessage());
            return new PhoneNumber("", iso, callingCode);
        }
    }

    /**
     * Same as parse(String, String).
     */
    public static PhoneNumber parseNumber(String phoneNumber, String countryIso) {
        return parse(phoneNumber, countryIso);
    }

    /**
     * The number in international display form, e.g. "14155550100" with region "US" gives
     * "+1 415-555-0100". A number that cannot be parsed is returned unchanged.
     */
    public static String formatForRegion(String phoneNumber, String region) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        try {
            Phonenumber.PhoneNumber parsed = phoneNumberUtil.parse(phoneNumber,
                    region == null ? null : region.toUpperCase(Locale.US));
            return phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            Logger2.debug("Cannot format phone number for %s: %s", region, e.getMessage());
            return phoneNumber;
        }
    }

    /**
     * "" for an unknown country.
     */
    private static String callingCodeFor(String iso) {
        int code = iso.isEmpty() ? 0 : phoneNumberUtil.getCountryCodeForRegion(iso);
        return code == 0 ? "" : String.valueOf(code);
    }
}
