/*
 * Pages through a gallery of images and videos. On tablets the adapter reports LOOPS times the
 * item count, starts in the middle and maps each page back with position modulo size, so paging in
 * either direction keeps cycling; on phones each item appears once with a circle indicator.
 * Tapping a page or the expand button opens the item: a video through VideoPlayerFragment, an
 * image in a full-screen overlay closed by back or minimise. mediaGallery is only set in
 * updateView, and the adapter is created right after it there.
 */
package uk.co.evrirel.vision.ui.images;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.MediaGallery;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity;
import uk.co.evrirel.vision.ui.hotspot.HotspotActivityType;
import uk.co.evrirel.vision.ui.video.VideoPlayerFragment;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class MediaGalleryActivity extends AbstractHotspotActivity implements VideoPlayerFragment.VideoFragmentStateListener, View.OnClickListener {

    private MediaGallery mediaGallery;
    private View expandedImageContainer;
    private ImageView expandedImageContent;
    /**
     * Negative of viewpager_margin, used as the pager's page margin so neighbouring pages overlap,
     * and as right padding on tablet pages.
     */
    private int overlapMargin;
    private CirclePageIndicator titleIndicator;
    private ViewPager viewPager;
    private boolean tabletLayout;

    /**
     * How many times the item list is repeated in the tablet adapter's page count.
     */
    public static final int LOOPS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_media);

        findViewById(R.id.button_close).setOnClickListener(this);

        tabletLayout = getResources().getBoolean(R.bool.is_tablet);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // A viewpager_margin of 40px gives -40, pulling neighbouring pages 40px over one another.
        overlapMargin = (int) (-1f *getResources().getDimension(R.dimen.viewpager_margin));
        viewPager.setPageMargin( overlapMargin);
        // Keeps three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);

        titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);

        ImageButton expand = (ImageButton) findViewById( R.id.expand );
        if (expand != null){
            expand.setOnClickListener(expandButtonClickListener);
        }

        expandedImageContent = (ImageView)findViewById(R.id.large_image);
        expandedImageContainer = findViewById(R.id.expanded_content);
        // Consuming every touch stops taps passing through the overlay to the pager below.
        expandedImageContainer.setOnTouchListener( new View.OnTouchListener() {
            @Override public boolean onTouch( View view, MotionEvent motionEvent ) {
                return true;
            }
        });
        ImageButton minimise = (ImageButton) findViewById(R.id.minimise);
        // Minimise reuses the expand listener; for an image the overlay is already visible, so
        // showContentAt's toggle hides it.
        minimise.setOnClickListener(expandButtonClickListener);

        ImageButton left = (ImageButton) findViewById(R.id.left);
        ImageButton right = (ImageButton) findViewById(R.id.right);

        // The scroll arrows are optional in the layout.
        if (left != null && right != null){
            left.setOnClickListener(onScrollClickListener);
            right.setOnClickListener(onScrollClickListener);
        }
    }

    private View.OnClickListener expandButtonClickListener = new View.OnClickListener() {
        @Override public void onClick( View view ) {
            // Maps a looped tablet position back to an item index: with 5 items, page 2500 is item
            // 0. On phones positions are already below size and pass through unchanged.
            showContentAt( viewPager.getCurrentItem() % mediaGallery.getSize() );
        }
    };

    private View.OnClickListener onScrollClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.left) {
                viewPager.setCurrentItem( viewPager.getCurrentItem() - 1, true );
            }
            if (v.getId() == R.id.right) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    };

    @Override public void onBackPressed() {
        // Back closes the image overlay first and only leaves the screen when it is already
        // hidden.
        if ( expandedImageContainer.getVisibility() == View.GONE ){
            super.onBackPressed();
        } else {
            expandedImageContainer.setVisibility( View.GONE );
        }
    }

    @Override
    protected void updateView(Bundle data) {
        super.updateView(data);
        mediaGallery = (MediaGallery) data.getParcelable(INTENT_EXTRA_MEDIA_GALLERY);
        viewPager.setAdapter(new GalleryAdapter());

        if (tabletLayout ){
            // Since LOOPS is even, size*LOOPS/2 is a multiple of size, so the start page is always
            // item 0: 5 items start at page 2500, 2500 % 5 = 0.
            viewPager.setCurrentItem(mediaGallery.getSize() * LOOPS /2);
        } else if (titleIndicator != null){
            titleIndicator.setViewPager(viewPager);
            titleIndicator.setCurrentItem(0);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void assertData(Bundle data) {
        if (!data.containsKey(INTENT_EXTRA_MEDIA_GALLERY))
            throw new IllegalArgumentException("must provide " + INTENT_EXTRA_MEDIA_GALLERY + " in activity intent");
    }

   // Start: Fragment Listner / Callbacks

    @Override public void onExitPlayerFragment() {
        VideoPlayerFragment.hide(getSupportFragmentManager());
    }

    private void toggleImage( String mediaImage ){
        // The image is loaded only when the overlay opens; closing just hides it.
        boolean expand = (expandedImageContainer.getVisibility() == View.GONE);

        if ( expand ) {
            expandedImageContainer.setVisibility( View.VISIBLE );
            ImageLoader.setImage( expandedImageContent, mediaImage );

        } else {

            expandedImageContainer.setVisibility( View.GONE );
        }
    }

    private void toggleVideo(String videoUrl){
        VideoPlayerFragment.show(getSupportFragmentManager(), videoUrl);
    }

    /**
     * position must be an item index from 0 to size-1, not a looped page number.
     */
    private void showContentAt(int position){
        HotspotActivityType type = mediaGallery.getType(position);
        if (type.equals(HotspotActivityType.VIDEO)){
            toggleVideo(mediaGallery.getVideoAt(position));
        } else {
            toggleImage(mediaGallery.getMediaImageAt(position));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_close:
                finish();
                break;
        }
    }

    public class GalleryAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.LOGI(BaseActivity.TAG, "Image" + position);

            FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(R.layout.viewpager_page, null);
            ImageView imageView = (ImageView) layout.findViewById(R.id.imageview_image);
            ImageView keyframeView = (ImageView) layout.findViewById(R.id.imageview_keyframe);
            // i is the item index for this page; on tablets the looped position is reduced modulo
            // size.
            int i = position;
            if (tabletLayout){
                i = position % mediaGallery.getSize();
            }
            // Every tablet page but the last gets right padding equal to the negative margin.
            if (tabletLayout && position != this.getCount() - 1){
                layout.setPadding(0, 0, overlapMargin , 0);
            }
            HotspotActivityType type = mediaGallery.getType(i);
            // Video pages also load a keyframe into the second image view, besides the media
            // image.
            if (type.equals(HotspotActivityType.VIDEO)){
                ImageLoader.setImage(keyframeView, mediaGallery.getKeyframeAt(i));
            }

            ImageLoader.setImage(imageView,  mediaGallery.getMediaImageAt(i));
            // The listener captures the item index, so a tap opens the right item on any looped
            // page.
            final int itemPosition = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContentAt(itemPosition);
                }
            });

            container.addView(layout, 0);
            return layout;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the FrameLayouts returned by instantiateItem, so identity comparison is
            // enough.
            return view == object;
        }

        /**
         * On tablets page 0 is narrow: its width fraction is viewpager_margin over screen width,
         * so 100px on a 1000px screen gives 0.1; every other page uses the default width.
         */
        @Override
        public float getPageWidth(int position) {
            float f = 1;
            if (position == 0 && tabletLayout) {
                Point p = new Point();
                getSize(p);
                f = getResources().getDimension(R.dimen.viewpager_margin) / p.x;
            } else {
                f = super.getPageWidth(position);
            }
            return f;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        private void getSize(Point p) {
            WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            // Display.getSize is only available from API 13
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                d.getSize(p);
            } else {
                p.x = d.getWidth();
                p.y = d.getHeight();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Swaps the page's first child, expected to be an ImageView, to the icon drawable and
            // strips the page's children before removing it from the pager.
            ViewGroup parent = (ViewGroup) object;
            if (parent != null ) {
                if (parent.getChildCount() > 0) {
                    ImageView imageView = (ImageView) parent.getChildAt(0);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon));
                }
                parent.setVisibility(View.GONE);
                parent.removeAllViews();
            }
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Tablets report size*LOOPS pages, 5 items giving 5000, to support endless paging;
            // phones report the item count.
            return tabletLayout ? mediaGallery.getSize()*LOOPS : mediaGallery.getSize();
        }

    }
}
