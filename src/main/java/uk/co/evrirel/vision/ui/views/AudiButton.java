/*
 * Button that draws its label in one of four font files from the fonts/ asset folder. The XML
 * fontStyle attribute, the four standard Typeface styles and the AudiFont values are each mapped
 * to a file name, which the private String overload loads and passes to the superclass. refitText
 * shrinks the paint's text size so that the whole label, or its longest word, fits the current
 * width.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import uk.co.evrirel.vision.R;

@SuppressWarnings("unused")
public class AudiButton extends Button {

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
	 * Reference string: its measured width divided by its 10 characters gives the average
	 * character width that adjustTextSize scales from.
	 */
	private static final String text10 = "OOOOOOOOOO";

	public static void setTypeFace(TextView textView, String font) {
		Typeface tf = Typeface.createFromAsset(textView.getContext().getAssets(), BASE_PATH + font);
		textView.setTypeface(tf);
	}

	public static void setTypeFace(Paint paint, Context context, String font) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), BASE_PATH + font);
		paint.setTypeface(tf);
	}

	public AudiButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public AudiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AudiButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	/**
	 * Copies the current paint into mPaint, then reads fontStyle; its default of -1 matches no
	 * case in setTypeface(int), so without the attribute the inherited typeface stays.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		mPaint = new Paint();
		mPaint.set(getPaint());

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudiTextView);

		int fontIndex = a.getInteger(R.styleable.AudiTextView_fontStyle, -1);

		a.recycle();

		setTypeface(fontIndex);
	}

	@Override
	public void setTypeface(Typeface typeface) {

		// Layout previews take the given typeface unchanged and load no font assets.
		if (isInEditMode()) {
			super.setTypeface(typeface);
			return;
		}

		// A null typeface falls back to the normal font instead of clearing it.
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

	/**
	 * Calls super directly because this class's Typeface override would map the loaded font by its
	 * style back to another font name and recurse.
	 */
	private void setTypeface(String font) {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), BASE_PATH + font);
		super.setTypeface(tf);
	}

	
	/**
	 * Values 0 to 3 are Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC; any other value, including
	 * the -1 default from init, leaves the typeface as it is.
	 */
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

		// A single line is sized against the full text length; otherwise the longest
		// space-separated word is used, and the first such word wins a tie.
		if (maxlines == 1) // single line
			adjustTextSize(getPaint(), getText().length(), getWidth(), getHeight());

		// multi line
		else {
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
		// Example: if ten O's measure 200 px at text size 40 and numberCharacters is 15, the
		// estimate is 300 px; with maxWidthPixels 240 the size becomes 240 / 300 × 40 = 32. A
		// second pass measures again at the new size and scales again, because the int cast
		// truncates and width need not follow size exactly. Text that already fits is left alone,
		// and the same paint object is returned.
		float textWidthUnknown = paint.measureText(text10) * numberCharacters / text10.length();

		if (textWidthUnknown > maxWidthPixels) {
			int maxTextSize = (int) (((float) maxWidthPixels) / textWidthUnknown * paint.getTextSize());
			paint.setTextSize(maxTextSize);
			textWidthUnknown = paint.measureText(text10) * numberCharacters / text10.length();
			maxTextSize = (int) (((float) maxWidthPixels) / textWidthUnknown * paint.getTextSize());
			paint.setTextSize(maxTextSize);
		}

		return paint;
	}
}
