/*
 * Adds elastic pull gestures to a ListView: dragging down at the top grows a header that triggers
 * a refresh, and dragging up at the bottom grows the footer's bottom margin to trigger loading
 * more. onTouchEvent turns finger movement into header height or footer margin and switches the
 * hints through the normal, ready and loading states; on release it may fire the listener, and
 * computeScroll animates the height or margin back with one shared Scroller. The pullRefreshing
 * and pullLoading flags hold a running request until stopRefresh or stopLoadMore clears it. The
 * view takes its own scroll callbacks and forwards them to an outside listener.
 */
package cn.selvenor.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.selvenor.R;

/**
 * ListView with a pull-down-to-refresh header and a pull-up (or tap) to load more footer.
 *
 * The header is added as the list's first row, so item positions given to an OnItemClickListener
 * count it: read rows through parent.getItemAtPosition(position) or getAdapter().getItem(position).
 * The header and the footer are not selectable. After onRefresh / onLoadMore the owner calls
 * stopRefresh / stopLoadMore when its data has come in.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Which of the two the shared Scroller is currently animating; computeScroll reads it through
	 * scrollBack.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	/**
	 * Length in milliseconds of every snap-back animation.
	 */
	private static final int SCROLL_DURATION = 400;
	/** Pull distance (dp) past which the footer loads more when released. */
	private static final int PULL_LOAD_MORE_DELTA_DP = 50;
	/** Finger movement is divided by this, so the pull feels heavy. */
	private static final float OFFSET_RADIO = 1.8f;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Last raw y of the finger; -1 means no gesture is in progress, so the first event seen starts
	 * one even when ACTION_DOWN did not arrive here.
	 */
	private float lastY = -1;
	private Scroller scroller;
	private int scrollBack;
	private OnScrollListener scrollListener;
	private XListViewListener xListViewListener;
	/**
	 * Count from the last onScroll, which includes the header and footer rows, so totalItemCount -
	 * 1 is the footer's position.
	 */
	private int totalItemCount;
	private int pullLoadMoreDelta;

	// header
	private View headerContainer;
	private View headerContent;
	private ImageView headerArrow;
	private ProgressBar headerProgressBar;
	private TextView headerHint;
	private TextView headerTime;
	/**
	 * Measured height of the header's content, 0 until first layout; while it is 0 no pull can
	 * reach the ready state or start a refresh.
	 */
	private int headerContentHeight;
	private int headerState = STATE_NORMAL;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	// footer
	private View footerView;
	private View footerContent;
	private ProgressBar footerProgressBar;
	private TextView footerHint;
	private boolean footerAdded = false;
	private boolean enablePullLoad;
	private boolean pullLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		// Registers on the base class directly, since this class's override only stores an outside
		// listener; without it no scroll callbacks, and no totalItemCount, would arrive.
		super.setOnScrollListener(this);
		pullLoadMoreDelta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				PULL_LOAD_MORE_DELTA_DP, getResources().getDisplayMetrics());

		LayoutInflater inflater = LayoutInflater.from(context);
		View headerView = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContainer = headerView.findViewById(R.id.xlistview_header_container);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgressBar = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// Added with no data and not selectable, so it takes list position 0.
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// Load-more is off until the owner turns it on.
		setFooterVisible(false);

		// The content height is unknown until layout, so it is read here; the listener stays
		// registered and keeps the latest non-zero value.
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (headerContent.getHeight() > 0) {
							headerContentHeight = headerContent.getHeight();
						}
					}
				});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after the header, so it stays the last row.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(XListViewListener listener) {
		this.xListViewListener = listener;
	}

	/**
	 * Turns pull-down refresh on or off.
	 */
	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// The flag alone blocks the gesture; hiding the content only hides the arrow and hint
		// while keeping their space.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows or hides the load-more footer (call it with whether more pages exist).
	 */
	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Turning off also drops the tap handler and any leftover pull margin, so a hidden footer
		// cannot start a load.
		if (!enable) {
			setFooterVisible(false);
			footerView.setOnClickListener(null);
			setFooterBottomMargin(0);
		} else {
			// Clears a load still marked as running, so the shown footer accepts taps again.
			pullLoading = false;
			setFooterVisible(true);
			setFooterState(STATE_NORMAL);
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!pullLoading) {
						startLoadMore();
					}
				}
			});
		}
	}

	/**
	 * Ends a refresh: the header slides back out of sight.
	 */
	public void stopRefresh() {
		// When no refresh runs this changes nothing, so extra calls are ignored.
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/**
	 * Ends a load-more: the footer shows its normal hint again.
	 */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Shows the time of the last refresh under the header hint.
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(getResources().getString(R.string.xlistview_header_last_time) + time);
		headerTime.setVisibility(View.VISIBLE);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header takes precedence: it moves while the list is at its top and either the
			// finger goes down or the header is already partly open, so pushing up first closes
			// it.
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// With OFFSET_RADIO 1.8, a 36 px finger move opens the header by 20 px.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// The footer takes the reversed delta, so moving up 18 px adds 10 px of bottom
				// margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// ACTION_UP / ACTION_CANCEL
			lastY = -1;
			// On release at the top, a header opened past its content height starts a refresh;
			// either way it then snaps back.
			if (getFirstVisiblePosition() == 0) {
				if (enablePullRefresh && !pullRefreshing && headerContentHeight > 0
						&& getHeaderVisibleHeight() > headerContentHeight) {
					pullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (xListViewListener != null) {
						xListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == totalItemCount - 1) {
				// Release past pullLoadMoreDelta (50dp) starts loading only when none is running;
				// the margin always springs back.
				if (enablePullLoad && !pullLoading && getFooterBottomMargin() > pullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The base list still handles every event, so normal scrolling and clicks keep working
		// during the gesture.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the animation runs, each frame copies its current value to the header height or
		// footer margin and schedules another frame.
		if (scroller.computeScrollOffset()) {
			if (scrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(scroller.getCurrY());
			} else {
				setFooterBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	private void startLoadMore() {
		pullLoading = true;
		setFooterState(STATE_LOADING);
		if (xListViewListener != null) {
			xListViewListener.onLoadMore();
		}
	}

	private void updateHeaderHeight(float delta) {
		// The cast drops fractions, so moves under one unit have no effect; the setter clamps the
		// result at 0.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!pullRefreshing) {
			// Ready only once the header is opened beyond its full content height; during a
			// refresh the loading state is left as it is.
			setHeaderState(headerContentHeight > 0 && getHeaderVisibleHeight() > headerContentHeight
					? STATE_READY : STATE_NORMAL);
		}
		// keep the list at its top while the header is pulled
		setSelection(0);
	}

	/**
	 * Slides the header back: fully out of sight, or to its full height while a refresh runs.
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		// During a refresh a header at or below content height stays put, keeping the spinner in
		// view.
		if (pullRefreshing && height <= headerContentHeight) {
			return;
		}
		// Example: refreshing with content 60 px and visible 90 px animates from 90 to 60; not
		// refreshing, it animates from 90 to 0.
		int finalHeight = pullRefreshing ? headerContentHeight : 0;
		scrollBack = SCROLLBACK_HEADER;
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The setter clamps at 0, but the state check uses this unclamped value.
		int height = getFooterBottomMargin() + (int) delta;
		if (!pullLoading) {
			setFooterState(height > pullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			scrollBack = SCROLLBACK_FOOTER;
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private int getHeaderVisibleHeight() {
		// The header's pulled-open amount is stored as its container's layout height.
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		headerContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Skipping repeats avoids resetting the arrow and hint on every move event.
		if (state == headerState) {
			return;
		}
		switch (state) {
		case STATE_READY:
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setRotation(180f);
			headerProgressBar.setVisibility(View.INVISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_LOADING:
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgressBar.setVisibility(View.VISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_loading);
			break;
		default:
			headerArrow.setVisibility(View.VISIBLE);
			headerArrow.setRotation(0f);
			headerProgressBar.setVisibility(View.INVISIBLE);
			headerHint.setText(R.string.xlistview_header_hint_normal);
			break;
		}
		headerState = state;
	}

	private int getFooterBottomMargin() {
		// The cast requires the footer content's parent to be a LinearLayout.
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = margin < 0 ? 0 : margin;
		footerContent.setLayoutParams(lp);
	}

	private void setFooterVisible(boolean visible) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		// Height 0 plus GONE collapses the footer row, which stays in the list.
		lp.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		footerContent.setLayoutParams(lp);
		footerContent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setFooterState(int state) {
		switch (state) {
		case STATE_READY:
			footerProgressBar.setVisibility(View.INVISIBLE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_footer_hint_ready);
			break;
		case STATE_LOADING:
			footerProgressBar.setVisibility(View.VISIBLE);
			// Loading hides the hint without changing its text.
			footerHint.setVisibility(View.INVISIBLE);
			break;
		default:
			footerProgressBar.setVisibility(View.INVISIBLE);
			footerHint.setVisibility(View.VISIBLE);
			footerHint.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
	}

	/**
	 * Callbacks of the pull gestures.
	 */
	public interface XListViewListener {
		/** The header was pulled down and released: reload from the first page. */
		void onRefresh();

		/** The footer was pulled up or tapped: load the next page. */
		void onLoadMore();
	}
}
