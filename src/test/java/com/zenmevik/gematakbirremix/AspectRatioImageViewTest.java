/*
 * Checks how AspectRatioImageView measures itself. It covers how each fitMode scales a 2:1 image
 * inside exact measure specs, and how parentId together with widthRatio caps the size against a
 * named ancestor. Views are built from attribute sets, as inflation would build them.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView built from its attributes, holding a 200x100 image.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A null fitMode or parentId leaves that attribute out, so the view's defaults are exercised;
     * widthRatio is set only together with parentId.
     */
    private AspectRatioImageView view(String fitMode, String parentId, String widthRatio) {

        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (fitMode != null) {

            attributes.addAttribute(R.attr.fitMode, fitMode);
        }
        if (parentId != null) {

            attributes.addAttribute(R.attr.parentId, parentId);
            attributes.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        ShapeDrawable image = new ShapeDrawable();
        // A 200x100 drawable gives a 2:1 ratio, so a width W should come with a height of W/2.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {

        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void fitModesScaleTheImageKeepingItsRatio() {

        // In 300x300 of space the width is the limit: 300 wide gives 150 high.
        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", null, null);
        measure(width, 300, 300);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        // Fitting by height: 150 high gives 300 wide.
        measure(height, 300, 150);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView none = view(null, null, null);
        measure(none, 300, 300);
        // With no fitMode the exact 300 height stands unscaled.
        assertEquals(300, none.getMeasuredHeight());
    }

    @Test
    public void ratioAgainstAnAncestorCapsTheSize() {

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // Ratio 0.5 of the ancestor's 400 gives a cap of 200, so the 300 width shrinks to 200 and
        // the height follows at 100.
        AspectRatioImageView capped = view("width|height", "@id/recycler", "0.5");
        parent.addView(capped);
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window with no such ancestor the walk ends at the root, and nothing is capped.
        AspectRatioImageView uncapped = view("width|height", "@id/title_text", "0.5");
        activity.setContentView(uncapped);
        measure(uncapped, 300, 300);
        assertEquals(300, uncapped.getMeasuredWidth());
    }
}
