/*
 * Header view that shows a title, an optional subtitle, a like bar and a large image for a show,
 * song or post. setShow, setSong and setPost fill the text, set isSongHero and call setImage.
 * setImage skips the load when the URL matches the last one; otherwise it builds a Fresco request,
 * controller and hierarchy. When the blur background is on, the image is fit-centered, and after
 * the final image is set the listener fetches the decoded bitmap again, blurs a copy and sets it
 * as the image view's background. A failed load clears the stored URL so the same URL can be
 * loaded again.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroView extends FrameLayout {

    public final static String HERO_VIEW_TAG = "HeroViewTag";

    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private LikeView mLikeView;
    private RatioImageView mIvImage;
    private ImageUtils mImageUtils;
    /**
     * Zero by default, which makes setImage leave the image view's own ratio unchanged.
     */
    private float imageRatio;


    /**
     * URL of the last load that setImage started; it is compared on each call and reset to null in
     * onFailure.
     */
    private String mImageUrl;
    private boolean mBlurBackground;
    /**
     * Kept so onFinalImageSet can fetch the decoded result of the same request for the blur.
     */
    private ImageRequest request;
    LinearLayout aboutShowContainer;
    private boolean useMeasuredDimm = false;
    private boolean isSongHero = false;


    public HeroView(Context context) {
        this(context, null);
    }

    public HeroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The layout is chosen by locale direction at inflation time. In edit mode no child views are
     * looked up, so every field stays null in the layout preview.
     */
    private void initView(Context context) {
        int layoutResId;
        if (LocaleUtils.getInstance().isRtlLocale()){
            layoutResId = R.layout.view_hero_rtl;
        } else{
            layoutResId = R.layout.view_hero;
        }
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        if (!isInEditMode()) {
            mTvTitle = (TextView) findViewById(R.id.hero_title);
            mTvSubtitle = (TextView) findViewById(R.id.hero_subtitle);
            mLikeView = (LikeView) findViewById(R.id.hero_like_view);
            mIvImage = (RatioImageView) findViewById(R.id.hero_img);
            aboutShowContainer = (LinearLayout) findViewById(R.id.about_show);
            mImageUtils = new ImageUtils(context);
            // Names this view "hero" for shared-element transitions.
            ViewCompat.setTransitionName(this, "hero");
        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public void setBlurBackground(boolean blurBackground) {
        mBlurBackground = blurBackground;
    }

    /**
     * GONE also removes the container's space from the layout.
     */
    public void setShowInfoVisibility(boolean isVisible) {
        int visibility = isVisible ? VISIBLE : GONE;
        aboutShowContainer.setVisibility(visibility);
    }

    /**
     * The Handler is bound to the calling thread's looper, so this must be called on a looper
     * thread such as the main thread. After 200 ms the image is set to fill the view; on API 17
     * and lower its height is fixed to this view's current height instead.
     */
    public void configureHeroImage(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.height = getHeight();
                }
                mIvImage.setLayoutParams(params);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    public void setShow(ShowModel show) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());
        setImage(show.getImageUrl());
        isSongHero = false;
        mLikeView.setShow(show);
    }

    /**
     * Uses the description rather than the summary and an explicit image URL, and does not bind
     * the like view.
     */
    public void setShow(ShowModel show, String imageUrl) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());

        setImage(imageUrl);
        isSongHero = false;
    }

    public void setSong(SongModel song) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(song);
    }

    public void setPost(PostModel post) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The post supplies its own ratio, with 16/9 (about 1.78) as the fallback; setImage
        // replaces it if a positive imageRatio was set.
        mIvImage.setImageRatio(post.getImageRatio(16.0f / 9));
        setImage(post.getImageUrl());
        isSongHero = false;
        mLikeView.setSong(post.getSong());
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void needToUseMeasuredDimm(boolean use) {
        useMeasuredDimm = use;
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    /**
     * The icon goes to the right of the title. The subtitle gets the same right padding as the
     * title, including the icon's width, so both texts end at the same edge.
     */
    public void setTitleIcon(int resId) {
        mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        int paddingRight = mTvTitle.getCompoundPaddingRight();
        mTvSubtitle.setPadding(
                mTvSubtitle.getPaddingLeft(),
                mTvSubtitle.getPaddingTop(),
                paddingRight,
                mTvSubtitle.getPaddingBottom()
        );
    }

    public void setSubtitle(CharSequence subtitle) {
        // Null or empty input hides the subtitle and keeps its old text.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
          mTvSubtitle.setVisibility(GONE);
        }
    }

    public void hideLikeView() {
        // INVISIBLE keeps the bar's space, so the layout does not shift.
        findViewById(R.id.newHeroLikeBarContainer).setVisibility(INVISIBLE);
    }

    public void showLikeView() {
        findViewById(R.id.newHeroLikeBarContainer).setVisibility(VISIBLE);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setImage(String imageUrl) {
        // Example: the first call loads because mImageUrl is null; a second call with the same URL
        // does nothing, so a changed blur flag or ratio takes effect only when the URL changes or
        // after a failure.
        if (TextUtils.isEmpty(mImageUrl) || !mImageUrl.equals(imageUrl)) {
            ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
            if (mBlurBackground) {
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
            }
            if (imageRatio > 0) {
                mIvImage.setImageRatio(imageRatio);
            }
            mImageUrl = imageUrl;

            // Decoding is downsampled toward 720x1280, and progressive JPEGs render as they
            // arrive.
            request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(720, 1280))
                    .build();

            // Passing the old controller lets Fresco reuse it instead of making a new one for each
            // URL.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(controllerListener)
                    .setOldController(mIvImage.getController())
                    .build();

            // A new hierarchy is built for each load, with the current station's logo as the
            // failure image.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(scaleType)
                    .setFailureImage(SollavoDataStore.getInstance().getCurrentStationInfo().getLogoResourceId())
                    .build();

            mIvImage.setHierarchy(hierarchy);
            mIvImage.setController(controller);

        }
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(
                String id,
                ImageInfo imageInfo,
                Animatable animatable) {

            // Without the blur flag, a successful load needs no further work.
            if (mBlurBackground) {
                DataSource<CloseableReference<CloseableImage>> bitmapDataSource = null;
                CloseableReference<CloseableImage> imageReference = null;
                try {
                    // Re-fetches the decoded image for the same request, which is usually a cache
                    // hit. getResult() is null if it is not ready yet, and then no blur is
                    // applied; nor is it to an image that is not a plain bitmap (animated).
                    bitmapDataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
                    imageReference = bitmapDataSource.getResult();
                    if (imageReference != null && imageReference.get() instanceof CloseableBitmap) {
                        Bitmap blurredBackground = null;


                        Bitmap bitmap = ((CloseableBitmap)imageReference.get()).getUnderlyingBitmap();

                        if(bitmap != null) {
                            // The blur works on a copy, because the pooled original is released in
                            // the finally block.
                            Bitmap copyBmp = bitmap.copy(bitmap.getConfig(), false);

                            blurredBackground = mImageUtils.getBlurredBackground(copyBmp, 160, 90);

                            // The background is set only when the blur returned a usable bitmap.
                            if (blurredBackground != null && !blurredBackground.isRecycled()) ImageUtils.setBackground(mIvImage, blurredBackground);
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e){
                    Logger.logE( "ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap " );
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } finally {
                    // The reference and the data source pin the pooled bitmap until closed.
                    CloseableReference.closeSafely(imageReference);
                    if (bitmapDataSource != null) bitmapDataSource.close();
                }
            }
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE( "ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap " );
            // Clearing the URL lets the next setImage call with this same URL try again.
            mImageUrl = null;
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    };

}
