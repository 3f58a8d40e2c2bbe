/*
 * Text view that renders an HTML string with its img tags as pictures and makes each picture
 * tappable. setRichText parses the HTML with getImage as the image getter. getImage returns a grey
 * placeholder at once and swaps in the downloaded picture later, then re-sets the text so the new
 * size is laid out. A ClickableSpan over each picture reports the full list of image srcs and the
 * tapped index.
 */
package garvidor.companyapp.training.Component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

public class RichText extends AppCompatTextView {

    public interface OnRichTextImageClickListener {
        void imageClicked(List<String> imageUrls, int i);
    }

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* shows the text as HTML; a tap on a picture hands the srcs of all the pictures and its index to the listener */
    public void setRichText(String text, OnRichTextImageClickListener listener) {
        // Null text is shown as empty. Html.fromHtml calls getImage once for each img tag while it
        // parses.
        SpannableStringBuilder spanned = new SpannableStringBuilder(Html.fromHtml(text == null ? "" : text, this::getImage, null));
        ImageSpan[] images = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        List<String> imageUrls = new ArrayList<>();
        for (ImageSpan image : images)
            imageUrls.add(image.getSource());
        // Index i pairs each span with the URL taken from the same array position, so the
        // listener's list and index agree.
        for (int i = 0; i < images.length; i++) {
            final int index = i;
            spanned.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.imageClicked(imageUrls, index);
                }
            }, spanned.getSpanStart(images[i]), spanned.getSpanEnd(images[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(spanned);
        // Without this movement method the ClickableSpans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /* a grey square until the picture from src has loaded */
    private Drawable getImage(String src) {
        LevelListDrawable drawable = new LevelListDrawable();
        // Level 0 is the placeholder; level 1 is added when the picture arrives.
        drawable.addLevel(0, 0, new ColorDrawable(Color.LTGRAY));
        drawable.setBounds(0, 0, 100, 100);
        LoadImage.load(src, bitmap -> {
            Drawable picture = new BitmapDrawable(getResources(), bitmap);
            int width = picture.getIntrinsicWidth(), height = picture.getIntrinsicHeight();
            if (getWidth() > 0 && width > getWidth()) {
                // Scales down to the view's width, keeping the ratio: an 800 by 600 picture in a
                // 400-wide view becomes 400 by 300 (600 * 400 / 800). While getWidth() is 0 the
                // natural size is kept.
                height = height * getWidth() / width;
                width = getWidth();
            }
            drawable.addLevel(1, 1, picture);
            drawable.setLevel(1);
            drawable.setBounds(0, 0, width, height);
            // Re-setting the same text makes the view lay out the spans again with the drawable's
            // new bounds.
            setText(getText());
        });
        return drawable;
    }
}
