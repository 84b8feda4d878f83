/*
 * Supplies the pages of a banner ViewPager from a list of jump items. When there are at least two
 * items it adds one extra page after the last, so the pager can move past the end and then be
 * reset to the start. Pager positions and item indexes differ only on that extra page, which
 * getRealPosition maps to item 0. Each attached page keeps its views in a holder keyed by pager
 * position: instantiateItem creates the holder before loadImage reads it, and destroyItem drops
 * it. Clicks on the image, the retry button and the check box reach the OnJumpImageListener with
 * the item index.
 */
package com.teltatra.sdk.allin.plugin.quickjump.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltatra.sdk.allin.base.allinbase.lifecycle.ActivityLifeCycleManager;
import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;
import com.teltatra.sdk.allin.plugin.quickjump.data.QuickJumpConfigBean;
import com.teltatra.sdk.allin.plugin.quickjump.internal.GlideUtils;
import com.teltatra.sdk.allin.plugin.quickjump.logic.OnJumpImageListener;
import com.teltatra.sdk.allin.plugin.quickjump.widget.CheckableTextView;

import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {

    /**
     * Jump items in display order. getRealPosition, getItem and loadImage index into this list by
     * item index, never by pager position.
     */
    private List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> beanList = new ArrayList<>();
    /**
     * Holders of the pages currently attached, keyed by pager position, so the extra page n has a
     * holder separate from page 0's.
     */
    private SparseArray<ViewHolder> holderMap = new SparseArray<>();
    private OnJumpImageListener onJumpImageListener;

    public BannerPagerAdapter(OnJumpImageListener onJumpImageListener) {
        this.onJumpImageListener = onJumpImageListener;
    }

    @Override
    public int getCount() {
        // For three items this gives 4 pages, positions 0 to 3, where page 3 repeats item 0. With
        // zero or one item no extra page is added.
        return beanList.size() <= 1 ? beanList.size() : beanList.size() + 1;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all pages.
        // setNewData and configuration changes rely on this to refresh the content.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // The item is looked up by item index, while the holder below is keyed by pager position.
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean item = beanList.get(getRealPosition(position));

        // A holder is normally absent here because destroyItem removes it. Reuse only happens if a
        // position is instantiated again before it is destroyed.
        ViewHolder holder = holderMap.get(position);
        if (holder == null) {
            View view = LayoutInflater.from(container.getContext()).inflate(ResUtil.getLayout(container.getContext(), "allin_teltatra_quick_jump_banner_item"), container, false);
            holder = new ViewHolder(view);
            holderMap.put(position, holder);
        }

        holder.checkableTextView.setVisibility(item.isHiddenPopShow() ? View.VISIBLE : View.GONE);
        // Each tag stores the pager position. The listeners convert it with getRealPosition before
        // they report.
        holder.checkableTextView.setTag(position);
        holder.checkableTextView.setOnCheckableListener(new CheckableTextView.OnCheckableListener() {
            @Override
            public void onClick(CheckableTextView checkableTextView, boolean isChecked) {
                // The pager position is mapped to its item, so the extra page n gives item 0.
                onJumpImageListener.onNoMoreShowTodaySelected(getRealPosition(position), isChecked);
            }
        });
        holder.imgContent.setTag(position);
        holder.imgContent.setOnClickListener(this);

        holder.btnRetry.setTag(position);
        holder.btnRetry.setOnClickListener(this);

        holder.checkableTextView.setTextByDateType(item.getPop_show());

        // When GlideUtils reports the image as not cached, the loading view is shown while the
        // request runs. loadImage repeats the same check.
        boolean cacheStatus = GlideUtils.isImageCached(ActivityLifeCycleManager.ins().getMainActivity(), item.getImage_link());
        if (!cacheStatus) {
            holder.loadingView.setVisibility(View.VISIBLE);
        }

        // This must run after holderMap.put above, because loadImage looks up the holder by this
        // position.
        loadImage(position);

        // The root view itself is returned as the key object, which isViewFromObject compares by
        // identity.
        container.addView(holder.rootView);
        return holder.rootView;
    }

    /**
     * Only the extra page maps to another index: with three items, position 3 gives 0 and
     * positions 0 to 2 are unchanged. With one item the count is 1, so position 1 never occurs.
     */
    public int getRealPosition(int position) {
        return position == beanList.size() ? 0 : position;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Keeps holderMap limited to attached pages, so a later instantiateItem for this position
        // inflates a fresh view.
        holderMap.remove(position);
        container.removeView((View) object);
    }

    /**
     * The given list is kept as is, and all pages are rebuilt through POSITION_NONE.
     */
    public void setNewData(List<QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean> data) {
        beanList = data;
        notifyDataSetChanged();
    }

    /**
     * Takes an item index. Callers holding a pager position convert it with getRealPosition first,
     * as reportPhotoShowEvent does.
     */
    public QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean getItem(int position) {
        return beanList.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Views of one page, found by resource ids that are looked up by name in the view's own
     * context.
     */
    private static class ViewHolder {
        View rootView;
        ImageView imgContent;
        JumpLoadingView loadingView;
        CheckableTextView checkableTextView;
        View containerError, btnRetry;

        public ViewHolder(View rootView) {
            Context context = rootView.getContext();
            this.rootView = rootView;
            imgContent = rootView.findViewById(ResUtil.getId(context, "item_img_content"));
            loadingView = rootView.findViewById(ResUtil.getId(context, "item_loading"));
            checkableTextView = rootView.findViewById(ResUtil.getId(context, "checkable_text_view"));
            containerError = rootView.findViewById(ResUtil.getId(context, "item_container_error"));
            btnRetry = rootView.findViewById(ResUtil.getId(context, "item_btn_retry"));
        }
    }

    @Override
    public void onClick(View view) {
        // Every view given this listener has its pager position as an Integer tag, set in
        // instantiateItem.
        int position = (int) view.getTag();
        if (view.getId() == ResUtil.getId(view.getContext(), "item_img_content")) {
            onJumpImageListener.onPhotoClick(getRealPosition(position));

        } else if (view.getId() == ResUtil.getId(view.getContext(), "item_btn_retry")) {
            // Retry reloads by pager position, so the holder for this page is found in holderMap.
            loadImage(position);

        }
    }

    /**
     * Loads the item's image into the page's ImageView. The cache check is taken once before the
     * request and captured, so the listener hides the loading view only if this call could have
     * shown it.
     */
    private void loadImage(int position) {
        QuickJumpConfigBean.GameJumpItemBean.JumpDetailBean item = beanList.get(getRealPosition(position));
        ViewHolder holder = holderMap.get(position);

        Activity activity = ActivityLifeCycleManager.ins().getMainActivity();
        boolean cacheStatus = GlideUtils.isImageCached(activity, item.getImage_link());

        if (!cacheStatus) {
            holder.loadingView.setVisibility(View.VISIBLE);
        }

        // The memory cache is skipped, decoding prefers RGB_565, and both source and decoded data
        // go to the disk cache.
        Glide.with(activity).load(item.getImage_link())
                .centerCrop()
                .skipMemoryCache(true)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (e != null) {
                            Flog.e("quick_jump", "load image failed, e:" + e.getMessage());
                        }
                        if (!cacheStatus) {
                            holder.loadingView.setVisibility(View.GONE);
                        }
                        // The error container with its retry button stays visible until a later
                        // load succeeds and onResourceReady hides it.
                        holder.containerError.setVisibility(View.VISIBLE);
                        onJumpImageListener.onImageLoadFailure(item.getImage_link());
                        // Returning false lets Glide go on to handle the failure on the target as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (!cacheStatus) {
                            holder.loadingView.setVisibility(View.GONE);
                        }
                        holder.containerError.setVisibility(View.GONE);
                        // Returning false lets Glide set the drawable into imgContent.
                        return false;
                    }
                }).into(holder.imgContent);
    }

    /**
     * Empties both the items and the holders, so getCount then returns 0.
     */
    public void clearCache() {
        beanList.clear();
        holderMap.clear();
    }
}
