/*
 * Clips the ImageView's normal drawing to a circle centred in the view, then strokes a ring over
 * its edge; the setters only store a value and invalidate, so onDraw picks it up on the next pass.
 */
package tv.renvalio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle, with an optional ring around it. The clip is applied when
 * drawing, so it works for any drawable, including images set later by the image loader.
 */
public class CircleImageView extends ImageView {
  private int borderColor = Color.BLACK;
  private int borderWidth = 0;

  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path clipPath = new Path();

  public CircleImageView(Context context) {
    super(context);
  }

  public CircleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setBorderColor(int borderColor) {
    this.borderColor = borderColor;
    invalidate();
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float cx = getWidth() / 2f;
    float cy = getHeight() / 2f;
    // Radius comes from the shorter side: a 100x60 view gives cx 50, cy 30, radius 30.
    float radius = Math.min(cx, cy);
    // A view not laid out yet has zero size, so nothing is drawn.
    if (radius <= 0) {
      return;
    }
    clipPath.reset();
    // The picture circle shrinks by borderWidth: radius 30 with width 4 leaves 26.
    clipPath.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
    // Saving and restoring keeps the clip off the ring drawn below.
    int saveCount = canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    canvas.restoreToCount(saveCount);

    if (borderWidth > 0) {
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setColor(borderColor);
      borderPaint.setStrokeWidth(borderWidth);
      // A stroke is centred on its circle, so radius 28 with width 4 fills 26 to 30, meeting the
      // picture edge and the view edge.
      canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
    }
  }
}
