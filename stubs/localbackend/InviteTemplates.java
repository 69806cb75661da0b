// Local stand-in for the app's backend (SMS service): the invite template files it serves at
// /sms/templates/<type>-v7-<locale>.json, written for this replacement. Each file is the JSON the
// app reads as InviteTemplateDetails: the MMS flag, the format version and one text per attempt
// ("1" for the first invite, "2", "3" for the retries), with the ${...} placeholders the app fills
// (InviteHelper.fillTemplate / fillGroupTemplate).
package localbackend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class InviteTemplates {
    static final String FORMAT_VERSION = "7";

    private InviteTemplates() {
    }

    /** File name to JSON text of the templates served from the start. */
    static Map<String, String> defaults() {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("template-v7-en-US.json", file(false,
                "Hi ${receiverName}, ${senderName} sent you a voice message: \"${smsText}\". Listen on Pop: ${inviteLink}",
                "${receiverName}, a voice message from ${senderName} is waiting for you on Pop: ${inviteLink}",
                "Last reminder: ${senderName} is waiting for your reply on Pop: ${inviteLink}"));
        files.put("attachment-v7-en-US.json", file(false,
                "Hi ${receiverName}, ${senderName} sent you a photo on Pop: ${inviteLink}",
                "${receiverName}, ${senderName}'s photo is waiting for you on Pop: ${inviteLink}",
                "Last reminder: ${senderName} shared a photo with you on Pop: ${inviteLink}"));
        files.put("group-v7-en-US.json", file(false,
                "${senderName} added you to the group \"${groupName}\" with ${count} others on Pop: ${inviteLink}",
                "The group \"${groupName}\" is talking on Pop. Join them: ${inviteLink}",
                "Last reminder: \"${groupName}\" is waiting for you on Pop: ${inviteLink}"));
        files.put("missed-call-v7-en-US.json", file(false,
                "Hi ${receiverName}, sorry I missed your call. Send me a voice message on Pop: ${inviteLink}",
                "${receiverName}, I can't pick up right now. Talk to me on Pop: ${inviteLink}"));
        files.put("five-favorite-invite-template-v7-en-US.json", file(false,
                "Hi ${receiverName}, ${senderName} made you one of their five favorites on Pop: ${inviteLink}",
                "${receiverName}, ${senderName} is waiting for you on Pop: ${inviteLink}"));
        return files;
    }

    private static String file(boolean mms, String... attempts) {
        JsonObject json = new JsonObject();
        json.addProperty("mms", mms);
        json.addProperty("formatVersion", FORMAT_VERSION);
        JsonObject template = new JsonObject();
        for (int i = 0; i < attempts.length; i++) {
            template.addProperty(String.valueOf(i + 1), attempts[i]);
        }
        json.add("template", template);
        return json.toString();
    }
}
