/*
 * Shows a swiping row of caller-supplied image views with a title line and one indicator dot per
 * info along the bottom. loadData copies the infos, builds the dots, wires page clicks and
 * installs an adapter over the given views. Page p is paired with info (p-1+n)%n through
 * InfoOfPage, and ShowPage uses that same index for the title and the lit dot on every page
 * selection. While auto cycling is on and there is more than one page, a Handler-posted runnable
 * advances one page every CYCLE_DELAY milliseconds.
 */
package com.zenvolix.mypharmacy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
 *顶部图片轮播：图片、当前图片的标题和下标指示点
 */
public class ImageCycleView extends FrameLayout {

    //一张轮播图片：image 为图片地址或资源ID，text 为标题，value 为调用者自己的值
    public static class ImageInfo {
        public Object image;
        public Object text;
        public Object value;

        public ImageInfo(Object image, Object text, Object value) {
            this.image = image;
            this.text = text;
            this.value = value;
        }
    }

    public interface OnPageClickListener {
        void onClick(View imageView, ImageInfo imageInfo);
    }

    private static final int CYCLE_DELAY = 3000;//自动轮播间隔(毫秒)

    private ViewPager mViewPager;
    private TextView mTitle;
    private LinearLayout mIndicators;
    private List<ImageInfo> mInfos = new ArrayList<ImageInfo>();
    private OnPageClickListener mListener;
    private boolean mAutoCycle = true;
    private final Handler mHandler = new Handler();

    /**
     * Each run advances by one and reposts itself, so a single post keeps the cycle going: with
     * count 3 and current page 2 it moves to (2+1)%3 = 0. When cycling is off or there are fewer
     * than two pages, it returns without reposting and the chain stops until setAutoCycle posts
     * again.
     */
    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            int count = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
            if (mAutoCycle && count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
                mHandler.postDelayed(this, CYCLE_DELAY);
            }
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mViewPager = new ViewPager(context);
        // Added first, so the pager is child 0 and the title bar is child 1 of this layout, with
        // the title as child 0 of the bar; code that reaches these views by index depends on that
        // order.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottomLine = new LinearLayout(context);
        bottomLine.setGravity(Gravity.CENTER_VERTICAL);
        bottomLine.setPadding(16, 8, 16, 8);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setSingleLine(true);
        // Zero width with weight 1 lets the title take whatever width the dots leave.
        bottomLine.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mIndicators = new LinearLayout(context);
        bottomLine.addView(mIndicators);
        addView(bottomLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ShowPage(position);
            }
        });
    }

    public void setAutoCycle(boolean autoCycle) {
        mAutoCycle = autoCycle;
        // Removing any pending run first keeps at most one chain alive; without it, a second call
        // would post a second chain and pages would advance twice per delay.
        mHandler.removeCallbacks(mCycle);
        if (autoCycle) {
            mHandler.postDelayed(mCycle, CYCLE_DELAY);
        }
    }

    //标题行的背景色
    public void setTvBackgroud(int color) {
        ((View) mTitle.getParent()).setBackgroundColor(color);
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        mListener = listener;
    }

    /*
     *views 的第 0 张显示最后一条 infos，第 p 张显示第 p-1 条
     */
    public void loadData(List<ImageInfo> infos, List<ImageView> views) {
        //复制一份，调用者清空自己的列表时不影响正在显示的页面
        mInfos = new ArrayList<ImageInfo>(infos);
        final List<ImageView> pages = new ArrayList<ImageView>(views);

        mIndicators.removeAllViews();
        for (int i = 0; i < mInfos.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(16, 16);
            dotLayout.leftMargin = 8;
            mIndicators.addView(dot, dotLayout);
        }

        for (int i = 0; i < pages.size(); i++) {
            final int page = i;
            pages.get(i).setScaleType(ImageView.ScaleType.CENTER_CROP);
            pages.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // page is captured per view and the listener is read at click time, so a
                        // listener set after loadData still receives clicks.
                        mListener.onClick(v, InfoOfPage(page));
                    }
                }
            });
        }

        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The page listener only fires on a change, so the page that is already current gets its
        // title and dot here.
        ShowPage(mViewPager.getCurrentItem());
        // Restarts the timer with the current flag, so every load waits a full delay before the
        // first advance.
        setAutoCycle(mAutoCycle);
    }

    private ImageInfo InfoOfPage(int page) {
        int n = mInfos.size();
        // Adds n before the modulo so page 0 maps to the last info: with n = 3, page 0 gives info
        // 2 and page 1 gives info 0.
        return mInfos.get((page - 1 + n) % n);
    }

    //显示第 page 张的标题，并点亮它的指示点
    private void ShowPage(int page) {
        // With no infos there is no modulo base, so only the title is cleared.
        if (mInfos.isEmpty()) {
            mTitle.setText("");
            return;
        }
        int n = mInfos.size();
        mTitle.setText(String.valueOf(InfoOfPage(page).text));
        for (int i = 0; i < mIndicators.getChildCount(); i++) {
            mIndicators.getChildAt(i).setBackgroundColor(i == (page - 1 + n) % n ? Color.WHITE : Color.GRAY);
        }
    }
}
