/*
 * Downloads a page asynchronously with a shared OkHttp client and reads preview fields from its
 * meta, title and link tags with regular expressions. fetch builds the request, and the OkHttp
 * callback peeks at up to 1 MiB of the body and hands it to parse. parse collects meta tags by
 * property or name, then picks each field from an ordered list of keys and resolves image and
 * favicon links against the final page URL. Every result or error is posted to the main thread
 * through mainHandler.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a web page with an HTTP GET and reads its preview metadata from the head: title, image,
 * description and site name from the Open Graph (og:) tags, falling back to the twitter: tags and
 * then to the page's title and description; also the favicon and author. The callback is called on
 * the main thread.
 */
public class LinkMetaDataFetcher {

    /** At most this much of a page is read; the head comes first. */
    private static final long MAX_PAGE_BYTES = 1024 * 1024;

    /**
     * One client is shared by all fetchers, with 15-second connect and read timeouts; redirects
     * are followed, including those between http and https.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * These match each opening tag anywhere in the text, not only inside the head.
     */
    private static final Pattern META_TAG = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK_TAG = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name; the value is in group 2 when double-quoted, group 3 when
     * single-quoted and group 4 when unquoted, so content='A b' yields "A b".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    /**
     * The lazy match with DOTALL takes the first title element, even when it spans several lines.
     */
    private static final Pattern TITLE_TAG = Pattern.compile("<title\\b[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches decimal (&#39;) and hex (&#x27;) references and named ones; group 1 is the text
     * between & and ;.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");

    private final LinkMetaDataCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LinkMetaDataFetcher(LinkMetaDataCallback callback) {
        this.callback = callback;
    }

    /** Starts the fetch; a URL without a scheme is fetched over http. */
    public void fetch(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url == null ? "" : url.trim());
        if (httpUrl == null && url != null) {
            httpUrl = HttpUrl.parse("http://" + url.trim());
        }
        if (httpUrl == null) {
            deliverError(new IllegalArgumentException("Not a web address: " + url));
            return;
        }
        Request request = new Request.Builder()
                .url(httpUrl)
                .header("Accept", "text/html,application/xhtml+xml")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) LinkPreview")
                .get()
                .build();
        // enqueue runs the call on OkHttp's own threads; results come back to the main thread only
        // through mainHandler.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any non-2xx response is reported as an IOException carrying the status code
                    // and the URL.
                    if (!response.isSuccessful()) {
                        deliverError(new IOException("HTTP " + response.code() + " for " + call.request().url()));
                        return;
                    }
                    // peekBody reads at most MAX_PAGE_BYTES without consuming the response, so
                    // anything after the first mebibyte is never parsed.
                    ResponseBody body = response.peekBody(MAX_PAGE_BYTES);
                    // response.request().url() is the URL after redirects, so relative image and
                    // favicon links resolve against the page actually served.
                    LinkMetaData metaData = parse(response.request().url(), body.string());
                    mainHandler.post(() -> callback.onSuccess(metaData));
                } catch (IOException | RuntimeException e) {
                    deliverError(e);
                } finally {
                    // Closing in finally releases the connection on the success, HTTP-error and
                    // exception paths alike.
                    response.close();
                }
            }
        });
    }

    private void deliverError(Exception e) {
        mainHandler.post(() -> callback.onError(e));
    }

    /** The metadata of the page at pageUrl whose HTML is given. */
    static LinkMetaData parse(HttpUrl pageUrl, String html) {
        Map<String, String> meta = new HashMap<>();
        Matcher tags = META_TAG.matcher(html);
        while (tags.find()) {
            Map<String, String> attributes = attributes(tags.group());
            // property wins over name when a tag has both; keys are lowercased, and the first tag
            // with a given key is kept, so with two og:image tags the earlier one is used.
            String key = attributes.get("property");
            if (key == null) {
                key = attributes.get("name");
            }
            String content = attributes.get("content");
            if (key != null && content != null) {
                String name = key.trim().toLowerCase(Locale.US);
                if (!meta.containsKey(name)) {
                    meta.put(name, decode(content).trim());
                }
            }
        }

        LinkMetaData metaData = new LinkMetaData();
        metaData.setUrl(pageUrl.toString());
        String title = first(meta, "og:title", "twitter:title");
        // Without a non-empty og or twitter title, the first title element is used with its
        // whitespace runs collapsed to single spaces.
        if (title.isEmpty()) {
            Matcher titleTag = TITLE_TAG.matcher(html);
            if (titleTag.find()) {
                title = decode(titleTag.group(1)).replaceAll("\\s+", " ").trim();
            }
        }
        metaData.setTitle(title);
        metaData.setDescription(first(meta, "og:description", "twitter:description", "description"));
        metaData.setSiteName(first(meta, "og:site_name", "application-name"));
        metaData.setAuthor(first(meta, "author", "article:author"));
        // The first non-empty image key in this order is chosen, then made absolute against the
        // page URL.
        metaData.setImageUrl(resolve(pageUrl, first(meta, "og:image", "og:image:url", "og:image:secure_url",
                "twitter:image", "twitter:image:src")));
        metaData.setFaviconUrl(resolve(pageUrl, favicon(html)));
        return metaData;
    }

    private static String favicon(String html) {
        Matcher links = LINK_TAG.matcher(html);
        while (links.find()) {
            Map<String, String> attributes = attributes(links.group());
            String rel = attributes.get("rel");
            String href = attributes.get("href");
            // The first link whose rel contains "icon" is taken, which also matches values such as
            // "shortcut icon"; with none, the favicon URL is "".
            if (rel != null && href != null && rel.toLowerCase(Locale.US).contains("icon")) {
                return decode(href).trim();
            }
        }
        return "";
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            // Attribute names are lowercased, and a repeated attribute keeps the last value found.
            String value = matcher.group(2) != null ? matcher.group(2)
                    : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            attributes.put(matcher.group(1).toLowerCase(Locale.US), value);
        }
        return attributes;
    }

    private static String first(Map<String, String> meta, String... keys) {
        for (String key : keys) {
            String value = meta.get(key);
            // Empty values are skipped so a later key can still supply the field; with no match
            // the result is "", never null.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /** An absolute URL for a link of the page ("" stays ""). */
    private static String resolve(HttpUrl pageUrl, String link) {
        if (link.isEmpty()) {
            return link;
        }
        HttpUrl resolved = pageUrl.resolve(link);
        return resolved == null ? link : resolved.toString();
    }

    /** Replaces the HTML character references of text (&amp;amp;, &amp;#39;, ...). */
    private static String decode(String text) {
        // Text without '&' cannot hold a reference and is returned as it is.
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement = null;
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    // Integer.parseInt throws NumberFormatException on overflow or, for decimal
                    // references, on hex letters, and Character.toChars throws for values outside
                    // Unicode; both are IllegalArgumentExceptions, so the reference is kept as
                    // written.
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                } else if (entity.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                } else {
                    switch (entity.toLowerCase(Locale.US)) {
                        case "amp": replacement = "&"; break;
                        case "lt": replacement = "<"; break;
                        case "gt": replacement = ">"; break;
                        case "quot": replacement = "\""; break;
                        case "apos": replacement = "'"; break;
                        case "nbsp": replacement = " "; break;
                        // Named references outside this list leave replacement null and stay
                        // unchanged.
                        default: break;
                    }
                }
            } catch (IllegalArgumentException e) {
                replacement = null;
            }
            // quoteReplacement keeps '$' and '\' in the replacement from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
