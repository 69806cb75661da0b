/*
 * Collects event properties fluently into one map and hands itself to the Insights singleton when
 * send() is called. Each setter stores its argument under a fixed key and returns the same
 * builder, so calls chain, and a later call for the same key overwrites the earlier value. The
 * event name lives in the map under "eventname" rather than in a field, which is where
 * AmplitudeInsights reads it. Numeric and boolean arguments are boxed into Integer, Long or
 * Boolean map values.
 */
package ai.pop.talk.amplitude;

import java.util.HashMap;
import java.util.Map;

public class EventBuilder {
    /**
     * Backing map for every setter; HashMap allows null values, so a null argument is stored as a
     * null entry instead of being rejected.
     */
    private final Map<String, Object> properties = new HashMap<>();
    public static String lastEventName;

    /**
     * Stores the name under "eventname", the key AmplitudeInsights.sendEvent reads to choose the
     * logged event type.
     */
    public EventBuilder setEventName(String src) {
        properties.put("eventname", src);
        return this;
    }
    /**
     * Returns null until setEventName is called; if setProperty put a non-String under
     * "eventname", this cast throws ClassCastException.
     */
    public String getEventName(){
        return (String) properties.get("eventname");
    }

    public EventBuilder setContext(String src) {
        properties.put("context", src);
        return this;
    }

    public EventBuilder setIndex(Integer src) {
        properties.put("index", src);
        return this;
    }

    /**
     * Returns the live map, not a copy, so AmplitudeInsights sees every property set so far and
     * any change to it alters this builder.
     */
    Map<String, Object> getProperties() {
        return this.properties;
    }

    /**
     * The first send may create the Insights singleton and so initialize the SDK client; the map
     * is not cleared, so the builder can be sent again with the same properties.
     */
    public void send() {
        Insights.getInstance().sendEvent(this);
    }

    public EventBuilder setLaunchType(String src) {
        // This key contains a space, unlike the camelCase keys written by the other setters.
        properties.put("launch type", src);
        return this;
    }

    public EventBuilder setMessageDuration(long duration) {
        properties.put("messageDuration", duration);
        return this;
    }

    public EventBuilder setReason(String reason) {
        properties.put("reason", reason);
        return this;
    }

    public EventBuilder setUri(String uri) {
        properties.put("uri", uri);
        return this;
    }

    public EventBuilder setMessageBody(String messageBody) {
        properties.put("messageBody", messageBody);
        return this;
    }

    public EventBuilder setSender(String sender) {
        properties.put("sender", sender);
        return this;
    }

    public EventBuilder setReceiver(String receiver) {
        properties.put("receiver", receiver);
        return this;
    }

    public EventBuilder setAlternateSim(boolean alternateSim) {
        properties.put("alternateSIM", alternateSim);
        return this;
    }

    public EventBuilder setType(String src) {
        properties.put("type", src);
        return this;
    }

    public EventBuilder setAcquirerInviteOriginationTime(String acquirerInviteOriginationTime) {
        properties.put("acquirerInviteOriginationTime", acquirerInviteOriginationTime);
        return this;
    }


    public EventBuilder setAcquisitionChannel(String acquisitionChannel) {
        properties.put("acquisitionChannel", acquisitionChannel);
        return this;
    }

    public EventBuilder setAcquirerId(String acquirerId) {
        properties.put("acquirerId", acquirerId);
        return this;
    }

    public EventBuilder setViralCycleDuration(long viralCycleDuration) {
        properties.put("viralCycleDuration", viralCycleDuration);
        return this;
    }


    public EventBuilder setInviteIndex(int inviteIndex) {
        properties.put("inviteIndex", inviteIndex);
        return this;
    }

    public EventBuilder setInviteAttempt(int inviteAttempt) {
        properties.put("inviteAttempt", inviteAttempt);
        return this;
    }

    public EventBuilder setInviteToSetupCompleteDuration(long duration) {
        properties.put("inviteToSetupCompleteDuration", duration);
        return this;
    }

    public EventBuilder setMessageId(String src) {
        properties.put("messageId", src);
        return this;
    }

    public EventBuilder setCloud(boolean src) {
        properties.put("cloud", src);
        return this;
    }

    public EventBuilder setInstallType(String src) {
        properties.put("installType", src);
        return this;
    }

    public EventBuilder setUserInstallDate(String src) {
        properties.put("userInstallDate", src);
        return this;
    }

    public EventBuilder setInviteToFirstLaunchDuration(long duration) {
        properties.put("inviteToFirstLaunchDuration", duration);
        return this;
    }

    public EventBuilder setInviteToRegisterDuration(long duration) {
        properties.put("inviteToRegisterDuration", duration);
        return this;
    }

    public EventBuilder setNumberOfAttachments(int numberOfAttachments) {
        properties.put("numberOfAttachments", numberOfAttachments);
        return this;
    }


    public EventBuilder setNumberOfUsers(int numberOfUsers) {
        properties.put("numberOfUsers", numberOfUsers);
        return this;
    }

    public EventBuilder setSource(String src) {
        properties.put("source", src);
        return this;

    }

    public EventBuilder setMessageType(String messageType) {
        properties.put("messageType", messageType);
        return this;

    }

    public EventBuilder setAttachmentType(String attachmentType) {
        properties.put("attachmentType", attachmentType);
        return this;

    }


    public EventBuilder setGroup(boolean group) {
        properties.put("group", group);
        return this;
    }


    public EventBuilder setDataDownloaded(boolean dataDownloaded) {
        properties.put("dataDownloaded", dataDownloaded);
        return this;
    }

    public EventBuilder setCurrentAudioMode(String currentAudioMode) {
        properties.put("currentAudioMode", currentAudioMode);
        return this;
    }

    public EventBuilder setCurrentAudioOut(String currentAudioOut) {
        properties.put("currentAudioOut", currentAudioOut);
        return this;
    }


    public EventBuilder setCurrentAudioIn(String currentAudioIn) {
        properties.put("currentAudioIn", currentAudioIn);
        return this;
    }

    public EventBuilder setNewAudioMode(String newAudioMode) {
        properties.put("newAudioMode", newAudioMode);
        return this;
    }


    /**
     * Accepts any key and value type, so it can also overwrite "eventname" or "type" set by the
     * dedicated setters.
     */
    public EventBuilder setProperty(String name, Object value){
        properties.put(name, value);
        return this;
    }
	
	/**
	 * Writes the same "type" key as setType, so whichever of the two is called last decides the
	 * value.
	 */
	public EventBuilder setEventType(String typ) {
        properties.put("type", typ);
        return this;
    }
}
