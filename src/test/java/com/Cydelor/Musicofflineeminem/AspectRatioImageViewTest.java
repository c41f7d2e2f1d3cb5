package com.Cydelor.Musicofflineeminem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A 600x400 drawable in a view with 10 px padding on each side, inside an ancestor 400 x 1000 px. */
	private AspectRatioImageView measure(String fitMode, String widthRatio, int specWidth, int specHeight) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, fitMode)
				.addAttribute(R.attr.ratioView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, "1.0")
				.build();
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setPadding(10, 10, 10, 10);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizesToDrawableRatioInEachFitMode() {
		// width fit: 300 wide less padding 280, height 280 * 400 / 600 = 187 plus padding
		View width = measure("width", "1.0", 300, 900);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(207, width.getMeasuredHeight());
		// height fit: 200 high less padding 180, width 180 * 600 / 400 = 270 plus padding
		View height = measure("height", "1.0", 900, 200);
		assertEquals(290, height.getMeasuredWidth());
		assertEquals(200, height.getMeasuredHeight());
		// both: the ancestor caps the width at 400 * 0.5 - 20 = 180, so 180 x 120 plus padding
		View both = measure("width|height", "0.5", 900, 900);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(140, both.getMeasuredHeight());
		// both, with no height limit as in a vertical scroll: the width alone decides
		both = measure("width|height", "1.0", 300, 900);
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(207, both.getMeasuredHeight());
	}
}
