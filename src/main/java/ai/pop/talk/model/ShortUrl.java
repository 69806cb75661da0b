package ai.pop.talk.model;

/**
 * Response of the link shortener (Gson): the short link, its id and the long link it points to.
 * The short link may come without a scheme, e.g. "chat.example/f5".
 */
public class ShortUrl {
    private String id;
    private String shortUrl;
    private String destination;

    public ShortUrl() {
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }
}
