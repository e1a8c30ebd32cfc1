/*
 * Builds a vertical LinearLayout whose first child is a header made in code, hidden by a negative
 * top margin equal to its height. The first layout measures the header, hides it, and starts
 * listening to touches on the first ListView child. onTouch, driven by that list's touch events,
 * moves currentStatus from pulling to release-ready to refreshing as the header margin changes.
 * Releasing past margin 0 calls the listener. finishRefreshing stores the time under the refresh
 * id and hides the header again. updateHeaderView redraws both header texts from the status and
 * the stored time.
 */
package tv.renvalio.android.ocher.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh container around a ListView (its child in the layout). Pulling down while the
 * list is at its top reveals a header; releasing it far enough calls the PullToRefreshListener,
 * and the header stays until finishRefreshing(). The time of the last refresh is kept per id given
 * to setOnRefreshListener and shown in the header.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    /**
     * Pull states. STATUS_REFRESH_FINISHED is also the idle state the view starts in.
     */
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_REFRESH_FINISHED = 3;

    /**
     * Key prefix in the default SharedPreferences. The refresh id is appended, e.g. "updated_at7"
     * for id 7, or "updated_at-1" before setOnRefreshListener is called.
     */
    private static final String UPDATED_AT = "updated_at";

    private final LinearLayout header;
    private final TextView descriptionView;
    private final TextView updatedAtView;
    private final SharedPreferences preferences;
    /**
     * How far, in pixels, a drag must go down before it counts as a pull.
     */
    private final int touchSlop;

    private PullToRefreshListener listener;
    private int refreshId = -1;
    private ListView listView;
    /**
     * The negative header height. A top margin of this value places the header just above the
     * view.
     */
    private int hideHeaderHeight;
    /**
     * Ensures the setup in onLayout runs only once.
     */
    private boolean loadOnce = false;
    private int currentStatus = STATUS_REFRESH_FINISHED;
    /**
     * Raw screen Y where the pull started. It is reset when the list reaches its top in the middle
     * of a gesture.
     */
    private float yDown;
    private boolean ableToPull;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new LinearLayout(context);
        header.setOrientation(VERTICAL);
        header.setGravity(Gravity.CENTER);
        // 10 dp converted to pixels, e.g. 20 px at density 2.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding);
        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        updatedAtView = new TextView(context);
        updatedAtView.setGravity(Gravity.CENTER);
        header.addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        header.addView(updatedAtView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Index 0 puts the header above the children from the layout file.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fills in the initial texts while refreshId is still -1.
        updateHeaderView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout that changes size is the first point where the header has a measured
        // height to hide.
        if (changed && !loadOnce) {
            // For example, a 120 px header gives -120.
            hideHeaderHeight = -header.getHeight();
            setHeaderTopMargin(hideHeaderHeight);
            // Only the first ListView child is used. Other children get no pull handling.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ListView) {
                    listView = (ListView) getChildAt(i);
                    listView.setOnTouchListener(this);
                    break;
                }
            }
            loadOnce = true;
        }
    }

    /**
     * @param id keeps a separate "last refreshed" time for each screen using the view.
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        this.listener = listener;
        this.refreshId = id;
        // Redraws the header so it shows the time stored for the new id.
        updateHeaderView();
    }

    public void finishRefreshing() {
        currentStatus = STATUS_REFRESH_FINISHED;
        // The time is stored before updateHeaderView reads it back for display.
        preferences.edit().putLong(UPDATED_AT + refreshId, System.currentTimeMillis()).commit();
        setHeaderTopMargin(hideHeaderHeight);
        updateHeaderView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Decides from the list's position whether this event may move the header. If not, the
        // list handles the event as usual.
        setIsAbleToPull(event);
        if (!ableToPull) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            yDown = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // Measured in raw screen coordinates from yDown, so the list's own movement does not
            // change it.
            int distance = (int) (event.getRawY() - yDown);
            // Moving up while the header is hidden is the list's own scrolling.
            if (distance <= 0 && headerTopMargin() <= hideHeaderHeight) {
                return false;
            }
            // Upward moves and drags shorter than touchSlop are left to the list.
            if (distance < touchSlop) {
                return false;
            }
            // During a refresh, further drags leave the header where it is.
            if (currentStatus != STATUS_REFRESHING) {
                // The header follows at half the drag. With hideHeaderHeight -120, a 300 px drag
                // gives margin 30, which is past 0, so releasing refreshes. A 200 px drag gives
                // -20, which is still only a pull.
                int topMargin = distance / 2 + hideHeaderHeight;
                currentStatus = topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
                setHeaderTopMargin(topMargin);
                updateHeaderView();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        // Any action other than down or move ends a pull, just as up and cancel do.
        default:
            // Released past the threshold: the header is shown in full at margin 0 and the
            // listener is called once. The header stays until finishRefreshing.
            if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                currentStatus = STATUS_REFRESHING;
                setHeaderTopMargin(0);
                updateHeaderView();
                if (listener != null) {
                    listener.onRefresh();
                }
            } else if (currentStatus == STATUS_PULL_TO_REFRESH) {
                // Released short of the threshold: the header is hidden again and no refresh
                // happens.
                currentStatus = STATUS_REFRESH_FINISHED;
                setHeaderTopMargin(hideHeaderHeight);
                updateHeaderView();
            }
            break;
        }
        if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_RELEASE_TO_REFRESH) {
            // While the header is pulled, the list neither scrolls nor keeps a pressed row.
            listView.setPressed(false);
            listView.setFocusable(false);
            listView.setFocusableInTouchMode(false);
            return true;
        }
        return false;
    }

    private void setIsAbleToPull(MotionEvent event) {
        View firstChild = listView.getChildAt(0);
        // An empty list can always be pulled.
        if (firstChild == null) {
            ableToPull = true;
        } else if (listView.getFirstVisiblePosition() == 0
                && firstChild.getTop() >= listView.getPaddingTop()) {
            // On the first event after the list reaches its top, yDown is reset, so the pull
            // distance counts from here rather than from where the finger first went down.
            if (!ableToPull) {
                yDown = event.getRawY();
            }
            ableToPull = true;
        } else {
            // Away from the top, the header is hidden again, except during a refresh, when it must
            // stay visible.
            if (headerTopMargin() != hideHeaderHeight && currentStatus != STATUS_REFRESHING) {
                setHeaderTopMargin(hideHeaderHeight);
            }
            ableToPull = false;
        }
    }

    private int headerTopMargin() {
        // The header was added with LinearLayout.LayoutParams, which are MarginLayoutParams, so
        // the cast holds.
        return ((MarginLayoutParams) header.getLayoutParams()).topMargin;
    }

    private void setHeaderTopMargin(int topMargin) {
        MarginLayoutParams params = (MarginLayoutParams) header.getLayoutParams();
        params.topMargin = topMargin;
        header.setLayoutParams(params);
    }

    private void updateHeaderView() {
        switch (currentStatus) {
        case STATUS_RELEASE_TO_REFRESH:
            descriptionView.setText("释放立即刷新");
            break;
        case STATUS_REFRESHING:
            descriptionView.setText("正在刷新…");
            break;
        default:
            descriptionView.setText("下拉可以刷新");
            break;
        }
        // -1 means no refresh has been recorded for this id.
        long updatedAt = preferences.getLong(UPDATED_AT + refreshId, -1);
        if (updatedAt == -1) {
            updatedAtView.setText("暂未更新过");
        } else {
            updatedAtView.setText("上次更新于 "
                    + DateFormat.format("yyyy-MM-dd kk:mm", updatedAt));
        }
    }
}
