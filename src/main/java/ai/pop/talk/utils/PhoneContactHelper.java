/*
 * Normalises phone numbers with libphonenumber and resolves them to address-book contacts and
 * conversations. Two static caches sit in front of the slow work: phoneNumberCache maps raw input
 * to the parse result used by toUserId, and contactCache maps a number to the Contact built by
 * queryContact. Parsing defaults to the user's stored country code in upper case. Contact lookups
 * use the device's PhoneLookup provider, and when that finds nothing or lacks permission they
 * build a placeholder whose name is the number itself. The conversation, display-name and image
 * helpers all go through getContactByNumber.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.PopchatPhoneNumber;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Locale;

public class PhoneContactHelper {
    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * Keyed by the raw input string. Invalid results are cached too, so a bad number is parsed
     * only once until clearCaches.
     */
    private static final HashMap<String, PopchatPhoneNumber> phoneNumberCache = new HashMap<>();
    /**
     * Filled only by queryContact, always with a non-null Contact, keyed by the exact number
     * string that was queried.
     */
    private static final HashMap<String, Contact> contactCache = new HashMap<>();

    public static String toUserId(String numberWithPlus) {
        // Empty input and the literal "TeamPop" (in any case) pass through unparsed and are not
        // cached.
        if (TextUtils.isEmpty(numberWithPlus) || numberWithPlus.equalsIgnoreCase("TeamPop")) {
            return numberWithPlus;
        }
        if (phoneNumberCache.containsKey(numberWithPlus)) {
            PopchatPhoneNumber pcNumber = phoneNumberCache.get(numberWithPlus);
            // Invalid numbers map to an empty string, which callers such as getContactForNumber
            // treat as no user id.
            return pcNumber.isValid() ? pcNumber.asUserId() : "";
        }
        PopchatPhoneNumber output = parseNumberForRegion(numberWithPlus,UserUtils.getCountryCode().toUpperCase(Locale.US));
        phoneNumberCache.put(numberWithPlus, output);
        return output.isValid() ? output.asUserId() : "";
	}

	public static PopchatPhoneNumber parsePhoneNumber(String numberWithPlus) {
		return parseNumberForRegion(numberWithPlus,UserUtils.getCountryCode().toUpperCase(Locale.US));
	}

	public static PopchatPhoneNumber parseNumberForRegion(String numberWithPlus, String region) {
        ShortNumberInfo shortNumberInfo = ShortNumberInfo.getInstance();
        try {
            // The region argument matters only when the input has no leading plus or international
            // prefix. The number's own region is then derived from its country calling code and
            // digits.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(numberWithPlus, region);
            String numberRegion = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
            // A valid short number keeps only its national digits and detected region, with type
            // UNKNOWN.
            if(shortNumberInfo.isValidShortNumber(phoneNumber)) {
                return new PopchatPhoneNumber(Long.toString(phoneNumber.getNationalNumber()), phoneNumber.getCountryCodeSource(), true,
                        numberRegion,
                        PhoneNumberUtil.PhoneNumberType.UNKNOWN);
            } else {
                int numberCc = phoneNumberUtil.getCountryCodeForRegion(numberRegion);
                long nationalNumber = phoneNumber.getNationalNumber();
                // The detected region's country calling code followed by the national number,
                // without a plus. For example, a US number with national number 2025550123 becomes
                // "12025550123".
                String completeNumberIntl = Integer.toString(numberCc) + Long.toString(nationalNumber);
                PhoneNumberUtil.ValidationResult validationResult =  phoneNumberUtil.isPossibleNumberWithReason(phoneNumber);
                PhoneNumberUtil.PhoneNumberType numberType = phoneNumberUtil.getNumberType(phoneNumber);
                // A possible-number result of TOO_SHORT also counts as valid, alongside numbers
                // valid for their region.
                boolean isValid = phoneNumberUtil.isValidNumberForRegion(phoneNumber, numberRegion) || validationResult==PhoneNumberUtil.ValidationResult.TOO_SHORT;
                return new PopchatPhoneNumber(completeNumberIntl,phoneNumber.getCountryCodeSource(),isValid,numberRegion, numberType);
            }
        } catch (NumberParseException e) {
            // Unparseable input comes back as the raw string, marked invalid.
            return new PopchatPhoneNumber(numberWithPlus, false);
        } catch (Exception e) {
            Timber.d(e,"Number validation for %s failed", numberWithPlus);
            return new PopchatPhoneNumber(numberWithPlus, false);
        }
    }

    public static PopchatPhoneNumber parseNumberWithDefaultRegion(String contactNumber) {
        return parseNumberWithFallback(contactNumber, UserUtils.getCountryCode().toUpperCase(Locale.US));
    }

    /**
     * Like parseNumberForRegion, but short numbers are checked against fallbackRegion only. Other
     * input is reparsed with a plus prepended, so its leading digits are read as the country
     * calling code; for example, "12025550123" is read as +1 202 555 0123.
     */
    public static PopchatPhoneNumber parseNumberWithFallback(String contactNumber, String fallbackRegion) {
        ShortNumberInfo shortNumberInfo = ShortNumberInfo.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parseAndKeepRawInput(contactNumber, fallbackRegion);
            if(shortNumberInfo.isValidShortNumberForRegion(phoneNumber, fallbackRegion)) {
                return new PopchatPhoneNumber(Long.toString(phoneNumber.getNationalNumber()), phoneNumber.getCountryCodeSource(), true,
                        fallbackRegion,
                        PhoneNumberUtil.PhoneNumberType.UNKNOWN);
            } else {
                Phonenumber.PhoneNumber phoneNumberWithPlus = phoneNumberUtil.parseAndKeepRawInput("+" + contactNumber, fallbackRegion);
                String numberRegion = phoneNumberUtil.getRegionCodeForNumber(phoneNumberWithPlus);
                PhoneNumberUtil.ValidationResult validationResult =  phoneNumberUtil.isPossibleNumberWithReason(phoneNumberWithPlus);
                int numberCc = phoneNumberUtil.getCountryCodeForRegion(numberRegion);
                long nationalNumber = phoneNumberWithPlus.getNationalNumber();
                String completeNumberIntl = Integer.toString(numberCc) + Long.toString(nationalNumber);
                PhoneNumberUtil.PhoneNumberType numberType = phoneNumberUtil.getNumberType(phoneNumberWithPlus);
                boolean isValid = phoneNumberUtil.isValidNumberForRegion(phoneNumberWithPlus, numberRegion) || validationResult==PhoneNumberUtil.ValidationResult.TOO_SHORT;
                return new PopchatPhoneNumber(completeNumberIntl,phoneNumberWithPlus.getCountryCodeSource(),isValid,numberRegion, numberType);
            }
        } catch (NumberParseException e) {
            return new PopchatPhoneNumber(contactNumber, false);
        } catch (Exception e) {
            Timber.d(e,"Number validation for %s failed", contactNumber);
            return new PopchatPhoneNumber(contactNumber, false);
        }
    }

	/**
	 * Drops the cached entry so getContactByNumber queries the provider again and caches the fresh
	 * result.
	 */
	public static Contact refreshContact(android.support.v4.app.FragmentActivity contextes2, String phoneNumber) {
		if (contactCache.containsKey(phoneNumber)) {
			contactCache.remove(phoneNumber);
		}
		return getContactByNumber(contextes2, phoneNumber);
	}

	/**
	 * The cache is checked under the raw number, but queryContact stores under the user id form,
	 * so hits occur only when the caller already passes that form. Numbers that toUserId rejects
	 * give null.
	 */
	public static Contact getContactForNumber(Context context, String contactNumber) {
		if (contactCache.containsKey(contactNumber)) {
			return contactCache.get(contactNumber);
		}
		String validatedNumber = toUserId(contactNumber);
		if (TextUtils.isEmpty(validatedNumber)) {
			Timber.d("getContactByContactNumberWithoutPlus");
			return null;
		}
		Timber.i("validatedNumber: %s", validatedNumber);
		return queryContact(context, validatedNumber);
    }

	/**
	 * Null or empty input returns null, because toUserId passes it through empty. Any other number
	 * is queried exactly as given, and queryContact never returns null, so only empty input yields
	 * null here.
	 */
	public static Contact getContactByNumber(Context context, String contactNumber) {
		if (contactCache.containsKey(contactNumber)) {
			return contactCache.get(contactNumber);
		}
		if (TextUtils.isEmpty(contactNumber)) {
			Contact contact;
			String validatedNumber = toUserId(contactNumber);
			if (TextUtils.isEmpty(validatedNumber)) {
				contact = null;
				Timber.d("getContactByNumber for number");
			} else {
				Timber.d("getContactByNumber second validation");
				contact = queryContact(context, contactNumber);
			}
			return contact;
		}
		return queryContact(context, contactNumber);
	}

	/**
	 * Needs the contacts permission and reads only the first matching row, using its photo URI or,
	 * if that is empty, MediaUrls.profileImageUrl for the number. With no permission, no match or
	 * an exception, it builds a placeholder named after the number. Either result is cached under
	 * contactNumberWithoutPlus and returned.
	 */
	private static Contact queryContact(Context context, String contactNumberWithoutPlus) {
		Contact contact = null;
		if (PermissionUtils.hasContactsPermission(context)) {
			Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumberWithoutPlus));
			try {
				Cursor cursor = context.getContentResolver().query(lookupUri, null, null, null, null);
				if (cursor == null || cursor.getCount() <= 0) {
					Timber.d("### no contact matches for: %s", contactNumberWithoutPlus);
				} else {
					cursor.moveToNext();
					String contactImage = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_URI));
					if (TextUtils.isEmpty(contactImage)) {
						contactImage = MediaUrls.profileImageUrl(contactNumberWithoutPlus);
					}
					contact = new Contact(contactImage, cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)), contactNumberWithoutPlus);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				Timber.i(e, "# getContactByNumber");
			}
		} else {
			Timber.e("# getContactByNumber, permission is not given");
		}
		if (contact == null) {
			contact = new Contact(MediaUrls.profileImageUrl(contactNumberWithoutPlus), contactNumberWithoutPlus, contactNumberWithoutPlus);
		}
		contactCache.put(contactNumberWithoutPlus, contact);
		return contact;
	}

	public static String getRegionFromNumber(String phoneNumber) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String region = null;
		try {
			// Parses with the stored country code as the default region, then maps the calling
			// code back to a region; for codes shared by several regions the library returns the
			// main one. Returns null when parsing fails.
			int countryCode = phoneUtil.parse(phoneNumber, AppContextHolder.get(PreferenceKeys.countryCode)).getCountryCode();
			region = phoneUtil.getRegionCodeForCountryCode(countryCode);
			Timber.v("@@@ country code " + countryCode + ".." + region);
		} catch (NumberParseException e) {
			Timber.w(e);
		}
		return region;
	}

	/**
	 * Compares the region of the user's own id with that of the contact number. An invalid contact
	 * number throws NOT_A_NUMBER instead of returning false.
	 */
	public static boolean isNumberInDifferentRegion(String contactNumber) throws NumberParseException {
		PopchatPhoneNumber userNumber = parsePhoneNumber(AppContextHolder.get(PreferenceKeys.userId));
		PopchatPhoneNumber contNumber = parsePhoneNumber(contactNumber);
		if(contNumber.isValid()) {
			return !userNumber.getRegionCode().equals(contNumber.getRegionCode());
		} else {
			throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER,"Invalid phone number : " + contactNumber);
		}
	}

	public static Conversation getConversationByNumber(String number) {
		Conversation conversation;
		conversation = ConversationCache.getInstance().getConversationByContactKey(number);
		if (conversation != null) {
			return conversation;
		}
		Context context = AppContextHolder.getContext();
		Contact contact = getContactByNumber(context, number);
		// A name equal to the number marks queryContact's placeholder, meaning someone not in the
		// address book. Such contacts, and the user's own number, yield no conversation.
		if (contact == null || (contact != null && (contact.getContactName().equalsIgnoreCase(contact.getContactNumber()) || contact.getContactNumber().equalsIgnoreCase(AppContextHolder.get(PreferenceKeys.userId))))) {
			conversation = null;
		} else {
			// The conversation starts with no id and no timestamp, and its participants are
			// derived from the number.
			conversation = new Conversation(null, contact.getContactName(), contact.getContactImage(), null, false, TalkUtils.createParticipants(number));
		}
		return conversation;
	}

	/**
	 * Unlike getConversationByNumber, this also builds conversations for unknown numbers and the
	 * user's own number, stamped with the current UTC time. It returns null only for an empty
	 * number that is not in the conversation cache.
	 */
	public static Conversation getNewConversation(String contactNumber) {
		Conversation conversation;
		conversation = ConversationCache.getInstance().getConversationByContactKey(contactNumber);
		if (conversation != null) {
			return conversation;
		}
		Context context = AppContextHolder.getContext();
		Contact contact = getContactByNumber(context, contactNumber);
		if (contact != null) {
			conversation = new Conversation(null, contact.getContactName(), contact.getContactImage(), TimeFormatter.nowUtcTimestamp(), false, TalkUtils.createParticipants(contactNumber));
		} else {
			conversation = null;
		}
		return conversation;
	}

	public static String getDisplayName(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		// The user's own id shows as "You". Other numbers show the contact name, which for unknown
		// numbers is the number itself.
		if (number.equalsIgnoreCase(UserUtils.getUserId())) {
			return "You";
		}
		Contact contact = getContactByNumber(AppContextHolder.getContext(), number);
		if (contact == null) {
			return number;
		}
		return contact.getContactName();
	}

	public static String getContactImageUrl(String userId) {
		Contact contact = getContactByNumber(AppContextHolder.getContext(), userId);
		return contact == null ? "" : contact.getContactImage();
	}

    static String getFirstName(String number){
        String name = "";
        Contact contact = getContactByNumber(AppContextHolder.getContext(), number);
        if (contact != null) {
            name = contact.getContactName();
        }
        // Keeps the text before the first space, so "Ann Lee" gives "Ann". Names without a space
        // are returned whole.
        return org.apache.commons.lang.StringUtils.contains(name," ") ? name.split(" ")[0] : name;
    }

    public static void clearCaches() {
		contactCache.clear();
		phoneNumberCache.clear();
	}

	public static String getValidContactName(Contact contact) {
		String name = null;
		// Digits-only names are the placeholders queryContact builds from numbers, so they count
		// as no name and null is returned.
		if (contact != null && contact.getContactName() != null && !TextUtils.isDigitsOnly(contact.getContactName())) {
			name = contact.getContactName();
		}
		return name;
	}
}
