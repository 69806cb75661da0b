// Stand-in for the phone number model of the Digits SDK (com.digits.sdk.android.models.PhoneNumber,
// Twitter/Fabric phone sign-in; the SDK is discontinued and no registry serves it). A plain value
// object: the national number, the ISO country and the calling code of one phone number. The app
// builds it in telephony.PhoneNumberHelper and stores it with Gson in the selectedPhoneNumber
// preference.
package com.digits.sdk.android.models;

public class PhoneNumber {
    private String phoneNumber;
    private String countryIso;
    private String countryCode;

    /**
     * @param phoneNumber national number without the calling code, e.g. "4155550100"
     * @param countryIso  ISO 3166 country, e.g. "US"
     * @param countryCode calling code without '+', e.g. "1"
     */
    public PhoneNumber(String phoneNumber, String countryIso, String countryCode) {
        this.phoneNumber = phoneNumber;
        this.countryIso = countryIso;
        this.countryCode = countryCode;
    }

    /** The calling code without '+', e.g. "1". */
    public String getCountryCode() {
        return countryCode;
    }

    /** The national number, e.g. "4155550100". */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The ISO country, e.g. "US". */
    public String getCountryIso() {
        return countryIso;
    }

    @Override
    public String toString() {
        return "+" + countryCode + " " + phoneNumber + " (" + countryIso + ")";
    }
}
