/*
 * Tests the app's custom views with no activity, building each from the application context and
 * driving it by hand. Table views are measured at an exact width and unspecified height, then laid
 * out at a chosen left offset. Drawing is checked by passing Canvas subclasses that record only
 * the drawLine or drawArc calls. Animations advance by running main-looper tasks one at a time or
 * idling. The 360 view's offset is read from its private field through reflection.
 */
package uk.co.evrirel.vision.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.ui.views.effects.MenuButtonExpandContractEffect;

/** The spec table, the menu effect, the download progress circle and the 360 view on their own. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The cell asks for its minimum size through setMinimumWidth and setMinimumHeight; its layout
     * params are 0 by 0 with equal margins on every side.
     */
    private View cell(ViewGroup table, int width, int height, int margin) {
        View cell = new View(context);
        cell.setMinimumWidth(width);
        cell.setMinimumHeight(height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.setMargins(margin, margin, margin, margin);
        table.addView(cell, params);
        return cell;
    }

    /**
     * Adds cols × rows cells of 40 by 40 px with no margins, filling the grid exactly.
     */
    private AudiTableLayout table(int cols, int rows) {
        AudiTableLayout table = new AudiTableLayout(context);
        table.setNumCols(cols);
        table.setNumRows(rows);
        for (int i = 0; i < cols * rows; i++) {
            cell(table, 40, 40, 0);
        }
        return table;
    }

    private static void layout(View view, int left, int width) {
        // The width is fixed and the height unspecified, so the table reports its own height,
        // which the layout call then uses.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(left, 0, left + width, view.getMeasuredHeight());
    }

    @Test
    public void tableCellsKeepTheirSizeWithinTheirRowAndTakeAnyParams() {
        AudiTableLayout table = new AudiTableLayout(context);
        table.setNumCols(2);
        table.setNumRows(1);
        View tall = cell(table, 100, 50, 5);
        View low = cell(table, 100, 40, 5);
        layout(table, 0, 300);
        // The taller cell keeps its 50 px height and its measured width. The lower cell must still
        // end within the table.
        assertEquals(50, tall.getHeight());
        assertEquals(tall.getMeasuredWidth(), tall.getWidth());
        assertTrue(low.getBottom() <= table.getHeight());

        // A cell added with plain params, as from another container.
        table = table(1, 1);
        // The extra view goes beyond a one-by-one grid, and the second row is only set afterwards.
        // The test checks that measuring and laying out then complete without an exception.
        table.addView(new View(context), new ViewGroup.LayoutParams(10, 10));
        table.setNumRows(2);
        layout(table, 0, 100);
    }

    @Test
    public void gridLinesFrameASingleRowWhereverTheTableSits() {
        // Three 100 px cells, the table 50 px into its parent: left border, two dividers, right border.
        AudiTableLayout table = table(3, 1);
        layout(table, 50, 300);
        List<Float> verticals = new ArrayList<>();
        table.dispatchDraw(new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                // Only lines with equal x ends, the vertical ones, are recorded, with their x.
                if (x1 == x2) verticals.add(x1);
            }
        });
        assertEquals(4, verticals.size());
        // The first line sits at 0.5 and the last at 299 for a 300 px table, so lines are drawn in
        // the table's own coordinates despite its 50 px offset.
        assertEquals(0.5f, verticals.get(0), 0.01f);
        assertEquals(299f, verticals.get(3), 0.01f);
    }

    /** Runs a few animation frames, 15 ms apart, so an effect is caught half way. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each call runs one queued main-looper task.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void aMenuEffectCutShortIsNotReported() {
        // A one-element array lets the callback lambda count calls.
        int[] expanded = {0};
        MenuButtonExpandContractEffect effect = new MenuButtonExpandContractEffect(context, () -> expanded[0]++);
        ImageView image = new ImageView(context);
        // The image is laid out to 100 by 100 px so the effect has a size to work with.
        image.layout(0, 0, 100, 100);
        effect.setViewsEffect(new View(context), image);
        // Tapped twice: the second expansion takes over from the first.
        effect.applyExpandEffectFromView();
        frames(10);
        effect.applyExpandEffectFromView();
        // Idling runs both expansions to completion; the callback must have fired only once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, expanded[0]);
    }

    @Test
    public void aRestartedProgressCircleDrawsItsProgressAsARing() {
        LoadingProgressBar bar = new LoadingProgressBar(context);
        bar.layout(0, 0, 100, 100);
        List<Paint.Style> styles = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                styles.add(paint.getStyle());
            }
        };
        bar.setStatusProgressBarAsCompleted();
        bar.onDraw(canvas);
        bar.restartStatusProgressBar();
        bar.setProgress(50);
        bar.onDraw(canvas);
        // Index 2 is the third arc recorded across both draws, and it must be stroked rather than
        // filled.
        assertEquals(Paint.Style.STROKE, styles.get(2));
    }

    @Test
    public void a360ImageGivenAsADrawableTurnsWithTheDevice() {
        AccelerometerImageView view = new AccelerometerImageView(context);
        // Clearing the drawable before layout checks that an empty view accepts a null image.
        view.setImageDrawable(null);
        view.layout(0, 0, 400, 100);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1800, 100, Bitmap.Config.ARGB_8888)));
        view.update(0, 0);
        // The private offset is read after update(0, 0), so the next reading can be compared with
        // it.
        float x = ReflectionHelpers.getField(view, "x");
        view.update(10, 0);
        // update(10, 0) moves the 1800 px image by 100 px in the 400 px view.
        assertEquals(x + 100, (float) ReflectionHelpers.getField(view, "x"), 0.01f);
    }
}
