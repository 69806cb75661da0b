/*
 * Checks that receiving a message broadcasts a launcher badge update carrying the unread count.
 * launcherShowingBadges registers a home activity and a receiver for the badge action with the
 * shadow package manager, so the app's badge code finds a launcher that takes the broadcast.
 * lastBadgeCount then scans every broadcast the application has sent and returns the count from
 * the latest badge update.
 */
package ai.pop.talk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.VoiceConversation;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The unread badge on the launcher icon (issue 11, item 5): a received message updates it, through
 * ShortcutBadger, with the count of messages not yet read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class LauncherBadgeTest {
    /**
     * The same action is registered as receivable and then searched for among sent broadcasts.
     */
    private static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void receivedMessagePutsUnreadCountOnTheLauncherIcon() throws Exception {
        launcherShowingBadges();
        // The conversation already holds one unread text, so one more from the peer should bring
        // the count to 2.
        VoiceConversation chat = VoiceConversation.withNewPeer(); // one unread text from the peer

        chat.fromPeer(TestDevice.textFrom(chat.peer, chat.conversationId, "Still on for tonight?"));

        // Polled because the broadcast may follow the message later; -1 means no badge broadcast
        // has been seen yet.
        RegisteredUser.waitFor("the badge", () -> lastBadgeCount() == 2);
    }

    /** A home screen that takes badge counts (as ShortcutBadger's default badger sends them). */
    private static void launcherShowingBadges() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both entries share one package, so the home screen and the badge receiver appear to
        // belong to one launcher.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                component("com.example.launcher", "com.example.launcher.Home"));
        packages.addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE),
                component("com.example.launcher", "com.example.launcher.BadgeReceiver"));
    }

    private static ResolveInfo component(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    private static int lastBadgeCount() {
        Application app = RuntimeEnvironment.getApplication();
        // Stays -1 when no badge broadcast was sent; each later broadcast overwrites the count, so
        // the last one wins.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE_COUNT_UPDATE.equals(sent.getAction())) {
                // Every badge broadcast must name this app's package.
                assertEquals(app.getPackageName(), sent.getStringExtra("badge_count_package_name"));
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }
}
