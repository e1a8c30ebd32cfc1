package tv.renvalio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners. The clip is applied when drawing, so it works for
 * whatever drawable is set, including images set later by the image loader. The bottom or right
 * corners can be kept square.
 */
public class RoundImageView extends ImageView {
  private float rectAdius = 5;
  private boolean disableBottom = false;
  private boolean disableRight = false;

  private final Path clipPath = new Path();
  private final RectF rect = new RectF();

  public RoundImageView(Context context) {
    super(context);
  }

  public RoundImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setRectAdius(float rectAdius) {
    this.rectAdius = rectAdius;
    invalidate();
  }

  /**
   * Keeps the two bottom corners square.
   */
  public void setDisableBottom(boolean disableBottom) {
    this.disableBottom = disableBottom;
    invalidate();
  }

  /**
   * Keeps the two right corners square.
   */
  public void setDisableRight(boolean disableRight) {
    this.disableRight = disableRight;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (rectAdius <= 0) {
      super.onDraw(canvas);
      return;
    }
    float r = rectAdius;
    float topLeft = r;
    float topRight = disableRight ? 0 : r;
    float bottomRight = (disableRight || disableBottom) ? 0 : r;
    float bottomLeft = disableBottom ? 0 : r;
    rect.set(0, 0, getWidth(), getHeight());
    clipPath.reset();
    clipPath.addRoundRect(rect, new float[] {topLeft, topLeft, topRight, topRight,
        bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
    int saveCount = canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    canvas.restoreToCount(saveCount);
  }
}
