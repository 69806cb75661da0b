/*
 * Lists the control message kinds, and each kind answers isSupported. The kinds with a body
 * override it to return true. PARTICIPANT_REMOVED, GROUP_NAME_CHANGED and GROUP_IMAGE_CHANGED
 * inherit the base method and return false.
 */
package ai.pop.talk.model;

/**
 * The various types of Control Messages.
 */
public enum ControlMessageType {

  CONVERSATION_CREATED {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  PARTICIPANT_ADDED {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  PARTICIPANT_REMOVED,

  GROUP_NAME_CHANGED,

  GROUP_IMAGE_CHANGED,

  BULK_INVITE {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  INVITEE_REGISTERED {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  INVITE_FIVE {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  ANNOUNCEMENT {
    @Override
    public boolean isSupported() {
      return true;
    }
  },

  WAVE {
    @Override
    public boolean isSupported() {
      return true;
    }
  };

  /**
   * @return Returns true for supported Control Messages and false otherwise.
   */
  public boolean isSupported() {
    // This is the default for constants without a body, so a new constant counts as unsupported
    // unless it overrides this method.
    return false;
  }

}
