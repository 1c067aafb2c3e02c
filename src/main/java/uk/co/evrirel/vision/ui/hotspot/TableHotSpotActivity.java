/*
 * Shows one or more tables from the bundle, switched by a row of toggle tabs, with an optional
 * picture that can open in a full-size overlay. onCreate finds the views and wires the overlay
 * buttons. updateView loads the picture, builds one tab per usable table entry, then inflates one
 * table layout per entry into tableContainer. tables and tableCopy are parallel lists: index i
 * holds a table and its copy text, and a tab click shows table i and puts its text in the
 * disclaimer view. Only the first table starts visible.
 */
package uk.co.evrirel.vision.ui.hotspot;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.brochure.Cell;
import uk.co.evrirel.vision.model.brochure.Row;
import uk.co.evrirel.vision.model.brochure.Table;
import uk.co.evrirel.vision.model.brochure.TableItem;
import uk.co.evrirel.vision.ui.views.AudiTableLayout;
import uk.co.evrirel.vision.ui.views.AudiTextView;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class TableHotSpotActivity extends AbstractHotspotActivity {

    private ImageView imageContent;
    private View expandedImageContainer;
    private ImageView expandedImageContent;
    private LinearLayout tabLayout;
    private List<AudiTableLayout> tables;
    private List<String> tableCopy;
    private FrameLayout imageLayout;
    private FrameLayout tableContainer;
    private TextView copy;

    /**
     * Column count from which each word of a header cell is put on its own line; a 4-column table
     * splits its headers, a 3-column one does not.
     */
    private static final int FORCE_SPLIT_TEXT_FOR_COLS = 4;

    /**
     * The expand and minimise buttons share this listener, so either one flips the overlay between
     * shown and hidden.
     */
    private View.OnClickListener toggleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean expand = expandedImageContainer.getVisibility() == View.GONE;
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
        setContentView(R.layout.activity_table);
        imageContent = (ImageView)findViewById(R.id.image);
        imageLayout = (FrameLayout)findViewById(R.id.image_layout);
        tables = new ArrayList<AudiTableLayout>();
        tableContainer = (FrameLayout)findViewById(R.id.table_container);
        tabLayout = (LinearLayout)findViewById(R.id.tabcontainer);
        expandedImageContent = (ImageView)findViewById(R.id.large_image);
        expandedImageContainer = findViewById(R.id.expanded_content);
        copy = (TextView)findViewById(R.id.disclaimer);
        tableCopy = new ArrayList<String>();
        // The overlay is optional in the layout; when it exists, the expand and minimise buttons
        // are expected to exist too, since they are used without a null check.
        if (expandedImageContainer!=null && expandedImageContent!=null){
            ImageButton expand = (ImageButton) findViewById( R.id.expand );
            ImageButton minimise = (ImageButton) findViewById( R.id.minimise);
            expand.setOnClickListener( toggleImageListener );
            minimise.setOnClickListener(toggleImageListener);
            // Returning true consumes every touch on the overlay, so taps never reach the views
            // beneath it while it is shown.
            expandedImageContainer.setOnTouchListener( new View.OnTouchListener() {
                @Override public boolean onTouch( View view, MotionEvent motionEvent ) {
                    return true;
                }
            });
        }


    }

    @Override
    protected void updateView(Bundle data) {
        super.updateView(data);
        // The picture is optional; without the key, imageLayout keeps whatever visibility the
        // layout gives it.
        if (data.containsKey(INTENT_EXTRA_IMAGE_PATH)){
            String imagePath = data.getString(INTENT_EXTRA_IMAGE_PATH);
            ImageLoader.setImage(imageContent, imagePath);
            imageLayout.setVisibility(View.VISIBLE);
            if (expandedImageContent != null){
                ImageLoader.setImage(expandedImageContent, imagePath);
            }
        }
        // getParcelableArray returns Parcelable[]; copyOf with Table[].class builds a typed array,
        // so every element must be a Table. assertData requires this key.
        Parcelable[] parcelables = data.getParcelableArray(INTENT_EXTRA_TABLE);
        Table[] allTables = Arrays.copyOf(parcelables, parcelables.length,Table[].class);
        createTabs(allTables);
        // Null entries and entries without a TableItem are skipped, so indexes in tables can
        // differ from allTables: [A, null, B] gives tables [A, B].
        for (int i=0; i<allTables.length; i++) {
            if (allTables[i] != null){
                TableItem tableItem = allTables[i].getTable();
                if (tableItem != null) {
                    AudiTableLayout table = createTable(tableItem);
                    tables.add(table);
                    tableCopy.add(tableItem.getCopy());

                    // Only the first table added is shown, with its copy text; every later one
                    // starts hidden until its tab is chosen.
                    if (tables.size() == 1){
                        table.setVisibility(View.VISIBLE);
                        copy.setText( tableCopy.get(0));
                    } else {
                        table.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * index is a position in tables and tableCopy; an index outside them hides every table and
     * leaves the copy text unchanged.
     */
    private void showTabTable(int index){
        for (int i=0; i<tables.size(); i++) {
            if (i == index){
                tables.get(i).setVisibility(View.VISIBLE);
                copy.setText(tableCopy.get(i));
            } else {
                tables.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the tabs act as a single choice. A ToggleButton flips itself before its click listener
     * runs, so the clicked tab is set checked again here and clicking the selected tab leaves it
     * selected.
     */
    private void onSelectTab(View v, int index) {
        for (int i=0; i<tabLayout.getChildCount(); i++){
            ToggleButton tab = (ToggleButton)tabLayout.getChildAt(i);
            if (tab.equals(v)){
                tab.setChecked(true);
            }else{
                tab.setChecked(false);
            }
        }
        showTabTable(index);
    }

    private void createTabs(Table[] tables){
        // The tab bar shows only when the array has more than one entry; null entries count toward
        // this length.
        tabLayout.setVisibility(tables.length > 1 ? View.VISIBLE : View.GONE);
        for (int i=0; i<tables.length; i++){
            if (tables[i] != null){
                // Inflating with a null parent drops the root's layout parameters from the XML, so
                // width and height are set below.
                ToggleButton tab = (ToggleButton)getLayoutInflater().inflate(R.layout.tab, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.tab_width), LinearLayout.LayoutParams.WRAP_CONTENT);

                tab.setLayoutParams(layoutParams);

                // The background follows the position in the array, not among the tabs added:
                // three entries get left, middle, right, and a single entry gets the left one.
                if (i==0) {
                    tab.setBackgroundResource(R.drawable.table_left_selector);
                } else if ( i==tables.length-1 ) {
                    tab.setBackgroundResource(R.drawable.table_right_selector);
                } else {
                    tab.setBackgroundResource(R.drawable.table_mid_selector);
                }
                AudiTextView.setTypeFace(tab, "AudiType-Normal.ttf");
                TableItem tableItem = tables[i].getTable();
                if (tableItem != null) {
                    // The title is the sub type, or the car trim line when the sub type is null or
                    // empty.
                    String tabTitle = TextUtils.isEmpty(tableItem.getSubType()) ? tableItem.getCarTrimLine() : tableItem.getSubType();
                    tab.setTextOn(tabTitle);
                    tab.setTextOff(tabTitle);
                    tab.setText(tabTitle);
                    // Tabs are made for the same entries as the tables, so a tab's position
                    // among them is its table's position in tables.
                    final int tabIndex = tabLayout.getChildCount();
                    // The first tab added starts checked, matching the first table that updateView
                    // makes visible.
                    tab.setChecked(tabIndex == 0);
                    tab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectTab(v, tabIndex);
                        }
                    });
                    tabLayout.addView(tab);
                }
            }
        }

    }

    /**
     * Builds one table layout from the rows; the first row is styled as a header and every row is
     * padded to the widest row's length.
     */
    private AudiTableLayout createTable(TableItem tableData){
        LayoutInflater inflater = getLayoutInflater();
        // With attachToRoot true, inflate returns tableContainer rather than the new table, so the
        // table is fetched by its child index below.
        inflater.inflate(R.layout.table_layout, tableContainer, true);
        // Each earlier table is one child of tableContainer, so the new one sits at position
        // tables.size(); this holds only while the container has no other children.
        AudiTableLayout table = (AudiTableLayout)tableContainer.getChildAt(tables.isEmpty() ? 0 : tables.size());
        // The table is as wide as its widest row; shorter rows are filled with empty cells.
        int numCols = calculateNumCols(tableData.getRows());
        table.setNumCols(numCols);
        table.setNumRows(tableData.getRows().size());
        // Only the first row is treated as a header; the flag is cleared after each row.
        boolean isHeader = true;
        for (Row row: tableData.getRows()) {
            for (Cell cell: row.getCells()){
                AudiTextView textview = (AudiTextView) inflater.inflate(R.layout.table_cell, null);
                if (isHeader){
                    textview.setTypeface(AudiTextView.AudiFont.BOLD);
                    // Splits only non-empty headers: with 4 or more columns, "Engine Power"
                    // becomes two lines.
                    if (!cell.getContent().equals("") && numCols >= FORCE_SPLIT_TEXT_FOR_COLS ){
                        // With many columns, put each word of a header cell on its own line
                        String text = cell.getContent().replace(" ", "\n");
                        textview.setText(text);
                    } else {
                        textview.setText(cell.getContent());
                    }
                } else textview.setText(cell.getContent());

                table.addView(textview);
                // Each cell, header or not, is capped at two lines.
                textview.setMaxLines(2);
            }
            // Pads short rows so each row adds exactly numCols children: with numCols 4, a 2-cell
            // row gets 2 empty cells.
            for (int i = row.getCells().size(); i < numCols; i++) {
                table.addView(inflater.inflate(R.layout.table_cell, null));
            }
            isHeader = false;
        }

        return table;
    }

    /**
     * Returns the largest cell count of any row, or 0 when there are no rows.
     */
    private int calculateNumCols(List<Row> rows){
        int maxCols = 0;
        for (Row row: rows) {
            maxCols = Math.max( maxCols, row.getCells().size());
        }
        return maxCols;
    }
    @Override
    protected void assertData(Bundle data) {
        if (!data.containsKey(INTENT_EXTRA_TABLE))
            throw new IllegalArgumentException("must provide " + INTENT_EXTRA_TABLE + " in activity intent");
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

    /**
     * Pairs each cell kind with a lowercase key string.
     */
    private enum CellType {
        HEAD("head"),
        BODY("body");


        public String key;
        CellType(String key ) {
            this.key = key;
        }
    }

}
