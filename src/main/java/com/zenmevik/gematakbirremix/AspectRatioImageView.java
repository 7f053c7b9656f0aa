package com.zenmevik.gematakbirremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class is a custom {@link android.widget.ImageView} that will 
 * resize based on the image that it holds.
 * The width and height can each be fixed or scale to fit the parent
 * view.
 * 
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;

	/**
	 * Constructor called when creating an AspectRatioImageView with no style. 
	 * @param context		The view context.
	 * @param attrs			A set of attributes from either code or XML.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor called when creating an AspectRatioImageView from code or XML.
	 * @param context		The view context.
	 * @param attrs			A set of attributes from either code or XML.
	 * @param defStyle		Style to apply.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The fit mode is a bit set. 1 fits width, 2 fits height and 3 fits both. When the
		// attribute is absent, neither is set.
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0)&1) == 1);
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0)&2) == 2);
		// -1 means there is no ancestor to size against, and the ratio cap below is then skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	/** 
	 * Called to determine the size requirements for this view and all of its children.
	 * @param widthMeasureSpec			Horizontal space requirements as imposed by the parent.
	 * @param heightMeasureSpec			Vertical space requirements as imposed by the parent. 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// The size of the image excluding padding, both height and width. 
		final int wPadding = getPaddingLeft() + getPaddingRight();
		final int hPadding = getPaddingTop() + getPaddingBottom();
		// This is the space left for the image after padding. It can be negative when the padding
		// is larger than the spec size.
		double wNew = wSpecSize - wPadding;
		double hNew = hSpecSize - hPadding;

		// If a ratio other than 1 is used, the image size is also limited by the given ratios.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the parent view from its ID.
			View parent = (View) getParent();
			// Walks up through the ancestors. If none has the ID, parent ends up null and no cap
			// is applied; the window root's parent is not a View, which also ends the walk.
			while (parent != null && (parent.getId() != parentId)) {
				parent = (parent.getParent() instanceof View) ? (View)(parent.getParent()) : null;
			}

			if (parent != null) {
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				if (params != null) {
					// If the width or height in the layout params is available, use it. 
					// (i.e., plain dp that isn't wrap_content or match_parent)
					double thisWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth());
					// Example: an ancestor 400 px wide, widthRatio 0.5 and 20 px of padding give a
					// cap of 180 px.
					final double wRatio = widthRatio*thisWidth - wPadding;

					double thisHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight());
					final double hRatio = heightRatio*thisHeight - hPadding;

					// A cap only ever shrinks the available space, never grows it.
					if (wRatio > 0 && (wNew > wRatio)) {
						wNew = wRatio;
					}
					if (hRatio > 0 && (hNew > hRatio)) {
						hNew = hRatio;
					}
				}
			}
		}

		// The image is also potentially scaled depending on the desired output mode.
		final Drawable img = getDrawable();
		if (img != null) {
			// If both the width and height should be scaled, find the proper scaling factor
			// Keep the aspect ratio unchanged.
			if (fitWidth && fitHeight) {
				final double originalWidth = img.getIntrinsicWidth();
				final double originalHeight = img.getIntrinsicHeight();

				// Intrinsic sizes are -1 for drawables that have none, so those fall back to the
				// parent's own specs.
				if (originalWidth > 0 && originalHeight > 0) {
					// The smaller factor keeps the image inside both limits. Example: a 200x100
					// image in 300x300 gives min(1.5, 3.0) = 1.5, so 300x150. abs keeps the factor
					// non-negative when padding exceeded the space.
					final double scale = Math.min(Math.abs( wNew/originalWidth), Math.abs(hNew/originalHeight));

					// Adding 0.5 before truncating rounds to the nearest pixel.
					final int scaledWidth = (int)(scale*originalWidth + 0.5);
					final int scaledHeight = (int)(scale*originalHeight + 0.5);

					final int wSpec = MeasureSpec.makeMeasureSpec(scaledWidth + wPadding, MeasureSpec.EXACTLY);
					final int hSpec = MeasureSpec.makeMeasureSpec(scaledHeight + hPadding, MeasureSpec.EXACTLY);
					super.onMeasure(wSpec, hSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				// If only the width is scaled, scale by the same aspect ratio.
			} else if (fitWidth) {
				final double originalWidth = img.getIntrinsicWidth();
				if (originalWidth > 0) {
					final double originalHeight = img.getIntrinsicHeight();

					// Height follows the width at the image's own ratio. Example: 300 px wide with
					// a 200x100 image gives 150 px. The width spec is passed through unchanged.
					final int scaledHeight = (int)(0.5 + (wNew * originalHeight)/originalWidth); 

					// Padding is added back because an EXACTLY size includes padding.
					final int hSpec = MeasureSpec.makeMeasureSpec(scaledHeight + hPadding, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, hSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				// If only the height is scaled, scale by the same aspect ratio.
			} else if (fitHeight) {
				final double originalHeight = img.getIntrinsicHeight();
				if (originalHeight > 0) {
					final double originalWidth = img.getIntrinsicWidth();

					// Width follows the height. Example: 150 px high with a 200x100 image gives
					// 300 px.
					final int scaledWidth = (int)(0.5 + (hNew * originalWidth)/originalHeight);

					// Padding is added back for the EXACTLY size.
					final int wSpec = MeasureSpec.makeMeasureSpec(scaledWidth + wPadding, MeasureSpec.EXACTLY);

					super.onMeasure(wSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				// Create a set size.
				// (i.e., not scaled, given a parent scaling ratio value only above.)
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			// If there is no image, just measure the view using the given requirements.	
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
