/*
 * Holds the fields extracted for a link preview. Every field starts as an empty string, so the
 * getters return non-null values unless a setter was given null. RichLinkView calls isEmpty on the
 * title and URL directly and relies on this.
 */
package ai.pop.talk.richpreview.richlinkpreview;

public class LinkMetaData {
    private String url;
    private String imageUrl;
    private String title;
    private String description;
    private String siteName;
    private String faviconUrl;
    private String author;


    public LinkMetaData() {
        this.url = "";
        this.imageUrl = "";
        this.title = "";
        this.description = "";
        this.siteName = "";
        this.faviconUrl = "";
        this.author = "";
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setFaviconUrl(String faviconUrl) {
        this.faviconUrl = faviconUrl;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
