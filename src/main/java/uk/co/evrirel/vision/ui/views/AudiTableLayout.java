/*
 * Arranges its children in a grid, filling rows left to right across numCols columns, and can draw
 * divider lines and give rows alternating backgrounds. onMeasure measures every child twice: first
 * at its preferred size, to find each column's widest child and a single row height shared by all
 * rows, then at exact sizes after spreading the leftover width across the columns. onLayout reads
 * that rowHeight and the final measured widths to place each cell. dispatchDraw then draws the
 * grid lines over the children.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uk.co.evrirel.vision.R;

public class AudiTableLayout extends ViewGroup{
	//underlying table data
	private int numCols, numRows, rowHeight;
	
	//general styling options
	private boolean alternateRowColors = true;
	
	//divider options
	private boolean showGridLines = true;
	private float dividerWidth = 1;
	private int dividerColor =  Color.BLACK;
	/**
	 * Created in init only when showGridLines is set, and used only by drawDividerLine, which runs
	 * only under that same flag.
	 */
	private Paint dividerPaint;

	//grid color options
	private int color1, color2;

    TextPaint paint = new TextPaint();

	/**
	 * Without attributes the field defaults stand: grid lines and alternating rows are on, and
	 * both row colours are 0.
	 */
	public AudiTableLayout(Context context) {
	    super(context);
	    init();
	}
	
	public AudiTableLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    // Must run before init, which reads showGridLines to decide whether to create
	    // dividerPaint.
	    setupFromAttributes(attrs);
	    
	    init();
	}
	
	public AudiTableLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    setupFromAttributes(attrs);
	    
	    init();
	}
	
	/**
	 * numCols and numRows are divisors in measuring and layout, so both must be set to non-zero
	 * values before the first measure.
	 */
	public void setNumCols(int numCols) {
	    this.numCols = numCols;
	}
	
	public void setNumRows(int numRows){
	    this.numRows = numRows;
	}
	
	private void setupFromAttributes(AttributeSet attrs){
	    // Look up the layout attributes.
	    TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AudiTableLayout, 0, 0);
	    try {
	        showGridLines = a.getBoolean(R.styleable.AudiTableLayout_showGridLines, false);
	        dividerWidth = a.getDimension(R.styleable.AudiTableLayout_dividerWidth, 1);
	        dividerColor = a.getColor(R.styleable.AudiTableLayout_dividerColor, 1);
	        alternateRowColors = a.getBoolean(R.styleable.AudiTableLayout_alternateRowColors, false);
	        color1 = a.getColor(R.styleable.AudiTableLayout_evenRowColor, 1);
	        color2 = a.getColor(R.styleable.AudiTableLayout_oddRowColor, 1);
	    }
	    finally {
	        a.recycle();
	    }
	}
	
	private void init(){
	    // Set up the paint for the grid lines
	    if (showGridLines){
		    dividerPaint = new Paint();
		    dividerPaint.setColor(dividerColor);
		    dividerPaint.setStrokeWidth(dividerWidth);
	    }
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each row restarts at x 0 relative to this view, not at l.
		int xPosit = l;

		for (int i = 0; i < getChildCount(); ++i) {
			
			View v = getChildAt(i);
		
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			
			int col = i % numCols;
			
			if (col == 0) {
				xPosit = 0;							
			}
			
			// With numCols 3, child 4 is column 1 of row 1 and sits one rowHeight down.
			int row = i / numCols;
			
			int yPosit = rowHeight * row;
		
			v.layout(params.leftMargin + xPosit, 
						params.topMargin + yPosit, 
						params.leftMargin + v.getMeasuredWidth() + xPosit,
						params.topMargin + v.getMeasuredHeight() + yPosit);

			// Moves past this child and its horizontal margins, so the next column starts where
			// this one ends.
			xPosit += v.getWidth() + params.leftMargin + params.rightMargin;
			
			//Set row colors.
			if(alternateRowColors){
				// Row 0 and the other even rows get color1 and odd rows get color2; the
				// backgrounds are set again on every layout pass.
				boolean evenRow = (Math.floor(row) % 2) == 0;
				
				if (evenRow) v.setBackgroundColor(color1);
				else  v.setBackgroundColor(color2);
			}
		}	
	}
	

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The first pass lets each child take its preferred size, with this view's measured size
        // only as an upper hint.
        int wspec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        int hspec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

        final int numChildren = getChildCount();

        // First pass. Measure based on child views' preferred sizes.
        for (int i = 0; i < numChildren; ++i) {
            final View v = getChildAt(i);

            v.measure(wspec, hspec);
        }

        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);

        int tableSize = specWidth;
        int[] columnSizes = new int[numCols];
        // For each column, columnSizes keeps the widest child and cumRowWidth the sum of its
        // children's widths over all rows.
        int[] cumRowWidth = new int[numCols];
        rowHeight = 0; // MAX HEIGHT!

        for (int i = 0; i < numChildren; ++i) {
            int col = i % numCols;
            final View v = getChildAt(i);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

            columnSizes[col] = Math.max(v.getMeasuredWidth(), columnSizes[col]);
            cumRowWidth[col] += v.getMeasuredWidth();
            // rowHeight ends as the single height shared by every row, margins included.
            rowHeight = Math.max(rowHeight, v.getMeasuredHeight() + params.bottomMargin + params.topMargin);
        }

        float[] difBetweenMaxAndAverageColSize = new float[numCols];
        float totalDisparity = 0;
        int maxTableSize = 0;

        for (int i = 0; i < numCols; ++i) {
            // The integer division happens before the value is stored as a float: widths 100, 120
            // and 140 over 3 rows average 120, which leaves a gap of 140 − 120 = 20.
            float averageSize = cumRowWidth[i] / numRows;

            final View v = getChildAt(i);

            // Only the child in the first row is compared; when it is the column's widest, the
            // column takes no share of the disparity.
            if (v.getMeasuredWidth() == columnSizes[i])
                difBetweenMaxAndAverageColSize[i] = 0;
            else {
                float difBetweenMaxAndAverageSize = columnSizes[i] - averageSize;
                difBetweenMaxAndAverageColSize[i] = difBetweenMaxAndAverageSize;
                totalDisparity += difBetweenMaxAndAverageSize;
            }

            maxTableSize += columnSizes[i];
        }

        // Spare width: a positive value stretches the columns and a negative one shrinks them.
        int dif = tableSize - maxTableSize;
        for (int i = 0; i < numChildren; ++i) {
            final View v = getChildAt(i);
            int col = i % numCols;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

            int newWidth;

            // Spare width is split by each column's share of the disparity: with dif 60 and
            // disparities of 20 and 10, the columns gain 40 and 20. With no disparity the split is
            // even, so 60 over 3 columns adds 20 to each.
            if (totalDisparity > 0) {
                float colWeight = difBetweenMaxAndAverageColSize[col] / totalDisparity;
                newWidth = (int) (columnSizes[col] + (dif * colWeight));

            } else
                newWidth = columnSizes[col] + dif / numCols;

            // Now we know how big each child needs to be, let's measure them again.
            int wExactSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            // The vertical margins are taken off so that each child plus its margins fills exactly
            // rowHeight, as onLayout assumes.
            int hExactSpec = MeasureSpec.makeMeasureSpec(rowHeight - params.topMargin - params.bottomMargin, MeasureSpec.EXACTLY);
            v.measure(wExactSpec, hExactSpec);
        }


        // The height is one shared rowHeight for each row.
        setMeasuredDimension(resolveSize(specWidth, widthMeasureSpec), resolveSize(rowHeight * numRows, heightMeasureSpec));
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {	
		// The lines are drawn after the children so that they sit on top of them.
		super.dispatchDraw(canvas);
	
		if (showGridLines){		
			// The half-stroke offset keeps each line inside the padded edges.
			float halfDividerWidth = .5f * dividerWidth;
			float x = getPaddingLeft() + halfDividerWidth;
			float lastColumnXPosition = getWidth() - getPaddingRight() - halfDividerWidth;
			float y1 = getPaddingTop() + 0;
			float y2 = getHeight() - getPaddingBottom();
	
			//Draw outer frame for the table
			int childIndex = 0;
			int numChildren = getChildCount();
			
			//Border for the tables bottom
			drawDividerLine(canvas, x, lastColumnXPosition - dividerWidth, getMeasuredHeight() - getPaddingBottom() - halfDividerWidth, getMeasuredHeight() - getPaddingBottom() - halfDividerWidth);
	
			//Border for the tables sides
			// One step past the last child of a single row draws its right border.
			while (x <= lastColumnXPosition && childIndex <= numChildren) {
				View child;
	
				//Since we are drawing from left to right, the first child is col 0 of row 1
				//When childIndex == numCols, we have wrapped to the next row
				if (childIndex == numCols) {
					// At index numCols, after the first row's last cell, the right border is drawn
					// at the padded right edge rather than at x.
					drawDividerLine(canvas, lastColumnXPosition - halfDividerWidth, lastColumnXPosition - halfDividerWidth, y1, y2);
				}else {
					drawDividerLine(canvas, x, x, y1, y2);
				}
	
				child = getChildAt(childIndex);
				// Stops after the last child, once the line for that index has been drawn.
				if (child == null) break;
	
				//If this is the first child of the table, draw the tops border
				if(childIndex == 0 && computeVerticalScrollOffset() == 0){
					//draw top of table
					drawDividerLine(canvas, x + halfDividerWidth, lastColumnXPosition - dividerWidth, y1, y1);
					
					// this is assuming all children have the same width and height!!!
					drawDividerLine(canvas, x + halfDividerWidth, lastColumnXPosition - dividerWidth, y1 + child.getMeasuredHeight(), y1 + child.getMeasuredHeight());
				}
	
	
				// Steps by the child's width less half a stroke; the loop also ends once x passes
				// the right edge.
				x += (child.getWidth() - halfDividerWidth); //X is the number of pixels to skip.
	
				childIndex++; //moving to next child.
			}
		}
	}
	
	/**
	 * Reorders the arguments, because drawLine takes x1, y1, x2, y2.
	 */
	private void drawDividerLine(Canvas canvas, float x1, float x2, float y1, float y2){
		canvas.drawLine(x1, y1, x2, y2, dividerPaint);
	}
	
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children must carry LinearLayout.LayoutParams because onMeasure and onLayout cast to
        // that type.
        return p instanceof LinearLayout.LayoutParams;
    }
 
    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
 
    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }
 
    @Override
    protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params keep none of their values: every child gets WRAP_CONTENT with zero
        // margins.
        return generateDefaultLayoutParams();
    }
}
