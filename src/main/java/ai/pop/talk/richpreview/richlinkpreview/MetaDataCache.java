/*
 * Process-wide map from the exact URL string to fetched metadata, shared by every RichLinkView.
 * Entries are never removed, and caching the same URL again replaces the earlier entry.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import java.util.HashMap;
import java.util.Map;

public class MetaDataCache {
    private static Map<String, LinkMetaData> cache = new HashMap<>();

    public static LinkMetaData getCached(String url) {
        return cache.get(url);
    }

    public static void cache(String url, LinkMetaData metaData) {
        cache.put(url, metaData);
    }

}
