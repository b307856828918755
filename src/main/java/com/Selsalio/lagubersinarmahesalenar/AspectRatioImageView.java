/*
 * Measures an ImageView so the drawable keeps its aspect ratio while the view fills the space its
 * parent offers, scaling by width, by height or by both as set by the aspectScale attribute. The
 * constructor reads the flags, the two ratios and an optional ancestor id once. onMeasure first
 * reduces the available size to a fraction of that ancestor's size. It then derives the missing
 * dimension from the drawable's intrinsic size and passes exact specs to ImageView. With no
 * drawable, no usable intrinsic size or no scale flag, it measures as a plain ImageView.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps aspect ratio when scaled, optionally just in one direction.
 */
public class AspectRatioImageView extends ImageView {

      /**
       * Set from the bits of aspectScale, so a value of 3 sets both flags and fits the drawable
       * inside the box. A single flag keeps the incoming spec on that side and derives the other
       * side.
       */
      private final boolean scaleWidth, scaleHeight;
      /**
       * Fractions of the relativeTo ancestor's size that cap this view's content; both default to
       * 1.0, and the cap is skipped when both are exactly 1.0.
       */
      private final double widthRatio, heightRatio;
      /**
       * Resource id of an ancestor to measure against, or -1 when the attribute is absent, which
       * turns the cap off.
       */
      private final int relativeToId;

      public AspectRatioImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
      }

      public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // Values come from the layout attributes, then from defStyle; the TypedArray has to be
            // recycled once read, which the constructor does at its end.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
            // bit 0 scales by the width, bit 1 by the height
            scaleWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x1) == 1;
            scaleHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x2) == 2;
            relativeToId       = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo,-1);
            widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
            heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

            a.recycle();
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                  int pl = getPaddingLeft();
                  int pr= getPaddingRight();
                  int pt = getPaddingTop();
                  int pb = getPaddingBottom();
                  int hpadding = pl + pr;
                  int vpadding = pt + pb;

                  // Content space left after padding; an UNSPECIFIED spec of size 0, or padding
                  // larger than the spec, makes this zero or negative.
                  double w = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
                  double h = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
                  // check if we've to constrain the view size against another view...
                  if ((relativeToId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
                        ViewParent vp = getParent();
                        // Walks up the parents until one has the wanted id; the first match ends
                        // the walk, and if none matches, w and h stay as given.
                        while (vp instanceof View) {
                              View v = (View) vp;
                              if (v.getId() == relativeToId) {
                                    double w2, h2;
                                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                                    if (lp != null) {
                                          // A positive layout_width is a fixed pixel size, while
                                          // MATCH_PARENT and WRAP_CONTENT are negative, so the
                                          // ancestor's last measured width is used instead.
                                          // Example: an ancestor 600 px wide, widthRatio 0.5 and
                                          // 20 px of padding give w2 = 280.
                                          w2 = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio;
                                          w2 -= hpadding;
                                          h2 = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio;
                                          h2 -= vpadding;
                                          // The ancestor can only shrink the space, never grow it,
                                          // and a result of zero or less is ignored.
                                          if (w2 > 0 && w > w2) {
                                                w = w2;
                                          }
                                          if (h2 > 0 && h > h2) {
                                                h = h2;
                                          }
                                    }
                                    break;
                              }
                              vp = vp.getParent();
                        }
                  }

                  Drawable d = getDrawable();

                  if (d != null) {

                        if(scaleWidth && scaleHeight) {

                            // Ask the drawable for it's intrinsic width and height.
                            double iw = d.getIntrinsicWidth();
                            double ih = d.getIntrinsicHeight();

                         if (iw > 0 && ih > 0) {

                               // Math.abs keeps the factors positive if w or h went negative. The
                               // smaller factor fits the drawable inside both bounds: w=300,
                               // h=400, iw=100, ih=200 gives x=3, y=2, s=2, so the content is
                               // 200x400.
                               double x = Math.abs(w / iw);
                               double y = Math.abs(h / ih);
                               double s = Math.min(x,y);
                               // Adding 0.5 before the int cast rounds these positive values to
                               // the nearest pixel; padding is added back because the spec covers
                               // the whole view.
                               int nw = (int)(iw * s + 0.5);
                               int nh = (int)(ih * s + 0.5);
                               super.onMeasure(MeasureSpec.makeMeasureSpec(nw+hpadding, MeasureSpec.EXACTLY),
                                           MeasureSpec.makeMeasureSpec(nh+vpadding, MeasureSpec.EXACTLY));
                        } else {
                               // fallback for intrinsic size not available.
                               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                         }
                      } else if (scaleWidth) {
                            // Ask the drawable for it's intrinsic width and height.
                            double iw = d.getIntrinsicWidth();
                            double ih = d.getIntrinsicHeight();
                            if (iw > 0) {
                                  // The value computed here is the height: the width spec is kept
                                  // and the height follows the drawable's ratio, e.g. w=300,
                                  // iw=100, ih=50 gives 150 plus vertical padding.
                                  int nw = (int)(0.5 + w * ih / iw) + vpadding;
                                  super.onMeasure(widthMeasureSpec,
                                              MeasureSpec.makeMeasureSpec(nw , MeasureSpec.EXACTLY));
                            } else {
                                  // fallback for intrinsic size not available.
                                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            }
                      }
                      else if(scaleHeight) {
                            // Ask the drawable for it's intrinsic width and height.
                            double iw = d.getIntrinsicWidth();
                            double ih = d.getIntrinsicHeight();
                            if (ih > 0) {
                                  // Mirror of the width case: the height spec is kept and the
                                  // width is h * iw / ih rounded, e.g. h=200, iw=160, ih=100 gives
                                  // 320 plus horizontal padding.
                                  int nw = (int)(0.5 + h * iw / ih) + hpadding;
                                  super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
                                              heightMeasureSpec);
                            } else {
                                  // fallback for intrinsic size not available.
                                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            }
                      } else {
                            // fallback for neither scale width nor scale height...
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                      }
                  } else
                  // fallback for no drawable set.
                  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
}
