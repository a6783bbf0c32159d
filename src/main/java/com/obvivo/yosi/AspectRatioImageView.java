package com.obvivo.yosi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*******************************************************************************
* AspectRatioImageView
* --------------------
*
* An ImageView which derives one or both of its dimensions from the aspect
* ratio of the image displayed by the
* ImageView.
*
******************************************************************************/

public class AspectRatioImageView extends ImageView {

    /*
     * adjustWidth
     * -----------
     * If the available width should be used to compute the height from the
     * image aspect ratio.
     */
    private final boolean adjustWidth;

    /*
     * adjustHeight
     * ------------
     * If the available height should be used to compute the width from the
     * image aspect ratio.
     */
    private final boolean adjustHeight;

    /*
     * referenceViewId
     * ---------------
     * The view ID for the ancestor view to use as the reference view when
     * limiting the width and/or height for this AspectRatioImageView.
     */
    private final int referenceViewId;

    /*
     * widthRatio
     * ----------
     * Multiplied by the width of the reference view to limit the width
     * available to this image view.
     */
    private final double widthRatio;

    /*
     * heightRatio
     * -----------
     * Multiplied by the height of the reference view to limit the height
     * available to this image view.
     */
    private final double heightRatio;

    /*
     * AspectRatioImageView
     * --------------------
     *
     * Constructor for AspectRatioImageView, used when this view is inflated
     * from an XML view definition.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /*
     * AspectRatioImageView
     * --------------------
     *
     * Constructor for AspectRatioImageView with a default style.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 1 sets adjustWidth, 2 sets adjustHeight, 3 sets both, and the
        // default 0 sets neither.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no reference view and skips the ancestor lookup in onMeasure.
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must not be read after recycle.
        array.recycle();
    }

    /*
     * onMeasure
     * ---------
     *
     * Computes the measure specs so that the width and/or height match the
     * aspect ratio of the content, then performs the ImageView measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate the space left for content, discounting padding:
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The remaining space is kept as a double so the ratio math below only truncates at the
        // final cast.
        double widthLeft = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double heightLeft = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (referenceViewId != View.NO_ID) {
            // With both ratios exactly 1.0 the lookup is skipped, so the reference view never
            // limits the space.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // Locate the reference view for this view:
                View referenceView;
                // Walks up until a parent that is not a View, usually the view root; only the
                // nearest ancestor with the matching id is used.
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                    if (!(parent instanceof View)) {
                        break;
                    }
                    referenceView = (View)parent;
                    if (referenceView.getId() == referenceViewId) {
                        // Found the reference view, get its size:
                        ViewGroup.LayoutParams layoutParams = referenceView.getLayoutParams();
                        if (layoutParams != null) {
                            // Determine what to adjust the provided space by:
                            double widthAdjustment;
                            // A fixed layout size (> 0) wins; MATCH_PARENT and WRAP_CONTENT are
                            // negative, so the last measured size is used instead, which is 0
                            // before the reference view's first measure. Example: width 400,
                            // widthRatio 0.5, horizontal padding 20 gives 400 * 0.5 - 20 = 180.
                            if (layoutParams.width > 0) {
                                widthAdjustment = layoutParams.width * widthRatio -
                                        paddingWidth;
                            } else {
                                widthAdjustment = referenceView.getMeasuredWidth() *
                                        widthRatio - paddingWidth;
                            }
                            double heightAdjustment;
                            if (layoutParams.height > 0) {
                                heightAdjustment = layoutParams.height * heightRatio -
                                        paddingHeight;
                            } else {
                                heightAdjustment = referenceView.getMeasuredHeight() *
                                        heightRatio - paddingHeight;
                            }

                            // Adjust the space left for this content:
                            if (heightAdjustment > 0 && heightLeft > heightAdjustment) {
                                heightLeft = heightAdjustment;
                            }
                            if (widthAdjustment > 0 && widthLeft > widthAdjustment) {
                                widthLeft = widthAdjustment;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Adjust the width and/or height as needed:
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                // Scale both dimensions to fit the space left:
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to plain
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps the factors non-negative when padding exceeds the spec size.
                    // Example: space 300 x 200, image 100 x 50 gives factors 3 and 4; the smaller,
                    // 3, yields 300 x 150 plus padding. Adding 0.5 before the cast rounds to
                    // nearest.
                    double widthFactor = Math.abs(widthLeft / intrinsicWidth);
                    double heightFactor = Math.abs(heightLeft / intrinsicHeight);
                    double sizeFactor = Math.min(widthFactor, heightFactor);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicWidth * sizeFactor + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicHeight * sizeFactor + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Derive the height from the width:
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and the height is forced EXACTLY.
                    // Example: widthLeft 300, image 120 x 80 gives 300 * 80 / 120 = 200, plus
                    // vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)((widthLeft * (drawable.getIntrinsicHeight()) / intrinsicWidth) + 0.5) +
                                            paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Derive the width from the height:
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the case above: the height spec is kept and the width is forced
                    // EXACTLY from heightLeft.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)((heightLeft * (drawable.getIntrinsicWidth()) / intrinsicHeight) + 0.5) +
                                            paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Do not adjust either width or height:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio, so the view measures as a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
