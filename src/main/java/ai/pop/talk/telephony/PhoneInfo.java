/*
 * Reads the device's own line number and its country code from TelephonyManager. The create
 * factory checks the phone-state permission once and stores the answer, and the number is read
 * only when that check passed. Numbers come back reduced to digits with an optional leading plus,
 * and missing data gives an empty string.
 */
package ai.pop.talk.telephony;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import android.content.pm.PackageManager;

import java.util.Locale;

public class PhoneInfo {
    private final TelephonyManager telephonyManager;
    private final boolean hasPhoneStatePermission;

    public static PhoneInfo create(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Checked once here, so a permission granted after creation does not affect this instance.
        boolean hasPhoneStatePermission = context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        return new PhoneInfo(telephonyManager, hasPhoneStatePermission);
    }

    /**
     * Lets subclasses and same-package code supply their own manager and permission flag.
     */
    protected PhoneInfo(TelephonyManager telephonyManager, boolean hasPhoneStatePermission) {
        this.telephonyManager = telephonyManager;
        this.hasPhoneStatePermission = hasPhoneStatePermission;
    }

    protected String getPhoneNumber() {
        if (telephonyManager != null && hasPhoneStatePermission) {
            return this.normalizePhoneNumber(telephonyManager.getLine1Number());
        }
        return "";
    }

    /**
     * Keeps only the digits and a leading '+'. If the number contains letters,
     * they are converted to keypad digits first.
     */
    private String normalizePhoneNumber(String phoneNumber) {

        // A null or empty number also gives "".
        if (TextUtils.isEmpty(phoneNumber))
            return "";

        StringBuilder strBuilder = new StringBuilder();
        int len = phoneNumber.length();

        for (int i = 0; i < len; i++) {

            char c = phoneNumber.charAt(i);

            // Character.digit accepts any Unicode decimal digit, so digits from other scripts are
            // appended as ASCII values.
            int digitValue = Character.digit(c, 10);
            if (digitValue != -1) {
                strBuilder.append(digitValue);
            }
            else if (i == 0 && c == '+') {
                // A plus is kept only as the first character; spaces, brackets, dashes and later
                // pluses are dropped.
                strBuilder.append(c);
            }
            else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                // The whole original string is converted and normalized again, e.g. "+1 (800)
                // FLOWERS" becomes "+1 (800) 3569377" and then "+18003569377".
                return normalizePhoneNumber(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
            }
        }

        return strBuilder.toString();
    }

    protected String getCountryCode() {

        if (telephonyManager != null) {
            String simCountryCode = telephonyManager.getSimCountryIso();
            if (isValidCountryCode(simCountryCode)) {
                // Locale.US keeps upper-casing the same on every device, e.g. "us" gives "US".
                return simCountryCode.toUpperCase(Locale.US);
            }
            else {
                // On CDMA phones the network country is skipped, so only a valid SIM country is
                // used.
                if (!isCdma()) {
                    String networkCountryCode = telephonyManager.getNetworkCountryIso();
                    if (isValidCountryCode(networkCountryCode)) {
                        return networkCountryCode.toUpperCase(Locale.US);
                    }
                }
            }
        }
        return "";
    }

    private boolean isValidCountryCode(String countryCode) {
        // Checks only that the code has two characters.
        return countryCode != null && countryCode.length() == 2;
    }

    private boolean isCdma() {
        int phoneType = telephonyManager.getPhoneType();
        return phoneType == TelephonyManager.PHONE_TYPE_CDMA;
    }
}
