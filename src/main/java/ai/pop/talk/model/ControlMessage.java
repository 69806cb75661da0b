/*
 * Mutable bean describing a control event in a 1:1 or group conversation: the conversation id, a
 * ControlMessageType, a group flag, the actor, and an optional image url, name and participant
 * list. It can be built empty and filled through setters, or filled at once through the full
 * constructor. The two-argument constructor delegates to the full one with group false and every
 * other field null. The referenced control message JSON is never set by a constructor, only
 * through its setter.
 */
package ai.pop.talk.model;

import java.util.List;

/**
 * Represents a control message of a 1:1 or group conversation.
 */
public class ControlMessage {

  private String controlMessageJson; //referenced Control Message JSON

  private String conversationId;
  private ControlMessageType type;
  private boolean group;
  private String actor;
  private String imageUrl;
  private String name;
  /**
   * Stores the caller's list reference itself, and the getter returns that same reference, so
   * later changes to the list show through.
   */
  private List<Participant> participants;

  public void setGroup(final boolean group) {
    this.group = group;
  }

  public void setActor(final String actor) {
    this.actor = actor;
  }

  public void setImageUrl(final String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setParticipants(final List<Participant> participants) {
    this.participants = participants;
  }

  /**
   * Leaves every field at its Java default (null or false) until the setters fill it.
   */
  public ControlMessage() {
  }

  public ControlMessage(final String conversationId,
                        final ControlMessageType type) {
    // For example, new ControlMessage(id, WAVE) gives group false and a null actor, image url,
    // name and participants.
    this(conversationId, type, false, null, null, null, null);
  }

  /**
   * @param conversationId Conversation ID
   * @param type           Type of message
   * @param imageUrl       URL of the icon/image for the conversation
   * @param name           Name of the group
   * @param participants   List of participants
   */
  public ControlMessage(String conversationId,
                        ControlMessageType type,
                        boolean group,
                        String actor,
                        String imageUrl,
                        String name,
                        List<Participant> participants) {
    this.conversationId = conversationId;
    this.type = type;
    this.group = group;
    this.actor = actor;
    this.imageUrl = imageUrl;
    this.name = name;
    this.participants = participants;
  }

  public ControlMessageType getType() {
    return type;
  }

  public boolean isGroup() {
    return group;
  }

  public String getActor() {
    return actor;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getName() {
    return name;
  }

  public List<Participant> getParticipants() {
    return participants;
  }

  public void setType(final ControlMessageType type) {
    this.type = type;
  }

  public String getConversationId() {
    return conversationId;
  }

  public void setConversationId(final String conversationId) {
    this.conversationId = conversationId;
  }

  public String getControlMessageJson() {
    return controlMessageJson;
  }

  public void setControlMessageJson(final String controlMessageJson) {
    this.controlMessageJson = controlMessageJson;
  }

}
