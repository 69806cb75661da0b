/*
 * Recomputes the user-property counters from preferences, the local message database and the
 * contacts repository, saves them, and pushes them to analytics. refresh loads the saved
 * UserProperties, or a new zeroed one, and overwrites each counter. saveUserProperties then stores
 * the object and asks Insights to resend user properties, which reads it back through
 * buildUserProperties. The store must come before updateUserProperties, or the pushed JSON would
 * carry the previous counters.
 */
package ai.pop.talk.amplitude;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.json.JsonUtils;

import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import java.util.HashSet;

public class UserPropertiesTracker {

    private static UserPropertiesTracker instance;


    /**
     * The method-level lock ensures only one tracker is created even when first calls race.
     */
    public static synchronized UserPropertiesTracker getInstance() {
        if (instance == null) {
            instance = new UserPropertiesTracker();
        }
        return instance;
    }

    public void refresh() {
        UserProperties userProperties = this.loadUserProperties();
        // A missing invite total or recipient set falls back to 0 or an empty set, so every
        // counter gets a value on a fresh install.
        userProperties.setInvitesCount(AppContextHolder.get(PreferenceKeys.totalInvitesCount, 0));
        userProperties.setPopMessagesSentCount(PopDatabaseHelper.getInstance().countRows(PopDatabaseHelper.QueryStrings.countNonGroupConversationMessagesQuery()));
        userProperties.setTwoWayConversationsCount(PopDatabaseHelper.getInstance().countRows(PopDatabaseHelper.QueryStrings.twoWayConversationsCountQuery()));
        userProperties.setContactsCount(ContactsRepository.getInstance().getContactsReadOnly().size());
        userProperties.setPopMessagesReceivedCount(PopDatabaseHelper.getInstance().countRows(PopDatabaseHelper.QueryStrings.countNonSenderUntypedQuery()));
        userProperties.setSmsWidgetMessagesUniqueRecipients(AppContextHolder.get(PreferenceKeys.existingSmsRecipients, new HashSet<String>()).size());
        userProperties.setPopMessagesHeardCount(PopDatabaseHelper.getInstance().countRows(PopDatabaseHelper.QueryStrings.countSentSuccessfulQuery()));
        userProperties.setSmsWidgetMessagesUniqueRecipients(AppContextHolder.get(PreferenceKeys.existingSmsRecipients, new HashSet<String>()).size());
        this.saveUserProperties(userProperties);
    }

    private UserProperties loadUserProperties() {
        UserProperties userProperties = AppContextHolder.get(PreferenceKeys.userProperties);
        if (userProperties == null) {
            userProperties = new UserProperties();
        }
        return userProperties;
    }

    private void saveUserProperties(UserProperties userProperties) {
        // Only failures while storing or sending are caught and logged here; errors in the
        // counting steps of refresh still reach its caller.
        try {
            AppContextHolder.put(PreferenceKeys.userProperties, userProperties);
            Logger2.debug("### user properties data %s ", JsonUtils.getGson().toJson(userProperties));
            Insights.getInstance().updateUserProperties();
        } catch (Exception e) {
            Logger2.error(e);
        }
    }


}
