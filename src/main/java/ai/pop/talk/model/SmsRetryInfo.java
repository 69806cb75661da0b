package ai.pop.talk.model;

/**
 * What is needed to send the next SMS invite attempt to one receiver. Kept per receiver in the
 * inviteesToRetry preference (Gson JSON) and carried in InviteProperties.
 */
public class SmsRetryInfo {
    private String receiverId;
    private String parentMessageId;
    private String shortUrl;
    private String conversationId;
    private int attempt;
    private long lastAttemptTimeMillis;
    private String inviteType;
    private InviteTemplateDetails inviteTemplateDetails;
    private String smsText;

    /**
     * Used by Gson.
     */
    public SmsRetryInfo() {
    }

    public SmsRetryInfo(String receiverId, String parentMessageId, String shortUrl,
                        String conversationId, int attempt, long lastAttemptTimeMillis,
                        String inviteType, InviteTemplateDetails inviteTemplateDetails,
                        String smsText) {
        this.receiverId = receiverId;
        this.parentMessageId = parentMessageId;
        this.shortUrl = shortUrl;
        this.conversationId = conversationId;
        this.attempt = attempt;
        this.lastAttemptTimeMillis = lastAttemptTimeMillis;
        this.inviteType = inviteType;
        this.inviteTemplateDetails = inviteTemplateDetails;
        this.smsText = smsText;
    }
}
