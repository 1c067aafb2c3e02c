/*
 * Shows one image, given by path in the bundle, with an optional full-size overlay of the same
 * image. onCreate finds the views and, when the layout has the overlay, wires expand and minimise
 * to a shared toggle. updateView loads the path into both image views, and back closes an open
 * overlay before leaving the screen.
 */
package uk.co.evrirel.vision.ui.images;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class SingleImageActivity extends AbstractHotspotActivity {

    private ImageView imageContent;
    private View expandedImageContainer;
    private ImageView expandedImageContent;

    /**
     * The expand and minimise buttons share this listener, so either one flips the overlay between
     * shown and hidden.
     */
    private View.OnClickListener toggleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean expand = (expandedImageContainer.getVisibility() == View.GONE);

            if (expand) {
                expandedImageContainer.setVisibility(View.VISIBLE);
            } else {
                expandedImageContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_image);

        imageContent = (ImageView) findViewById( R.id.image );
        expandedImageContent = (ImageView)findViewById( R.id.large_image );
        expandedImageContainer = findViewById(R.id.expanded_content);
        // The overlay is optional in the layout; when present, the expand and minimise buttons are
        // used without a null check.
        if (expandedImageContainer!=null && expandedImageContent!=null){
            ImageButton expand = (ImageButton) findViewById( R.id.expand );
            ImageButton minimise = (ImageButton) findViewById( R.id.minimise);
            expand.setOnClickListener( toggleImageListener );
            minimise.setOnClickListener(toggleImageListener);
            // Returning true consumes every touch on the overlay so taps do not reach the image
            // beneath.
            expandedImageContainer.setOnTouchListener( new View.OnTouchListener() {
                @Override public boolean onTouch( View view, MotionEvent motionEvent ) {
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Close expanded image if open, otherwise go back
        if (expandedImageContainer != null && expandedImageContainer.getVisibility() != View.GONE){
            expandedImageContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void updateView(Bundle data) {
        super.updateView(data);
        // assertData requires this key before the path is read.
        String imagePath = data.getString(INTENT_EXTRA_IMAGE_PATH);
        ImageLoader.setImage( imageContent, imagePath);
        // The large copy is loaded up front, so opening the overlay shows it without a fresh load.
        if (expandedImageContent != null){
            ImageLoader.setImage( expandedImageContent, imagePath);
        }
    }

    @Override
    protected void assertData(Bundle data) {
        if (!data.containsKey(INTENT_EXTRA_IMAGE_PATH))
            throw new IllegalArgumentException("must provide " + INTENT_EXTRA_IMAGE_PATH + " in activity intent");
    }

}
