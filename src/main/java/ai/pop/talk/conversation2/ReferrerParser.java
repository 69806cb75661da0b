/*
 * Reads referrer strings made of &-separated key=value pairs, where the content value itself holds
 * further pairs such as userId, timestamp and messageId. Each getter parses the stored referrer
 * again on every call. getNormalizedContent can rewrite that referrer, so buildAcquirerInfo
 * normalizes first and only then reads the content fields into an AcquirerInfo. Missing source or
 * content, or a failure while building, yields null.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.invites.InviteType;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.utils.json.JsonUtils;

import android.text.TextUtils;

import timber.log.Timber;

public class ReferrerParser {

    private String referrer;

    public ReferrerParser(String referrer) {
        this.referrer = referrer;
    }

    private String getDecodedReferrer() {
        return referrer;
    }

    private String getReferrerParam(String key) {
        String referrer = getDecodedReferrer();
        // Keys are matched with contains, so the first pair whose text includes the key anywhere
        // wins; null means no pair matched. A null referrer throws here.
        String pairs[] = referrer.split("&");

        for (String pair : pairs) {

            if (pair.contains(key)) {
                int idx = pair.indexOf("=");
                if (key.equals("content")) {
                    // Takes everything after "content=" up to the end of the referrer, including
                    // later pairs. The offset is the content pair's position in the referrer. For
                    // example, "source=i&content=userId=u1&timestamp=5" gives 9 + 7 + 1 = 17 and
                    // returns "userId=u1&timestamp=5".
                    return this.referrer.substring(this.referrer.indexOf(pair) + idx + 1);
                } else {
                    return pair.substring(idx + 1);
                }
            }
        }
        return null;
    }

    public String getSource() {
        return getReferrerParam("source");
    }

    public String getContent() {
        return getReferrerParam("content");
    }

    public String getUserId() {
        return getParamFromContent("userId");
    }

    public String getInviteeId() {
        return getParamFromContent("inviteeId");
    }

    public String getTimestamp() {
        return getParamFromContent("timestamp");
    }

    public String getMessageId() {
        return getParamFromContent("messageId");
    }

    private String getParamFromContent(String key) {
        String content = getContent();
        // Throws when there is no content, since getContent then returns null. Matching is by
        // substring as in getReferrerParam, and a matching pair with no "=" gives idx -1 and so
        // returns the whole pair.
        String pairs[] = content.split("&");

        for (String pair : pairs) {

            if (pair.contains(key)) {
                int idx = pair.indexOf("=");
                return pair.substring(idx + 1);
            }
        }
        return null;
    }

    /**
     * "i" and "i_f" map, ignoring case, to the message and share invite types; any other source,
     * null or empty included, passes through unchanged.
     */
    public String getInviteType() {
        String source = getSource();

        if (TextUtils.isEmpty(source)) {
            return source;
        } else if (source.equalsIgnoreCase("i")) {
            return InviteType.MESSAGE_INVITE.getValue();
        } else if (source.equalsIgnoreCase("i_f")) {
            return InviteType.SHARE_INVITE.getValue();
        } else {
            return source;
        }
    }

    private int getGeneration() {
        String generationString = getParamFromContent("generation");
        // A missing generation counts as 0; a non-numeric value throws NumberFormatException,
        // which buildAcquirerInfo catches and turns into null.
        int generation = TextUtils.isEmpty(generationString) ? 0 : Integer.parseInt(generationString);
        return generation;
    }

    public String getNormalizedContent() {
        String content = getContent();
        if (TextUtils.isEmpty(content)) {
            return content;
        }

        // Content with a single element is taken as a bare user id. It is then rewritten, and the
        // new pairs are appended to the stored referrer after an "&". For example,
        // "source=i&content=u1" becomes "source=i&content=u1&userId=u1&timestamp=&messageId=", and
        // getUserId then returns "u1".
        if (content.split("&").length > 1) {
            return content;
        } else {
            return appendUserIdParam(content);
        }
    }

    private String appendUserIdParam(String userId) {
        String newParam = "userId=" + userId + "&timestamp=&messageId=";
        // After this append, a second normalization finds more than one pair in the content and
        // leaves the referrer unchanged.
        this.referrer = this.referrer + "&" + newParam;
        return newParam;
    }

    public AcquirerInfo buildAcquirerInfo() {
        String inviteType = getInviteType();
        // Normalization must run before getUserId and the other content getters below, because
        // they read the referrer it may have rewritten.
        String content = getNormalizedContent();

        if (TextUtils.isEmpty(inviteType) || TextUtils.isEmpty(content)) {
            Timber.d(new RuntimeException(
                    "#### referrer information not available source " + inviteType + " and content " + content + " decodeReferrer: " + referrer));
            return null;
        }
        Timber.v("### found referrer from " + inviteType + " and content " + content);
        try {
            AcquirerInfo acquirerInfo = new AcquirerInfo(getUserId(), inviteType,
                    getTimestamp(), getMessageId(), getGeneration(), getInviteeId());
            Timber.d("acquirerInfo is: " + JsonUtils.getGson().toJson(acquirerInfo));
            return acquirerInfo;
        } catch (Exception e) {
            Timber.v(e, "updateAcquirerInfo with referrer: " + referrer);
        }
        return null;
    }

}
