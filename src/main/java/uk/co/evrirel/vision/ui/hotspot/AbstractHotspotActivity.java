/*
 * Base for hotspot screens that show a title and body text taken from the launching intent's
 * extras. After the layout exists, onPostCreate finds the two text views and fails fast if either
 * is missing. It then calls the subclass's assertData before updateView, so a subclass can reject
 * the extras before anything is shown.
 */
package uk.co.evrirel.vision.ui.hotspot;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.ui.BaseActivity;

public abstract class AbstractHotspotActivity extends BaseActivity {

	public static final String INTENT_EXTRA_TITLE = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_TITLE";
	public static final String INTENT_EXTRA_CONTENT = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_CONTENT";
	public static final String INTENT_EXTRA_TABLE = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_TABLE";
	public static final String INTENT_EXTRA_VIDEO_PATH = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_VIDEO_PATH";
	public static final String INTENT_EXTRA_IMAGE_PATH = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_IMAGE_PATH";
	public static final String INTENT_EXTRA_MEDIA_GALLERY = "uk.co.evrirel.vision.activities.hotspot.INTENT_EXTRA_MEDIA_GALLERY";

	protected TextView title;
	protected TextView content;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.title = (TextView) this.findViewById(R.id.title);
		this.content = (TextView) this.findViewById(R.id.text_content);

		if (title == null || content == null) {
			throw new IllegalStateException("must set a layout which provides a title and text_content");
		}

		Bundle bundle = getIntent().getExtras();
		assertData(bundle);
		updateView(bundle);
	}

	/**
	 * A missing key shows as empty text rather than null. Subclasses that override this can call
	 * super to keep the title and content filled.
	 */
	protected void updateView(Bundle bundle) {
		title.setText(bundle.getString(INTENT_EXTRA_TITLE, ""));
		content.setText(bundle.getString(INTENT_EXTRA_CONTENT, ""));
	}


	/**
	 * Receives the intent extras before any view is updated. Implementations check that the keys
	 * their screen needs are present.
	 */
	protected abstract void assertData(Bundle bundle);
}
