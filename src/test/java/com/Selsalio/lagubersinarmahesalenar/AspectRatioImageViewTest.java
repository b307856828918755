/*
 * Checks AspectRatioImageView's measured size against worked numbers, building the view from an
 * attribute set as inflation would and measuring it with exact specs through a helper that returns
 * "WxH".
 */
package com.Selsalio.lagubersinarmahesalenar;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView measured with its attributes given as a layout gives them. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Shows an image of this size in the view and measures it in exactly width x height; gives "WxH". */
	private static String measure(AspectRatioImageView view, int imageWidth, int imageHeight, int width, int height) {
		// A ShapeDrawable gives the view an intrinsic size without any bitmap.
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(imageWidth);
		image.setIntrinsicHeight(imageHeight);
		view.setImageDrawable(image);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static AspectRatioImageView view(String aspectScale) {
		return new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, aspectScale).build());
	}

	@Test
	public void scalesByWidthByHeightOrToFitInsideTheBounds() {
		// 600x400 in 300 by 1000 expects the width kept and height 300*400/600 = 200; the next
		// expects height 100 kept and width 100*600/400 = 150; 100x100 in 300 by 200 expects the
		// largest square inside, 200x200.
		assertEquals("300x200", measure(view("1"), 600, 400, 300, 1000));
		assertEquals("150x100", measure(view("2"), 600, 400, 1000, 100));
		assertEquals("200x200", measure(view("3"), 100, 100, 300, 200));
	}

	@Test
	public void anAncestorGivenByRelativeToNarrowsTheBounds() {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "3")
						.addAttribute(R.attr.relativeTo, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		// The ancestor with id recycler is 400 wide, and widthRatio 0.5 makes the bounds 200
		// instead of the 300 measured, so the square image comes out 200x200.
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// A plain parent sits between the ancestor and the view, so the lookup by relativeTo must
		// reach past the direct parent.
		ancestor.addView(parent);
		parent.addView(view);
		assertEquals("200x200", measure(view, 100, 100, 300, 300));
	}
}
