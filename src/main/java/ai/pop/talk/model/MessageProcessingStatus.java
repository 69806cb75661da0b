/*
 * Values held in Message's processing status field, which is never parcelled.
 */
package ai.pop.talk.model;

public enum MessageProcessingStatus {
    WAITING, CANCELED, UPLOADING, FAILED
}
