/*
 * Wraps a phone number string with a validity flag. When the full constructor is used, it also
 * holds the libphonenumber number type, country code source and region. The short constructor
 * leaves the type UNKNOWN and the source and region null.
 */
package ai.pop.talk.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PopchatPhoneNumber {

    private String phoneNumber;
    private PhoneNumberUtil.PhoneNumberType type = PhoneNumberUtil.PhoneNumberType.UNKNOWN;
    private Phonenumber.PhoneNumber.CountryCodeSource ccSource;
    private final boolean valid;
    private String regionCode;

    public PopchatPhoneNumber(String phoneNumber, Phonenumber.PhoneNumber.CountryCodeSource ccSource, boolean valid, String regionCode, PhoneNumberUtil.PhoneNumberType type) {
        this.phoneNumber = phoneNumber;
        this.ccSource = ccSource;
        this.valid = valid;
        this.regionCode = regionCode;
        this.type = type;
    }

    public PopchatPhoneNumber(String phoneNumber, boolean valid) {
        this.phoneNumber = phoneNumber;
        this.valid = valid;
    }

    public String asUserId() {
        return phoneNumber;
    }

    public Phonenumber.PhoneNumber.CountryCodeSource getCountryCodeSource() {
        return ccSource;
    }

    public boolean isValid() {
        return valid;
    }

    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Only valid numbers whose type is MOBILE or FIXED_LINE_OR_MOBILE qualify, so an UNKNOWN type
     * never does.
     */
    public boolean canSendPopMessages() {
        return valid && (type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE);
    }

    public PhoneNumberUtil.PhoneNumberType getType() {
        return type;
    }

    /**
     * Adds a plus sign only when the type is known: "15550100" typed MOBILE gives "+15550100",
     * while an UNKNOWN type returns the string unchanged.
     */
    public String asPhoneNumber() {
        return getType() == PhoneNumberUtil.PhoneNumberType.UNKNOWN ? asUserId() : "+" + phoneNumber;
    }
}
