/*
 * Tests PrefStore against the app's own preference keys on a real shared-preferences file. Values
 * of several types written by one store are read back by a second store opened on the same file
 * name. Absent keys are checked to read as false, null or the default the caller supplies.
 */
package com.appscope.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static ai.pop.talk.app2.PreferenceKeys.acceptedTermsOfService;
import static ai.pop.talk.app2.PreferenceKeys.acquirerInfo;
import static ai.pop.talk.app2.PreferenceKeys.lastInviteTime;
import static ai.pop.talk.app2.PreferenceKeys.transcriptLanguageCode;
import static ai.pop.talk.app2.PreferenceKeys.widgetVoiceMessages;

import ai.pop.talk.model.AcquirerInfo;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Uses the app's own keys from PreferenceKeys. A plain
 * Application keeps the app's own start-up out of a storage test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefStoreTest {
    /**
     * Every store in these tests opens this one file name. That is what lets the first test show
     * values outliving the store that wrote them.
     */
    private static final String FILE = "appscope_persist_props";

    private PrefStore newStore() {
        Context context = RuntimeEnvironment.application;
        // Each call builds a new store, and the first test relies on a second call reading what
        // the first store wrote.
        return new PrefStore(context, new Gson(), FILE, 20);
    }

    @Test
    public void valuesSurviveANewStoreOnTheSameFile() {
        PrefStore store = newStore();
        Map<String, String> languages = new HashMap<>();
        languages.put("conv-1", "en-US");
        // One value of each kind is written: a boolean, a map, an AtomicInteger and a model
        // object. Each must survive the round trip through the stored form.
        store.put(widgetVoiceMessages, true);
        store.put(transcriptLanguageCode, languages);
        store.put(lastInviteTime, new AtomicInteger(7));
        store.put(acquirerInfo, new AcquirerInfo("acq-1", "sms", "20190101T000000.000Z", "msg-1", 2, "inv-1"));

        PrefStore reopened = newStore();
        assertTrue(reopened.get(widgetVoiceMessages));
        assertEquals(languages, reopened.get(transcriptLanguageCode));
        // The AtomicInteger is compared by the value it holds, not by identity.
        assertEquals(7, reopened.get(lastInviteTime).get());
        AcquirerInfo info = reopened.get(acquirerInfo);
        assertEquals("acq-1", info.getAcquirerId());
        assertEquals("sms", info.getAcquirerChannel());
    }

    @Test
    public void missingBooleanReadsFalseAndMissingObjectReadsDefault() {
        PrefStore store = newStore();
        // Robolectric gives each test a fresh application, so this key was never written. It reads
        // false, and contains still reports it absent, which shows that reading does not store a
        // default.
        assertFalse(store.get(acceptedTermsOfService));
        assertFalse(store.contains(acceptedTermsOfService));
        assertNull(store.get(acquirerInfo));
        // For a missing key, the caller's default is returned: here an AtomicInteger holding 1.
        assertEquals(1, store.get(lastInviteTime, new AtomicInteger(1)).get());
    }
}
