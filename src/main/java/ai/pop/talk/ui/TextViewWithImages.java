/*
 * A text view that replaces tags such as [img src=name/] in any text it is given with the drawable
 * resource of that name. Each image is scaled to the current line height. Tags with no matching
 * drawable, or overlapped by an image span that reaches outside the tag, are left as plain text.
 */
package ai.pop.talk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context,attrs);

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every setText call, whatever its buffer type, is turned into a spannable with the tags
        // replaced, using the current line height and text color.
        CharSequence span = createSpannable(getContext(), text, getLineHeight(), getCurrentTextColor());
        super.setText(span, BufferType.SPANNABLE);
    }

    private static Spannable createSpannable(Context context, CharSequence source, int size, int generatedColor) {
        Spannable text2 = Spannable.Factory.getInstance().newSpannable(source);
        replaceImageTags(context, text2, size, generatedColor);
        return text2;
    }

    private static boolean replaceImageTags(Context context, Spannable s, int size, int generatedColor) {
        boolean result = false;
        // \Q and \E quote the literal parts. The lazy group takes the name, made of letters,
        // digits and underscores, so "[img src=smile/]" gives "smile".
        Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        Matcher matcher = pattern.matcher(s);
        while(matcher.find()) {
            ImageSpan[] gSpans = s.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            boolean remove = true;
            for(ImageSpan gSpan: gSpans) {
                // Image spans that lie fully inside the tag are removed before the new one is set.
                // One that reaches outside the tag stops the replacement.
                if(s.getSpanStart(gSpan) >= matcher.start() && s.getSpanEnd(gSpan) <= matcher.end())
                    s.removeSpan(gSpan);
                else {
                    remove = false;
                    break;
                }
            }

            String tag = s.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            // getIdentifier returns 0 when no drawable has that name, and the tag then stays as
            // text.
            int resID = context.getResources().getIdentifier(tag, "drawable", context.getPackageName());

            if (remove && resID != 0) {
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge of the tag
                // does not take on the image.
                s.setSpan(createImageSpan(context, resID, size, generatedColor), matcher.start(), matcher.end(), 33);
                result = true;
            }
        }

        return result;
    }

    private static com.facebook.widget.text.span.BetterImageSpan createImageSpan(Context context, int resource, int size, int generatedColor) {
        Drawable drawable = context.getResources().getDrawable(resource);
        // mutate keeps later changes to this drawable's state from reaching other users of the
        // same resource.
        drawable.mutate();
        // The drawable is sized to the line height passed in, so the image matches the text size.
        drawable.setBounds(-1, 0, size, size);
        com.facebook.widget.text.span.BetterImageSpan span = new com.facebook.widget.text.span.BetterImageSpan(drawable, 2);
        return span;
    }
}
