package tv.renvalio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose touch scrolling can be switched off (taps still reach the rows), and whose
 * scroll offset can be read from outside.
 */
public class HHListView extends ListView {
  private boolean scrollable = true;

  public HHListView(Context context) {
    super(context);
  }

  public HHListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HHListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (!scrollable && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public int computeVerticalScrollOffset() {
    return super.computeVerticalScrollOffset();
  }
}
