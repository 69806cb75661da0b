/*
 * Publishes up to four launcher shortcuts that open conversations. The constructor fetches
 * ShortcutManager only on API 25 and above. createShortcuts walks the conversations in the given
 * order, builds a ShortcutInfo for each named one with an icon from getConversationIcon, and
 * replaces the app's dynamic shortcuts with that list. Icons come from local images via
 * loadImageBitmap, clipped round, with the bundled contact drawable as fallback.
 */
package ai.pop.talk.utils;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.R;
import ai.pop.talk.model.Conversation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShortcutHelper {
    private Context context;
    private ShortcutManager shortcutManager;
    public ShortcutHelper(Context context){
        this.context = context;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager = context.getSystemService(ShortcutManager.class);
        }
    }

    /**
     * Draws the bitmap onto a new transparent ARGB_8888 bitmap, clipped to a centred circle whose
     * radius is half the shorter side. For example, 200x150 gives centre (100, 75) and radius 75,
     * leaving transparent strips at the sides.
     */
    private static Bitmap toCircleBitmap(Bitmap bitmap) {
        if(bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);

        Path path = new Path();
        path.addCircle(((float)(width/2))
                        , ((float)(height/2))
                , Math.min(width, height) / 2
                , Path.Direction.CCW);

        Canvas canvas = new Canvas(output);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return output;
    }

    public List<ShortcutInfo> createShortcuts(List<Conversation> allConversations) {
        List<ShortcutInfo> shortCutList = new ArrayList<>();
        // Counts only conversations with a name, so ranks run from 1 to 4 in list order. The loop
        // stops after the fourth even below API 25, where nothing is built and an empty list is
        // returned.
        int rank = 0;
        for (Conversation conversation : allConversations) {
            if (TextUtils.isEmpty(conversation.getName())) {
                continue;
            }
            rank = rank+1;
            Intent shortcutIntent = new Intent(context, ConversationDetailsActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.putExtra("conversationId", conversation.getConversationId());
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            shortcutIntent.putExtra("insightsContext", "ShortCut");

            Set<String> categories = new HashSet<>();
            categories.add("android.shortcut.conversation");

            if(Build.VERSION.SDK_INT >= 25) {
                // The conversation id doubles as the shortcut id, and tapping opens
                // ConversationDetailsActivity with that id.
                shortCutList.add(new ShortcutInfo.Builder(context, String.valueOf(conversation.getConversationId()))
                        .setIntent(shortcutIntent)
                        .setRank(rank)
                        .setShortLabel(conversation.getName())
                        .setCategories(categories)
                        .setIcon(getConversationIcon(conversation))
                        .build());
            }
            if(rank == 4)
                break;
        }
        if(Build.VERSION.SDK_INT >= 25) {
            // setDynamicShortcuts replaces every previously published dynamic shortcut, so
            // conversations that leave the top four vanish from the launcher.
            shortcutManager.setDynamicShortcuts(shortCutList);
        }
        return shortCutList;
    }

    private Icon getConversationIcon(Conversation conversation) {
        Bitmap icon = loadImageBitmap(conversation.getImageUrl());
        // When no local image loads, the bundled contact drawable is used as is, without circular
        // clipping.
        if(icon == null || Build.VERSION.SDK_INT < 23) {
            icon = ((BitmapDrawable) ResourceUtils.getDrawable(R.drawable.contact)).getBitmap();
            return Build.VERSION.SDK_INT >= 23 ? Icon.createWithBitmap(icon) : null;
        } else {
            return Build.VERSION.SDK_INT >= 23 ? Icon.createWithBitmap(toCircleBitmap(icon)) : null;
        }
    }

    private Bitmap loadImageBitmap(String imageUrl) {
        // Remote http URLs are not fetched here, so those conversations get the fallback icon.
        // Files under the app's files directory are decoded subsampled to about 200x200, and other
        // paths go through ChatUiUtils.loadBitmap.
        if(imageUrl == null || imageUrl.contains("http")) {
            return null;
        } else if(imageUrl.contains(AppContextHolder.getContext().getFilesDir().getPath())) {
            return UiUtils.decodeSampledBitmap(imageUrl,200,200);
        } else {
            return ChatUiUtils.loadBitmap(imageUrl);
        }
    }
}
