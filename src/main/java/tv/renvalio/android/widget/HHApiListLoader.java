package tv.renvalio.android.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;

import in.renvalio.peterson.api.AbsListApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import tv.renvalio.android.data.CachedData;
import tv.renvalio.android.data.DataMgr;

/**
 * Loads a list api page by page into an adapter. init() starts the first page (or serves the
 * cached list when setUpCache was called), and the next page is requested when the list is
 * scrolled to its end. The adapter always receives the whole list loaded so far.
 *
 * The owner registers the loader with NetworkMgr; only responses of this loader's api instance are
 * handled. Listener callbacks run on the main thread, and never from inside init() or load()
 * themselves, so a listener set right after init() still gets them.
 */
public class HHApiListLoader<T> implements NetworkMgr.OnApiCallFinishedListener {

  public interface OnLoadListener {
    /** Before every request. */
    void onStartLoading();

    /** After a page (or the cached list) went to the adapter. */
    void onLoadingSucceeded();

    /** A request failed. */
    void onLoadingFailed();

    /** There are no more pages: the last page was shorter than the limit, or loadOnce is set. */
    void onLoadingFinished();
  }

  private final IHHListAdapter<T> adapter;
  private final AbsListView listView;
  private final StickyListHeadersListView stickyListView;
  private final AbsListApi<T> api;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private List<T> data = new ArrayList<T>();
  private OnLoadListener onLoadListener;
  private AbsListView.OnScrollListener onScrollListener;

  private boolean loadOnce = false;
  private String cacheKey;
  private long cacheExpireTime;

  /** Offset of the next page to request. */
  private int nextOffset = 0;
  /** Offset of the request in flight. */
  private int requestOffset = 0;
  private boolean loading = false;
  private boolean finished = false;
  /** Set when reload() is called while a later page is in flight: that response is dropped. */
  private boolean dropResponse = false;
  /**
   * After a failure, reaching the end of the list does not request again until the user scrolls,
   * so a failing request is not repeated on every layout pass.
   */
  private boolean waitForUserScroll = false;

  private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState != SCROLL_STATE_IDLE) {
        waitForUserScroll = false;
      }
      if (onScrollListener != null) {
        onScrollListener.onScrollStateChanged(view, scrollState);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      if (!loading && !finished && !waitForUserScroll && totalItemCount > 0
          && firstVisibleItem + visibleItemCount >= totalItemCount) {
        load();
      }
      if (onScrollListener != null) {
        onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
      }
    }
  };

  public HHApiListLoader(IHHListAdapter<T> adapter, AbsListView listView, AbsListApi<T> api) {
    this.adapter = adapter;
    this.listView = listView;
    this.stickyListView = null;
    this.api = api;
  }

  public HHApiListLoader(IHHListAdapter<T> adapter, StickyListHeadersListView listView,
      AbsListApi<T> api) {
    this.adapter = adapter;
    this.listView = null;
    this.stickyListView = listView;
    this.api = api;
  }

  public void setOnLoadListener(OnLoadListener onLoadListener) {
    this.onLoadListener = onLoadListener;
  }

  /** Receives every scroll call of the list; the loader itself owns the list's scroll listener. */
  public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
    this.onScrollListener = onScrollListener;
  }

  /** One request only, no paging. */
  public void setLoadOnce(boolean loadOnce) {
    this.loadOnce = loadOnce;
  }

  /**
   * Keeps the loaded list under key. init() then shows the cached list first and only requests
   * again when it is older than expireTime milliseconds.
   */
  public void setUpCache(String key, long expireTime) {
    this.cacheKey = key;
    this.cacheExpireTime = expireTime;
  }

  /** The live list loaded so far. */
  public List<T> getData() {
    return data;
  }

  /** Replaces the list (the loader's own list may be passed back) and shows it. */
  public void setData(List<T> data) {
    this.data = data == null ? new ArrayList<T>() : data;
    adapter.setListData(new ArrayList<T>(this.data));
  }

  public void init() {
    nextOffset = 0;
    finished = false;
    waitForUserScroll = false;
    if (listView != null) {
      listView.setOnScrollListener(scrollListener);
    } else if (stickyListView != null) {
      stickyListView.setOnScrollListener(scrollListener);
    }

    if (cacheKey != null) {
      CachedData cachedData = CachedData.readFromDatabase(cacheKey);
      if (cachedData != null && cachedData.getData() instanceof List) {
        @SuppressWarnings("unchecked")
        List<T> cachedList = (List<T>) cachedData.getData();
        data = new ArrayList<T>(cachedList);
        boolean fresh = cachedData.getUpdatedAt() >= System.currentTimeMillis() - cacheExpireTime;
        if (fresh) {
          nextOffset = data.size();
          finished = loadOnce || api.getLimit() <= 0 || data.size() % api.getLimit() != 0;
        }
        final List<T> shown = new ArrayList<T>(data);
        final boolean noMore = fresh && finished;
        handler.post(new Runnable() {
          @Override
          public void run() {
            adapter.setListData(shown);
            if (onLoadListener != null) {
              onLoadListener.onLoadingSucceeded();
            }
            if (noMore && onLoadListener != null) {
              onLoadListener.onLoadingFinished();
            }
          }
        });
        if (fresh) {
          return;
        }
      }
    }
    load();
  }

  /** Requests the next page. Does nothing while a page is loading or when there are no more. */
  public void load() {
    if (loading || finished) {
      return;
    }
    loading = true;
    dropResponse = false;
    requestOffset = nextOffset;
    api.setOffset(requestOffset);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (onLoadListener != null) {
          onLoadListener.onStartLoading();
        }
      }
    });
    NetworkMgr.getInstance().startSync(api);
  }

  /** Drops the loaded list and loads again from the first page. */
  public void reload() {
    data = new ArrayList<T>();
    nextOffset = 0;
    finished = false;
    waitForUserScroll = false;
    if (loading) {
      // A first page in flight serves the reload; a later page is dropped and the first page
      // requested when it returns.
      dropResponse = requestOffset != 0;
      return;
    }
    load();
  }

  @Override
  public void onApiCallFinished(ApiCallResponse<?> response) {
    if (response.getApi() != api || !loading) {
      return;
    }
    loading = false;
    if (dropResponse) {
      dropResponse = false;
      load();
      return;
    }

    if (!response.isSucceeded() || response.getData() == null) {
      waitForUserScroll = true;
      if (onLoadListener != null) {
        onLoadListener.onLoadingFailed();
      }
      return;
    }

    @SuppressWarnings("unchecked")
    T[] page = (T[]) response.getData();
    if (requestOffset == 0) {
      data = new ArrayList<T>();
    }
    data.addAll(Arrays.asList(page));
    nextOffset = requestOffset + api.getLimit();
    // An api without a limit is not paged.
    finished = loadOnce || api.getLimit() <= 0 || page.length < api.getLimit();

    adapter.setListData(new ArrayList<T>(data));

    if (cacheKey != null) {
      CachedData cachedData = new CachedData();
      cachedData.setData(new ArrayList<T>(data));
      cachedData.setUpdatedAt(System.currentTimeMillis());
      cachedData.save(DataMgr.getInstance(), cacheKey);
    }

    if (onLoadListener != null) {
      onLoadListener.onLoadingSucceeded();
    }
    if (finished && onLoadListener != null) {
      onLoadListener.onLoadingFinished();
    }
  }
}
