/*
 * Builds an AspectRatioImageView from an attribute set and a 60x90 drawable, measures it under
 * exact width and height specs and compares the result as "WxH". With a width ratio the view looks
 * up its ancestor through parentId, so the helper gives that ancestor android.R.id.content as its
 * id and 100x300 layout params.
 */
package com.callerio.twicelyricswallpaper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view sizes itself from its XML attributes and a 60x90 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private String measure(String adjust, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        FrameLayout ancestor = new FrameLayout(activity);
        // Without a ratio no parentId is set, and the ancestor keeps its default id and layout
        // params.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
            ancestor.setId(android.R.id.content);
            ancestor.setLayoutParams(new FrameLayout.LayoutParams(100, 300));
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable photo = new ShapeDrawable();
        photo.setIntrinsicWidth(60);
        photo.setIntrinsicHeight(90);
        view.setImageDrawable(photo);
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void followsItsAttributes() {
        // Expected sizes keep the drawable's 2:3 shape: adjusting the height keeps width 200 and
        // gives 200*90/60 = 300; adjusting the width keeps height 60 and gives 60*60/90 = 40; with
        // both, 400x180 fits to 120x180; with the ratio, the width is 0.5*100 = 50 and the height
        // 50*90/60 = 75.
        assertEquals("200x300", measure("height", null, 200, 50));
        assertEquals("40x60", measure("width", null, 500, 60));
        assertEquals("120x180", measure("height|width", null, 400, 180));
        // Limited to half of the 100-pixel-wide ancestor.
        assertEquals("50x75", measure("height|width", "0.5", 400, 400));
    }
}
