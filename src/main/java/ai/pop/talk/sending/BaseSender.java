package ai.pop.talk.sending;

/**
 * Common base of the app's senders. InviteSender, the only subclass, inherits nothing it calls, so
 * the base holds no members.
 */
public abstract class BaseSender {
}
