/*
 * Callback for a tap on a rich link card, given the tapped view and the card's metadata.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import android.view.View;

public interface LinkClickListener {
    void onClick(View view, LinkMetaData metaData);
}
