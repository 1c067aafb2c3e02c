/*
 * Shows a list of images as full-size pages of a view pager, each page built in code as a layout
 * holding the image with a share button and a close button over it. The hosting activity must
 * implement OnCloseRequestedListener; the constructor checks this and the close button calls it.
 * The share button turns the page's entry into an image address, gets that image as a local file
 * from the image loader and offers it to other apps. The page layout itself is the pager's key
 * object.
 */
package uk.co.evrirel.vision.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ws.WebURLConstants;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

/**
 * Adapter to bind passed images.
 * Shared feature enabled.
 *
 */
public class PlaceSlidesFragmentAdapter extends PagerAdapter {

    /**
     * Implemented by the hosting activity so it is told when a page's close button is tapped.
     */
    public interface OnCloseRequestedListener {
        void onCloseRequested();
    }

    private List<String> images;
    private String brochureMarker;
    private OnCloseRequestedListener onCloseListener;

    public PlaceSlidesFragmentAdapter(Activity activity, String brochureMarker, List<String> images) {
        this.images = images;
        this.brochureMarker = brochureMarker;

        // Fails at construction, not on the first close tap, when the activity lacks the listener.
        if(!(activity instanceof OnCloseRequestedListener)) {
            throw new RuntimeException("Activity must implement " + OnCloseRequestedListener.class.getCanonicalName());
        }

        onCloseListener = (OnCloseRequestedListener) activity;

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final Context context = container.getContext();
        RelativeLayout layout;

        layout = new RelativeLayout(context);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams( relParams );

        // Share button
        ImageButton shareButton = new ImageButton(context);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per page, so each share button sends its own image, and the
                // stored entry is turned into a full image address first.
                String image = WebURLConstants.Audi.applyBaseForImage(images.get(position));
                shareLink(context, image);
            }
        });
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setBackgroundColor(Color.TRANSPARENT);

        // Close button
        ImageButton closeButton = new ImageButton(context);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCloseListener.onCloseRequested();
            }
        });
        closeButton.setImageResource(R.drawable.ic_menu_close_dark);
        closeButton.setBackgroundColor(Color.WHITE);

        // With all four edges aligned to the parent the image view spans the whole page, and
        // CENTER_INSIDE keeps the picture whole inside it.
        RelativeLayout.LayoutParams imageparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageparams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        imageparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        imageparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        ImageView imageView = new ImageView(context);
        // The buttons below are aligned to the image by this id.
        imageView.setId(R.id.slide_image);
        imageView.setLayoutParams(imageparams);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_normal);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A placeholder drawable is set first; ImageLoader.setImage then receives the raw list
        // entry, not the address built for sharing.
        imageView.setImageResource(R.drawable.loading_gallery);
        imageView.setBackgroundColor(Color.WHITE);

        ImageLoader.setImage(imageView, images.get(position));

        // ShareParams tricky margins
        RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        shareParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        shareParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        // Margins of twice the padding put the button one padding inside the image's padded area;
        // with a padding of 16px it sits 32px from the image view's left and bottom edges.
        shareParams.leftMargin = padding * 2;
        shareParams.bottomMargin = padding * 2;

        shareButton.setLayoutParams(shareParams);

        //closeParams
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The close button mirrors this at the top right corner.
        closeParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        closeParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        closeParams.rightMargin = padding * 2;
        closeParams.topMargin = padding * 2;

        closeButton.setLayoutParams(closeParams);

        // The image is added first so the two buttons are drawn above it.
        layout.addView(imageView);
        layout.addView(shareButton);
        layout.addView(closeButton);

        ((ViewPager)container).addView(layout, 0);

        // Returning the layout makes it the key object, which isViewFromObject compares by
        // identity and destroyItem removes.
        return layout;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only View keys are removed; any other object is ignored.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    private void shareLink(Context context, String imageUrl) {
        File file;
        try {
            // A failed fetch shows a generic error toast and shares nothing.
            file = ImageLoader.getFileFromUrl(imageUrl);
        } catch (IOException e) {
            Toast.makeText(context, R.string.err_basic, Toast.LENGTH_LONG).show();
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("image/png");
        // The shared stream is a file URI to the loaded file, typed as PNG whatever the image's
        // actual format.
        Uri uri = Uri.fromFile(file);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(sharingIntent, "Share image "));
    }
}
