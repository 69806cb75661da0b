package ai.pop.talk.model;

/**
 * The text recognised from a voice message and the language it was recognised in. Stored as Gson
 * JSON in a ".transcript" attachment file.
 */
public class TranscriptedData {
    private String text;
    private String localeTag;

    /**
     * Used by Gson.
     */
    public TranscriptedData() {
    }

    public TranscriptedData(String text, String localeTag) {
        this.text = text;
        this.localeTag = localeTag;
    }

    public String getText() {
        return text;
    }

}
