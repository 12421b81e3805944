/*
 * A RecyclerView that wraps whatever adapter it is given in an inner adapter, which shows the
 * header views first, then the wrapped items, then the footer views. The header and footer lists
 * are shared with that wrapper, and the wrapped adapter's change notifications are forwarded with
 * positions shifted by the header count. A scroll listener asks a load-more callback for data when
 * the last visible position nears the end. setAdapter appends a load-more footer when load more is
 * enabled, so setEnableLoadMore, setLoadMoreFooter and setLayoutManager must come before it to
 * take effect. Grid layouts give headers and footers a full row, fling speed can be scaled, and
 * touches that land on no child are reported.
 */
package cn.gov.brinotia.main.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.gov.brinotia.main.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class myRecyclerView extends RecyclerView {

    /**
     * Header views in display order; a header's index in this list is also the offset of its view
     * type in the wrapper, and the same list object is handed to every wrapper built by
     * setAdapter.
     */
    List<View> mHeaderList;
    /**
     * 底部视图集合
     */
    List<View> mFooterList;
    /**
     * 是否允许加载进度
     */
    boolean isEnableLoadMore = false;
    /**
     * 包装头部、底部视图的适配器
     */
    TyListAdapter mTyListAdapter;
    /**
     * 是否正在加载更多
     */
    boolean isLoadingMore;
    /**
     * 当前是否还有更多数据 - 默认允许
     */
    boolean isHasMore = true;
    /**
     * 加载进度视图
     */
    View mLoadMoreFooter;
    /**
     * 下拉刷新头
     */
    View mPullRefreshHeader;
    /**
     * 是否启用下拉刷新
     */
    boolean isEnablePullRefresh = true;
    /**
     * 监听列表项条目选中 - 观察者
     */
    OnItemSelectedListener mOnItemSelectedListener;
    /**
     * 监听当前列表适配器更新（数据）- 观察者
     */
    RecyclerView.AdapterDataObserver mAdapterDataObserver;
    /**
     * 加载更多 - 接口监听
     */
    OnLoadMoreListener mOnLoadMoreListener;
    /**
     * 监听列表没有子View被点击
     */
    OnNoChildClick mOnNoChildClick;

    public myRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end up here, so the lists, the data observer and the scroll
        // listener exist before any setter or setAdapter call.
        init();
    }

    public myRecyclerView(Context context) {
        this(context, null);
    }

    public myRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Multiplier applied to both fling velocities; 1.0 leaves flinging unchanged.
     */
    private double mFlingScale = 1.0;

    public void setFlingScale(double scale) {
        this.mFlingScale = scale;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Scaled velocities are cast back to int, which truncates toward zero: scale 0.5 with
        // velocity 3001 gives 1500.
        return super.fling((int) (velocityX * mFlingScale), (int) (velocityY * mFlingScale));
    }

    /**
     * 设置列表没有子View被点击
     */
    public void setOnNoChildClick(OnNoChildClick onNoChildClick) {
        this.mOnNoChildClick = onNoChildClick;
    }

    private void init() {
        mHeaderList = new ArrayList<>();
        mFooterList = new ArrayList<>();
        // Registered on the wrapped adapter by setAdapter, so it fires for the inner adapter's own
        // notifications, which are in inner positions and are re-sent to the wrapper.
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // 刷新包含：头 - 列表 - 底
                // 静止状态或未在计算布局时刷新
                if (myRecyclerView.this.getScrollState() == RecyclerView.SCROLL_STATE_IDLE || !isComputingLayout()) {
                    mTyListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // 此方法在（item）条目变化时调用如：选中 - 取消选中
                mTyListAdapter.notifyItemRangeChanged(mHeaderList.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                //  更新项
                mTyListAdapter.notifyItemRangeChanged(mHeaderList.size() + positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // 插入项
                mTyListAdapter.notifyItemRangeInserted(mHeaderList.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // 移除项
                mTyListAdapter.notifyItemRangeRemoved(mHeaderList.size() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // 移动
                mTyListAdapter.notifyItemMoved(mHeaderList.size() + fromPosition, mHeaderList.size() + toPosition);
            }
        };

        // 监听内容滚动，根据实际位置（可视范围内的索引）判定
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // After setHasMore(false) the whole end-of-list check is skipped, so no load-more
                // callback can fire.
                if (isHasMore) {
                    int lastVisibleItem = 0;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int orientation = -1;
                    // GridLayoutManager is a LinearLayoutManager, so grids take this branch; any
                    // other manager leaves lastVisibleItem at 0 and orientation at -1, which later
                    // takes the horizontal branch.
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager llManager = (LinearLayoutManager) layoutManager;
                        lastVisibleItem = llManager.findLastVisibleItemPosition();
                        orientation = llManager.getOrientation();
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        orientation = staggeredGridLayoutManager.getOrientation();

                        // 获取各列最后一个可见的item position，取最大值
                        int[] mLastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                        staggeredGridLayoutManager.findLastVisibleItemPositions(mLastPositions);
                        // Each span reports its own last visible position, so the largest wins:
                        // spans reporting 7 and 9 give 9.
                        lastVisibleItem = mLastPositions[0];
                        for (int i = 1; i < mLastPositions.length; i++) {
                            if (mLastPositions[i] > lastVisibleItem) {
                                lastVisibleItem = mLastPositions[i];
                            }
                        }
                    }

                    // 距离末尾4项以内时触发加载
                    int totalItemCount = myRecyclerView.this.getLayoutManager().getItemCount();

                    // 页面内容已占满：可滚动时才进行刷新
                    if (lastVisibleItem >= totalItemCount - 4) {
                        // Reached when the last visible position is within four of the end; the
                        // count comes from the layout manager, so it is the wrapper's count with
                        // headers and footers. With 20 positions, last visible 16 qualifies, since
                        // 16 >= 20 - 4, and 15 does not.
                        boolean isRefreshing = false;
                        // dy>=0 表示向底部滚动
                        if (orientation == RecyclerView.VERTICAL) {
                            // The view must still be able to scroll further down, so nothing fires
                            // once the list is at its very bottom or when all content fits on
                            // screen; dy of zero counts as downward.
                            if (ViewCompat.canScrollVertically(myRecyclerView.this, 1) && dy >= 0) {
                                isRefreshing = true;
                            }
                        } else {
                            // 手指向左滑动：dx大于等于0
                            if (ViewCompat.canScrollHorizontally(myRecyclerView.this, 1) && dx >= 0) {
                                // Horizontal lists, and managers whose orientation stayed -1, use
                                // the horizontal scroll ability and dx instead.
                                isRefreshing = true;
                            }
                        }

                        // 待滚动 - 手指方向正确
                        if (isRefreshing) {
                            // 状态正确 - 并且接口不为空
                            if (!isLoadingMore && mOnLoadMoreListener != null) {
                                // Nothing here sets isLoadingMore, so the callback fires on every
                                // qualifying scroll event until the receiver calls
                                // setLoadingMore(true). The adapter passed is the wrapper
                                // installed by setAdapter, not the adapter given to it.
                                mOnLoadMoreListener.onLoadMore(myRecyclerView.this, myRecyclerView.this.getAdapter());
                            }
                        }
                    }
                }
            }
        });
    }

    public void setHasMore(boolean more) {
        this.isHasMore = more;
    }

    /**
     * 设置加载更多状态
     */
    public void setLoadingMore(boolean loadingMore) {
        // The load-more check reads this flag; while it is true the callback is suppressed.
        this.isLoadingMore = loadingMore;
    }

    /**
     * 是否正在加载更多
     */
    public boolean getLoadingMore() {
        return isLoadingMore;
    }

    /**
     * 设置加载更多监听
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.mOnLoadMoreListener = loadMoreListener;
    }

    /**
     * 加载更多底部View
     */
    public void setLoadMoreFooter(View loadMoreFooter) {
        this.mLoadMoreFooter = loadMoreFooter;
    }

    /**
     * 设置下拉刷新头
     */
    public void setPullRefreshHeader(View pullRefreshHeader) {
        this.mPullRefreshHeader = pullRefreshHeader;
    }

    /**
     * 设置上拉加载更多
     */
    public void setEnableLoadMore(boolean b) {
        this.isEnableLoadMore = b;
    }

    public void setEnablePullRefresh(boolean b) {
        this.isEnablePullRefresh = b;
    }

    /**
     * 设置项目选中监听
     */
    public void setOnItemSelectListener(OnItemSelectedListener l) {
        // Kept here so a wrapper built later by setAdapter gets it; a wrapper that already exists
        // receives it at once.
        mOnItemSelectedListener = l;
        if (mTyListAdapter != null) {
            mTyListAdapter.setOnItemSelectListener(l);
        }
    }

    /**
     * 有没有被选中的索引
     */
    public boolean haveItemSelect() {
        // Scans every wrapper position from 0 to the wrapper count, headers and footers included;
        // positions missing from the sparse map count as not selected.
        if (mTyListAdapter != null && mTyListAdapter.getSelectIndexMap() != null) {
            for (int i = 0; i < mTyListAdapter.getItemCount(); i++) {
                if ((mTyListAdapter.getSelectIndexMap().get(i, false))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取被选择的索引
     * （除去头和尾后的）列表中的有索引
     */
    public List<Integer> getSelectIndex() {
        List<Integer> mSelectList = new ArrayList<>();
        if (mTyListAdapter != null && mTyListAdapter.getSelectIndexMap() != null) {
            // Only positions between the headers and the footers are read, and each is turned back
            // into an inner position: with 2 headers, selected wrapper positions 3 and 6 give 1
            // and 4, which after the reverse below come out as [4, 1].
            for (int i = mHeaderList.size(); i < mTyListAdapter.getItemCount() - mFooterList.size(); i++) {
                if ((mTyListAdapter.getSelectIndexMap().get(i, false))) {
                    mSelectList.add(i - mHeaderList.size());
                }
            }
        }
        // 反转列表（使索引从大到小）
        Collections.reverse(mSelectList);
        return mSelectList;
    }

    /**
     * 请求事件 - 事件分发方法
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch of a gesture is checked, and the event is still passed to the
        // normal dispatch afterwards, so the listener is a notification and does not consume the
        // touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View childUnder = findChildViewUnder(ev.getX(), ev.getY());
            // 未在content区，监听
            if (childUnder == null && mOnNoChildClick != null) {
                mOnNoChildClick.onNoChildClick();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 添加头
     */
    public void addHeaderView(View v, int index) {
        // Inserting shifts every later header to a higher index and so to a different view type.
        this.mHeaderList.add(index, v);
        // 非空判断 - 空指针
        if (mTyListAdapter != null) {
            // Header view types follow the header index, so the shifted headers are wrapped anew
            // rather than rebinding holders made for another header.
            setAdapter(mTyListAdapter.getAdapter());
        }
    }

    public void addHeaderView(View v) {
        // Appending keeps the indices, and so the view types, of the headers already present, so a
        // full refresh of the current wrapper is enough.
        this.mHeaderList.add(v);

        if (mTyListAdapter != null) {
            mTyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加底
     */
    public void addFooterView(View v) {
        // When the load-more footer was already added by setAdapter, a footer added here is placed
        // after it.
        this.mFooterList.add(v);
        if (mTyListAdapter != null) {
            mTyListAdapter.notifyDataSetChanged();
        }
    }

    public void setFooterVisibility(int visibility) {
        // Only the load-more footer is affected; before one is set or created this does nothing.
        // The refresh lets the list re-measure the changed footer.
        if (mLoadMoreFooter != null) {
            mLoadMoreFooter.setVisibility(visibility);
            if (mTyListAdapter != null) {
                mTyListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 重写 &rarr; 填充列表适配器
     */
    @Override
    public void setAdapter(final Adapter adapter) {
        if (mTyListAdapter != null) {
            // Detaches the observer from the previously wrapped adapter so its changes no longer
            // reach the new wrapper with stale positions.
            mTyListAdapter.getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        }
        adapter.registerAdapterDataObserver(mAdapterDataObserver);
        // 装配实际数据的适配器 - 是否允许上拉加载更多
        if (isEnableLoadMore) {
            // 允许 &rarr; 增加底部视图
            if (mLoadMoreFooter == null) {
                createDefaultLoadMoreView();
            }
            // The contains check stops repeated setAdapter calls from adding the same footer view
            // twice; turning load more off later does not remove a footer that is already there.
            if (!mFooterList.contains(mLoadMoreFooter)) {
                mFooterList.add(mLoadMoreFooter);
            }
        }
        // A new wrapper is built every time, so any selection state kept in the old wrapper's map
        // is dropped, and the layout manager captured here is what onCreateViewHolder uses to size
        // headers and footers.
        mTyListAdapter = new TyListAdapter(adapter, mHeaderList, mFooterList, getLayoutManager());
        // 设置项目选中监听
        if (mOnItemSelectedListener != null) {
            mTyListAdapter.setOnItemSelectListener(mOnItemSelectedListener);
        }
        super.setAdapter(mTyListAdapter);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // check if scrolling up
        if (direction < 1) {
            // Covers upward checks (direction 0 or negative); downward checks go straight to the
            // superclass.
            boolean original = super.canScrollVertically(direction);
            // 第一个子View顶边仍在可视区之上时，仍可向上滚动
            if (!original && getChildAt(0) != null && getChildAt(0).getTop() < 0) {
                return true;
            }
            return original;
        }
        // check if scrolling down
        else return super.canScrollVertically(direction);
    }

    /**
     * 创建默认的上拉加载更多视图
     */
    private void createDefaultLoadMoreView() {
        // Inflated with attachToRoot false: this view supplies layout parameters but does not take
        // the footer as a child, since the wrapper adds it as an item.
        mLoadMoreFooter = LayoutInflater.from(getContext()).
                inflate(R.layout.load_more_footer_view, this, false);
    }

    /**
     * 设置布局
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // 填充Grid布局
        if (layout.getClass().getSimpleName().equals(GridLayoutManager.class.getSimpleName())) {
            final GridLayoutManager glm = (GridLayoutManager) layout;
            final int span = glm.getSpanCount();

            // 重写Span填充
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // With 1 header, 6 items, 1 footer and a span count of 3, positions 0 and 7 take
                // all 3 columns and positions 1 to 6 take one each. The lookup reads
                // mTyListAdapter, so it depends on an adapter having been set.
                @Override
                public int getSpanSize(int position) {
                    // 头部、底部占满整行
                    return position < mHeaderList.size() || position >= mTyListAdapter.getItemCount() - mFooterList.size() ? span : 1;
                }
            });
        }
    }

    /**
     * 获取头部个数
     */
    public int getHeaderCount() {
        return mHeaderList.size();
    }

    /**
     * 获取底部个数
     */
    public int getFooterCount() {
        return mFooterList.size();
    }

    /**
     * 设置加载底部文字
     */
    public void setFootText(Boolean have){
        // Expects the load-more footer to hold a TextView with the id foot, which the default
        // layout is taken to provide; a footer must have been set or created first.
        TextView f = mLoadMoreFooter.findViewById(R.id.foot);
        if (have)
            f.setText(R.string.load_more);
        else
            f.setText(R.string.no_more);
    }

    /**
     * 包装头部、底部视图的适配器
     */
    private static final class TyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * 底部item的类型基数：100000
         */
        private final static int ITEM_TYPE_FOOTER = 100000;
        /**
         * 头item的类型基数：200000
         */
        private final static int ITEM_TYPE_HEADER = 200000;

        /**
         * The adapter supplied to setAdapter; it owns the data and every view type that is not a
         * header or footer.
         */
        RecyclerView.Adapter mAdapter;

        /**
         * The same list objects as the outer view, so headers and footers added later are counted
         * here once a refresh is sent.
         */
        List<View> mHeaderList;
        /**
         * 编辑状态监听集合
         */
        List<EditStatusListener> mEditStatusListenerList;
        /**
         * 底部视图列表
         */
        List<View> mFooterList;

        /**
         * 待设定监听布局
         */
        RecyclerView.LayoutManager mLayoutManager;

        /**
         * 当前是否处于编辑模式
         */
        boolean isEdit;
        /**
         * 项目选择观察者
         */
        private OnItemSelectedListener mOnItemSelectListener;

        /**
         * 适配器子项选择索引映射
         */
        private SparseBooleanArray mSelectIndexMap;

        /**
         * Stores the shared lists and the layout manager as given; the edit-listener list and the
         * selection map start empty for every new wrapper.
         */
        public TyListAdapter(Adapter adapter, List<View> headerList, List<View> footerList, LayoutManager layoutManager) {
            this.mAdapter = adapter;
            // 当前已经设置的头视图集合
            this.mHeaderList = headerList;
            // 当前底部视图
            this.mFooterList = footerList;
            // 当前RecyclerView设置的布局管理器
            this.mLayoutManager = layoutManager;
            mEditStatusListenerList = new ArrayList<>();
            mSelectIndexMap = new SparseBooleanArray();
        }

        /**
         * 设置选择监听
         */
        public void setOnItemSelectListener(OnItemSelectedListener l) {
            this.mOnItemSelectListener = l;
        }


        /**
         * 获取被包装的原始适配器
         */
        public Adapter getAdapter() {
            return mAdapter;
        }

        @Override
        public int getItemViewType(int position) {
            // 范围索引区间：0 - H - 1
            if (position < mHeaderList.size()) {
                // View types encode the section: with 2 headers, 5 items and 1 footer, positions 0
                // and 1 give 200000 and 200001, positions 2 to 6 give the inner adapter's types
                // for inner positions 0 to 4, and position 7 gives 100000 + 7 - 2 - 5 = 100000.
                return ITEM_TYPE_HEADER + position;
            }
            // 范围索引：H + N
            if (position >= (mHeaderList.size() + mAdapter.getItemCount())) {
                // 底
                return ITEM_TYPE_FOOTER + position - mHeaderList.size() - mAdapter.getItemCount();
            }

            // 区间段索引：H - N + H - 1
            return mAdapter.getItemViewType(position - mHeaderList.size());
        }

        /**
         * Keys are wrapper positions, header offset included; getSelectIndex subtracts the header
         * count to report inner positions.
         */
        public SparseBooleanArray getSelectIndexMap() {
            return mSelectIndexMap;
        }

        /**
         * 设置编辑状态 &rarr; 更新标志位并通知监听
         */
        public void setEdit(boolean isEdit) {
            // Each registered listener is told to show or hide, always with animation requested.
            this.isEdit = isEdit;
            for (EditStatusListener l : mEditStatusListenerList) {
                if (isEdit) {
                    l.show(true);
                } else {
                    l.hide(true);
                }
            }
        }

        /**
         * 创建 ViewHolder 视图
         * 扩充 {@link #getItemViewType(int)}的视图
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Header types start at 200000 and footer types at 100000, so the higher range must be
            // tested first; an inner adapter using view types of 100000 or more would be routed
            // into these branches.
            if (viewType >= ITEM_TYPE_HEADER) {
                // The header View itself becomes the item view, so each header type is backed by
                // one View instance rather than a freshly inflated one.
                MyViewHolder holder = new MyViewHolder(mHeaderList.get(viewType - ITEM_TYPE_HEADER));
                if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    // 与parent同宽
                    StaggeredGridLayoutManager.LayoutParams layoutParamsM = new StaggeredGridLayoutManager.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 占据所有列
                    layoutParamsM.setFullSpan(true);
                    // Width is taken from the parent at the moment of creation; grids also take
                    // the linear branch below, and their full row comes from the span lookup.
                    holder.itemView.setLayoutParams(layoutParamsM);
                } else if (mLayoutManager instanceof LinearLayoutManager) {
                    // 与parent同宽
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return holder;

            } else if (viewType >= ITEM_TYPE_FOOTER) {
                // 底部View
                MyViewHolder holder = new MyViewHolder(mFooterList.get(viewType - ITEM_TYPE_FOOTER));
                if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setFullSpan(true);
                    holder.itemView.setLayoutParams(layoutParams);
                } else if (mLayoutManager instanceof LinearLayoutManager) {
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return holder;
            }

            // Any other type belongs to the wrapped adapter, which creates its own holder.
            return mAdapter.onCreateViewHolder(parent, viewType);
        }


        /**
         * 将ViewHolder与特定数据相关联
         * 扩充 {@link #onCreateViewHolder(ViewGroup, int)}中创建的类型
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // Header and footer types are both at or above 100000, so this single test returns
            // early for both sections.
            if (getItemViewType(position) >= ITEM_TYPE_FOOTER) {
                // 头和底部视图无需绑定
                return;
            }

            // Inner positions are found by subtracting the header count: with 2 headers, wrapper
            // position 4 binds inner position 2.
            if (mAdapter != null) {
                // 原有数据
                mAdapter.onBindViewHolder(holder, position - mHeaderList.size());
            }
        }

        @Override
        public int getItemCount() {
            // Total is headers plus inner items plus footers; the load-more footer, once added, is
            // one of the footers.
            return mAdapter.getItemCount() + mHeaderList.size() + mFooterList.size();
        }
    }

    /**
     * 头部和底部视图的ViewHolder
     */
    private static final class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Only wraps an existing header or footer View; it holds no other state.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 编辑状态监听
     */
    public interface EditStatusListener {
        void hide(boolean isAnim);

        void show(boolean isAnim);
    }

    /**
     * 加载下一页
     */
    public interface OnLoadMoreListener {
        /**
         * The adapter argument is whatever getAdapter returns, which after setAdapter is the
         * wrapper, so its counts and positions include headers and footers.
         */
        void onLoadMore(myRecyclerView recyclerView, RecyclerView.Adapter adapter);
    }

    /**
     * 当前RecyclerView空白部分监听
     */
    public interface OnNoChildClick {
        void onNoChildClick();
    }

    /**
     * 选择监听
     */
    public interface OnItemSelectedListener {
        /**
         * 选择某项
         */
        void onItemSelect(int position);

        /**
         * 取消选择某项
         */
        void onItemCancel(int position);
    }
}
