/*
 * Keeps an insertion-ordered log of ear-proximity events, each tagged with a context id, in a
 * lazily created singleton. recordEvent appends an event and prunes everything an hour or more
 * older than it; getMovedAwayContextId finds the newest MOVED_AWAY context, and countRecentMoves
 * counts recent activity for a context around its latest MOVED_TO event. The public methods
 * synchronize on the instance, so the deque is read and changed under one lock. resetSessionId
 * only replaces AppGlobals.userId with a random UUID and leaves the history alone.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class MovementHistory {
  private static MovementHistory instance = null;

  public static void resetSessionId() {
    AppGlobals.userId = UUID.randomUUID().toString();
  }
  public static synchronized MovementHistory getInstance() {
    if (instance == null) {
      instance = new MovementHistory();
    }
    return instance;
  }

  MovementHistory() {
  }

  private final Deque<MovementEvent> history = new LinkedList<MovementEvent>();

  public synchronized String getMovedAwayContextId() {
    // Walks newest-first, so the latest MOVED_AWAY wins; null when none remains after pruning.
    for (final Iterator<MovementEvent> iter = history.descendingIterator(); iter.hasNext();) {
      MovementEvent e = iter.next();
      if (e.getEarState() == ProximityDetector.EarState.MOVED_AWAY) {
        return e.getContextId();
      }
    }
    return null;
  }

  public synchronized void recordEvent(String contextId, ProximityDetector.EarState earState) {
    long now = System.currentTimeMillis();
    recordEvent(contextId, earState, now);
  }

  /**
   * Takes the time as a parameter and holds no lock itself; the public overload calls it while
   * holding the instance lock.
   */
  void recordEvent(String contextId, ProximityDetector.EarState earState, long now) {
    MovementEvent event = new MovementEvent(contextId, earState, now);

      history.add(event);
    pruneOldEvents(now);
  }

  /**
   * -1 marks a context with no MOVED_TO event.
   */
  private long lastMovedToTime(String contextId) {
    for (final Iterator<MovementEvent> iter = history.descendingIterator(); iter.hasNext();) {
      MovementEvent e = iter.next();
      if (contextId.equals(e.getContextId()) && e.getEarState() == ProximityDetector.EarState.MOVED_TO) {
        return e.getTimeInMillis();
      }
    }
    return -1L;
  }

  public synchronized int countRecentMoves(String contextId) {
    // No context (e.g. nothing moved away yet): no moves, rather than a NullPointerException below.
    if (contextId == null) {
      return 0;
    }
    int count = 0;
    int movedToCount = 0;
    // Counts the NONE and MOVED_TO events of the context within 30 seconds
    // before its last move-to event, stopping at the second move-to event.
    long lastMovedTo = lastMovedToTime(contextId);
    // Example: for context c with NONE at 10000, MOVED_TO at 20000, NONE at 25000, MOVED_TO at
    // 40000 and NONE at 45000, lastMovedTo is 40000 and the threshold 10000. Newest first: 45000
    // is skipped as later, 40000 counts (1), 25000 counts (2), and 20000 is the second move-to, so
    // the result is 2. With no MOVED_TO, lastMovedTo is -1, every event is later, and the result
    // is 0.
    long canceledThreshold = lastMovedTo - 30000L;
    for (final Iterator<MovementEvent> iter = history.descendingIterator(); iter.hasNext();) {
      MovementEvent event = iter.next();
      if (!contextId.equals(event.getContextId())) {
        continue;
      }
      boolean scrolledOutsideWindow = event.getTimeInMillis() < canceledThreshold;
      if (scrolledOutsideWindow) {
        break;
      }
      
      boolean afterMovedToEvent = event.getTimeInMillis() > lastMovedTo;
      if (afterMovedToEvent) {
        continue;
      }
      ProximityDetector.EarState earState = event.getEarState();
      if (earState != ProximityDetector.EarState.MOVED_TO) {
        if (earState == ProximityDetector.EarState.NONE) {
          count++;
        }
        continue;
      }
      if (++movedToCount >= 2) {
        break;
      }
      count++;
    }
    return count;
  }

  private void pruneOldEvents(final long now) {
    // An event exactly one hour old is removed too, since the test is <=.
    final long hourAgoMillis = now - 3600000L;
    for (final Iterator<MovementEvent> iter = history.iterator(); iter.hasNext();) {
      if (iter.next().getTimeInMillis() <= hourAgoMillis) {
        iter.remove();
      }
    }
  }

  static private class MovementEvent {
    private final String contextId;
    private final ProximityDetector.EarState earState;
    private final long timeInMillis;

    public MovementEvent(String contextId, ProximityDetector.EarState earState, long timeInMillis) {
      this.contextId = contextId;
      this.earState = earState;
      this.timeInMillis = timeInMillis;
    }

    public String getContextId() {
      return contextId;
    }

    public ProximityDetector.EarState getEarState() {
      return earState;
    }

    @Override
    public String toString() {
      return "Entry{" + "gestureDetectionContextId='" + contextId + '\'' + ", earState=" + earState
          + ", timeInMillis=" + timeInMillis + '}';
    }

    public long getTimeInMillis() {
      return timeInMillis;
    }
  }
}
