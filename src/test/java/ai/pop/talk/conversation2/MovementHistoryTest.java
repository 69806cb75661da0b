/*
 * Checks how MovementHistory counts the tries before a raise to the ear. Events are recorded per
 * context id, each with an ear state and a time. getMovedAwayContextId names the context that
 * moved away last. countRecentMoves counts that context's events in the 30 seconds before its last
 * MOVED_TO.
 */
package ai.pop.talk.conversation2;

import static org.junit.Assert.assertEquals;

import ai.pop.talk.conversation2.ProximityDetector.EarState;

import org.junit.Test;

/** How many tries a raise to the ear took, as the uploaded voice message reports it. */
public class MovementHistoryTest {

    @Test
    public void countsTheTriesOfTheSessionInThe30SecondsBeforeItsLastRaise() {
        MovementHistory history = new MovementHistory();
        long raised = System.currentTimeMillis();
        history.recordEvent("session", EarState.NONE, raised - 40_000); // too early
        history.recordEvent("session", EarState.NONE, raised - 20_000);
        history.recordEvent("other", EarState.NONE, raised - 15_000);
        history.recordEvent("session", EarState.NONE, raised - 10_000);
        history.recordEvent("session", EarState.MOVED_TO, raised);
        history.recordEvent("session", EarState.MOVED_AWAY, raised + 5_000);

        assertEquals("session", history.getMovedAwayContextId());
        // The session has five events, but the one 40 s before the raise falls outside the 30 s
        // window, so the count is 3. The other context's event at -15 s is not counted for the
        // session.
        assertEquals(3, history.countRecentMoves("session"));
        assertEquals(0, history.countRecentMoves("other"));
    }

    @Test
    public void nothingMovedAwayYetCountsNoMoves() {
        MovementHistory history = new MovementHistory();
        history.recordEvent("session", EarState.NONE, System.currentTimeMillis());

        // With no MOVED_AWAY recorded, there is no context to name, so the result is null.
        assertEquals(null, history.getMovedAwayContextId());
        // A null context id counts 0 moves.
        assertEquals(0, history.countRecentMoves(history.getMovedAwayContextId()));
    }
}
