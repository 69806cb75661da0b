package ai.pop.talk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ai.pop.talk.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Remote config (issue 12, item 3): the main screen activates and fetches it as it opens; with no
 * config server to fetch from, the values are the defaults of res/xml/remote_config_defaults
 * (found by the number Resources2.Xml gives it).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void mainScreenStartLeavesTheDefaultsInUse() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        RemoteConfigManager config = RemoteConfigManager.getInstance();

        assertFalse("nothing fetched to activate", config.activateAndFetch());
        assertEquals("0", config.getVersion());
        assertEquals(5, config.getLong("invite_screen_minimum_invites"));
        assertEquals(5, config.getLong("app_rating_dialog_minimum_sent_messages"));
        assertEquals(3000, config.getLong("cancel_send_message_time_in_millis"));
        assertEquals(0, config.getLong("invites_delay_in_seconds"));
    }
}
