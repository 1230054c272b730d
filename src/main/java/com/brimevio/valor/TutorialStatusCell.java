/*
 * Builds a horizontal row with a fixed-size picture on the left and, on the right, a text area
 * above a short strip holding a small icon and a date line. The constructor creates every view
 * once and keeps references to the text, picture, icon and date views, so the setters only change
 * those views' content. setText renders markdown to HTML and then to styled text, and setIsRead
 * dims the text and picture together.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.petebevin.markdown.MarkdownProcessor;

public class TutorialStatusCell extends LinearCellView {

    /**
     * Sizes are scaled by CompatibilityTester.compatibilityRatio and truncated by the int cast;
     * with a ratio of 1.5 the padding is 6, the picture frame 150 by 225 and the bottom strip 42
     * high, and with 1.3 the padding is 5 because 5.2 is truncated.
     */
    private static final int LAYOUT_PADDING = (int)((4.f) * CompatibilityTester.compatibilityRatio);
    private static final int IMAGE_RATIO_WIDTH = (int)((100.f) * CompatibilityTester.compatibilityRatio);
    private static final int IMAGE_RATIO_HEIGHT = (int)((150.f) * CompatibilityTester.compatibilityRatio);
    private static final int MINICON_RATIO_HEIGHT = (int)((28.f) * CompatibilityTester.compatibilityRatio);

    private TextView mText;
    private ImageView mImage;
    private ImageView mMinicon;
    private TextView mDate;
    protected NotificationModel mModel;

    public TutorialStatusCell(Context context) {
        super(context);
        final int pad = LAYOUT_PADDING;
        this.setTag("notification_item");

        FrameLayout leftsideLayout = new FrameLayout(context);
        // The left frame has a fixed size, so the picture area does not grow or shrink with the
        // text.
        leftsideLayout.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_RATIO_WIDTH, IMAGE_RATIO_HEIGHT));

        FrameLayout.LayoutParams fl_center_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl_center_params.gravity = Gravity.CENTER;
        mImage = new ImageView(context);
        mImage.setScaleType(ScaleType.FIT_XY);
        mImage.setLayoutParams(fl_center_params);

        leftsideLayout.addView(mImage);
        addView(leftsideLayout);

        LinearLayout rightsideLayout = new LinearLayout(context);
        // Weight 1 gives the right side whatever width is left after the fixed-size picture frame.
        rightsideLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));

        LinearLayout rightVerticalLayout = new LinearLayout(context);
        rightVerticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        rightVerticalLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topLayout = new LinearLayout(context);
        // Weight 1 in the vertical column lets the text area fill the height left above the
        // fixed-height bottom strip.
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        topLayoutParams.setMargins(pad, pad, pad, 0);
        topLayout.setLayoutParams(topLayoutParams);

        mText = new TextView(context);
        LinearLayout.LayoutParams leftTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        leftTextParams.gravity = Gravity.CENTER_VERTICAL;
        mText.setLayoutParams(leftTextParams);
        mText.setTextColor(Color.BLACK);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        mText.setTypeface(ValorTypeface.getTrebuchet());
        mText.setPadding(pad, pad, pad, pad);

        topLayout.addView(mText);
        rightVerticalLayout.addView(topLayout);


        // Bottom layout (icon / date)
        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MINICON_RATIO_HEIGHT));
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setPadding(pad, pad, pad, pad);

        mMinicon = new ImageView(context);
        // Reuses the same centred layout params object already given to the picture.
        mMinicon.setLayoutParams(fl_center_params);

        bottomLayout.addView(mMinicon);

        mDate = new TextView(context);
        mDate.setTextColor(Color.GRAY);
        mDate.setPadding(pad, 0, 0, 0);
        mDate.setTypeface(ValorTypeface.getTrebuchet());
        mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
        bottomLayout.addView(mDate);

        rightVerticalLayout.addView(bottomLayout);
        rightsideLayout.addView(rightVerticalLayout);
        addView(rightsideLayout);
    }

    public void setModel(NotificationModel model) {
        // Only stores the model; none of the cell's views are changed from it.
        mModel = model;
    }

    public void setText(String text) {
        MarkdownProcessor processor = new MarkdownProcessor();
        String modified_text = processor.markdown(text);
        // Markdown is turned into HTML first, and Html.fromHtml then turns that HTML into spans,
        // so tags already in the text, such as the activity's line breaks, appear as formatting.
        mText.setText(Html.fromHtml(modified_text), TextView.BufferType.SPANNABLE);
    }

    public String getText() {
        // Returns the shown text as a plain string, without its styling.
        return mText.getText().toString();
    }
    public void setImage(Drawable image){
        mImage.setImageDrawable(image);
    }
    public void setDate(String text) {
        mDate.setText(text);
    }
    public void setMinicon(Drawable image) {
        mMinicon.setImageDrawable(image);
    }

    public void setIsRead(Boolean is_read) {
        // A read cell shows half-transparent black text and a picture at alpha 127 of 255; an
        // unread one goes back to opaque black and full alpha.
        mText.setTextColor(is_read ? Color.argb(127,0,0,0) : Color.BLACK);
        mImage.setAlpha(is_read ? 127 : 255);
    }

}
