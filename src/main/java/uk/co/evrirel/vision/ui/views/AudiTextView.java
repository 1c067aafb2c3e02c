package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import uk.co.evrirel.vision.R;

/**
 * TextView to correctly use a font. Use this class in code or via the xml layout to display the Audi
 * styled text. Styling can be set using setTypeface with the values of the
 * AudiFont enum.
 */
@SuppressWarnings("unused")
public class AudiTextView extends TextView {

	/**
	 * Typeface styles NORMAL, BOLD, ITALIC and BOLD_ITALIC map onto these in order, with italic
	 * meaning extended.
	 */
	public enum AudiFont {
		BOLD, NORMAL, EXTENDED, EXTENDED_BOLD,
	}

	private static final String BASE_PATH = "fonts/";

	// Font names
	public static final String FONT_NORMAL = "AudiType-Normal.ttf";
	public static final String FONT_BOLD = "AudiType-Bold.ttf";
	public static final String FONT_EXTENDED_NORMAL = "AudiType-ExtendedNormal.ttf";
	public static final String FONT_EXTENDED_BOLD = "AudiType-ExtendedBold.ttf";

	private Paint mPaint;
	/**
	 * Width of ten identical glyphs, used as a per-character estimate for any text.
	 */
	private static final String text10 = "OOOOOOOOOO";

	public static void setTypeFace(TextView textView, String font) {
		// Creates a new Typeface from assets/fonts/ on each call. The named file must be bundled
		// there.
		Typeface tf = Typeface.createFromAsset(textView.getContext().getAssets(), BASE_PATH + font);
		textView.setTypeface(tf);
	}

	public static void setTypeFace(Paint paint, Context context, String font) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), BASE_PATH + font);
		paint.setTypeface(tf);
	}

	public AudiTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public AudiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AudiTextView(Context context) {
		super(context);
		init(context, null, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		mPaint = new Paint();
		mPaint.set(getPaint());

		// Font index is attribute 0 of this styleable, and -1 when the layout sets none.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudiTextView);

		int fontIndex = a.getInteger(R.styleable.AudiTextView_fontStyle, -1);

		a.recycle();

		// Values other than the four Typeface style constants leave the inherited font.
		setTypeface(fontIndex);
	}

	@Override
	public void setTypeface(Typeface typeface) {

		// In layout preview assets are not loaded, so the given typeface is kept.
		if (isInEditMode()) {
			super.setTypeface(typeface);
			return;
		}

		// A null typeface selects FONT_NORMAL.
		if (typeface == null) {
			setTypeface(AudiFont.NORMAL);
			return;
		}
		
		// These .style values map to Typeface's NORMAL, BOLD, ITALIC, BOLD_ITALIC.
		// Set this Label to use AudiType instead.
		switch (typeface.getStyle()) {
		case Typeface.NORMAL:
			setTypeface(AudiFont.NORMAL);
			break;

		case Typeface.BOLD:
			setTypeface(AudiFont.BOLD);
			break;

		case Typeface.ITALIC:
			setTypeface(AudiFont.EXTENDED);
			break;

		case Typeface.BOLD_ITALIC:
			setTypeface(AudiFont.EXTENDED_BOLD);
			break;

		default:
			// any other style value, just call super and allow.
			super.setTypeface(typeface);
			break;
		}
	}

	
	public void setTypeface(AudiFont font) {
		switch (font) {
		case BOLD:
			setTypeface(FONT_BOLD);
			break;

		case NORMAL:
			setTypeface(FONT_NORMAL);
			break;

		case EXTENDED:
			setTypeface(FONT_EXTENDED_NORMAL);
			break;

		case EXTENDED_BOLD:
			setTypeface(FONT_EXTENDED_BOLD);
			break;

		default:
			setTypeface(FONT_NORMAL);
			break;
		}
	}

	private void setTypeface(String font) {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), BASE_PATH + font);
		super.setTypeface(tf);
	}

	
	private void setTypeface(int font) {
		switch (font) {
		// Map these to Typeface constants
			case Typeface.NORMAL:
				setTypeface(AudiFont.NORMAL);
				break;

			case Typeface.BOLD:
				setTypeface(AudiFont.BOLD);
				break;

			case Typeface.ITALIC:
				setTypeface(AudiFont.EXTENDED);
				break;

			case Typeface.BOLD_ITALIC:
				setTypeface(AudiFont.EXTENDED_BOLD);
				break;
		}
	}
	

	/**
	 * Re-sizes the textSize of the TextView so that the largest word fits within the TextView.
	 */
	public void refitText(int maxlines) {

		if (maxlines == 1) // single line
			adjustTextSize(getPaint(), getText().length(), getWidth(), getHeight());

		// multi line
		else {
			// Only single spaces separate words here.
			String[] text = getText().toString().split(" ");

			// get the longest word.
			String widestWord = "";

			for (String word : text) {
				if (word.length() > widestWord.length()) {
					widestWord = word;
				}
			}

			if (widestWord != "") {
				adjustTextSize(getPaint(), widestWord.length(), getWidth(), getHeight());
			}
		}
	}

	public Paint adjustTextSize(Paint paint, int numberCharacters, int maxWidthPixels, int maxHeightPixels) {
		// Example: ten O's at 180 px give 18 px per character, so 20 characters estimate 360 px.
		float textWidthUnknown = paint.measureText(text10) * numberCharacters / text10.length();

		if (textWidthUnknown > maxWidthPixels) {
			// Size shrinks by the width ratio: 300 / 360 at size 36 gives 30. The re-measure then
			// corrects for truncation and nonlinear glyph widths.
			int maxTextSize = (int) (((float) maxWidthPixels) / textWidthUnknown * paint.getTextSize());
			// Changes the passed paint in place, which for refitText is the view's own.
			paint.setTextSize(maxTextSize);
			textWidthUnknown = paint.measureText(text10) * numberCharacters / text10.length();
			maxTextSize = (int) (((float) maxWidthPixels) / textWidthUnknown * paint.getTextSize());
			paint.setTextSize(maxTextSize);
		}

		return paint;
	}
}
