/*
 * Sizes an ImageView so it follows the aspect ratio of its drawable, with the available space
 * optionally capped by a fraction of an ancestor's size. The constructor reads the mode bits, the
 * ratios and the ancestor id from XML attributes once. onMeasure starts from the offered space
 * minus padding and shrinks it to widthRatio and heightRatio of the matching ancestor's size. It
 * then scales the drawable's intrinsic size into that space. When there is no drawable, the
 * drawable has no positive intrinsic size, or aspectMode is 0, measuring falls back to the normal
 * ImageView logic.
 */
package com.belvotor.laguviavallenlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags set means the image is fitted inside both sides, and a single flag derives the
     * other side from the image's ratio.
     */
    private final boolean  useWidthRatio,
                           useHeightRatio;
    private final int      relativeToId;
    /**
     * Fractions of the ancestor's width and height, both defaulting to 1.0. If both stay 1.0,
     * onMeasure never looks up the ancestor, even when relativeTo is set.
     */
    private final double   widthRatio,
                           heightRatio;

    // -----------------------------------------------------------------

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Delegates with defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    // -----------------------------------------------------------------

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled after the last read, which happens at the end of this
        // constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit mask: bit 1 enables the width ratio and bit 2 the height ratio.
        // Value 3 fits the image inside both sides, and the default 0 leaves normal ImageView
        // measuring.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor to size against; onMeasure skips the ancestor lookup for it.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        // The float attributes are widened to double for the size arithmetic in onMeasure.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    // -----------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // vWidth and vHeight start as the offered sizes and are overwritten only in the branches
        // that compute a scaled side.
        int  vWidthMode = MeasureSpec.getMode(widthMeasureSpec),
                  vHeightMode = MeasureSpec.getMode(heightMeasureSpec),

                  vWidth = MeasureSpec.getSize(widthMeasureSpec),
                  vHeight = MeasureSpec.getSize(heightMeasureSpec);

        // check padding for width and height
        int  vHzPadding = getPaddingLeft() + getPaddingRight(),
                  vVtPadding = getPaddingTop() + getPaddingBottom();

        // subtract padding width and height from view width and height to get drawable area dimensions
        double  vWidthMultiplier = MeasureSpec.getSize(widthMeasureSpec) - vHzPadding,
                     vHeightMultiplier = MeasureSpec.getSize(heightMeasureSpec) - vVtPadding;

        // Example: with relativeTo set and widthRatio 0.5, the ancestor walk runs, but with both
        // ratios at 1.0 it is skipped.
        if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // get the parent views (you must pass in the resource id of one of these)
            View v = (View) getParent();

            // Walks up from the direct parent and stops at the first ancestor whose id matches, or
            // at a parent that is not a View.
            while (v != null)
            {
                if (v.getId() == relativeToId)
                {
                    ViewGroup.LayoutParams vParamsRelative = v.getLayoutParams();

                    if (vParamsRelative != null)
                    {
                        double  vX, vY;

                        // A fixed layout width in pixels is positive and takes precedence.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead, and that can still be 0 before its first
                        // measure pass.
                        if (vParamsRelative.width > 0)
                        {
                            vX = vParamsRelative.width;
                        }
                        else
                        {
                            vX = v.getMeasuredWidth();
                        }

                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives vX = 480.
                        vX *= widthRatio;
                        vX -= vHzPadding;

                        if (vParamsRelative.height > 0)
                        {
                            vY = vParamsRelative.height;
                        }
                        else
                        {
                            vY = v.getMeasuredHeight();
                        }

                        vY *= heightRatio;
                        vY -= vVtPadding;

                        // The cap can only lower the available size and is ignored when it comes
                        // out zero or negative. Example: an offered 600 becomes 480, while an
                        // offered 400 stays 400.
                        if (vX > 0.0 && vWidthMultiplier > vX)
                        {
                            vWidthMultiplier = vX;
                        }

                        if (vY > 0.0 && vHeightMultiplier > vY)
                        {
                            vHeightMultiplier = vY;
                        }
                    }
                    // Only the first matching ancestor is used, even when it has no layout params.
                    break;
                }
                else
                {
                    // The root view's parent is not a View, which ends the walk with null.
                    v = v.getParent() instanceof View ? (View)v.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (useWidthRatio && useHeightRatio)
            {
                // get image's intrinsic dimensions
                double  vImageWidth = d.getIntrinsicWidth(),
                             vImageHeight = d.getIntrinsicHeight();

                // The smaller of the two scale factors is used so the image fits both sides.
                // Example: 480x300 available and a 200x100 image give factors 2.4 and 3.0, so the
                // scale is 2.4. Math.abs turns a negative available size, where padding exceeds
                // the offer, into its magnitude.
                if (vImageWidth > 0.0 && vImageHeight > 0.0)
                {
                    // multiply image's intrinsic dimensions accordingly
                    double vMultiplier = Math.min(Math.abs(vWidthMultiplier / vImageWidth), Math.abs(vHeightMultiplier / vImageHeight));

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel, so 480x240 stays 480x240.
                    vWidth = (int) (vImageWidth * vMultiplier  + 0.5);
                    vHeight = (int) (vImageHeight * vMultiplier  + 0.5);

                    // Padding is added back, and EXACTLY makes the ImageView keep this size
                    // instead of resolving its own.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(vHzPadding + vWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(vVtPadding + vHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                double vImageWidth = d.getIntrinsicWidth();

                if (vImageWidth > 0.0)
                {
                    // Height follows the available width. Example: 480 px available and a 200x100
                    // image give (100 * 480 / 200) + 0.5 = 240. The width spec is passed through
                    // unchanged.
                    vHeight = (int) (d.getIntrinsicHeight() * vWidthMultiplier / vImageWidth  + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vVtPadding + vHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                double vImageHeight = d.getIntrinsicHeight();

                if (vImageHeight > 0.0)
                {
                    // Mirror of the width case. Example: 240 px of available height and a 200x100
                    // image give a width of 480.
                    vWidth = (int) (d.getIntrinsicWidth() * vHeightMultiplier / vImageHeight  + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(vHzPadding + vWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // aspectMode 0 reaches this branch, and measuring is left entirely to ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // Without a drawable there is no intrinsic ratio to follow.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
