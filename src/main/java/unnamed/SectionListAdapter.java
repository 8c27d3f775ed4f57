/*
 * Flattens several child adapters into one list, with a header before each section's rows.
 * Sections are appended in order and never removed. Every lookup walks them through locate, which
 * turns a flat position into a section index and a row index. Headers come from the subclass and
 * are disabled for list clicks; rows come from the child adapter with their background set.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.ralnonix.easyeyes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each one header row from getHeaderView followed by its adapter's rows.
 * In a selectable section the row at the selected position is highlighted.
 */
public abstract class SectionListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final List<String> titles = new ArrayList<>();
    private final List<Adapter> adapters = new ArrayList<>();
    private final List<Integer> selectedPositions = new ArrayList<>();

    public abstract View getHeaderView(String title, int sectionIndex, View convertView, ViewGroup parent);

    public void addSection(String title, Adapter adapter) {
        addSelectableSection(title, adapter, -1);
    }

    public void addSelectableSection(String title, Adapter adapter, int selectedPosition) {
        titles.add(title);
        adapters.add(adapter);
        // A selected position of -1 never matches a row, because rows start at 0, so addSection
        // highlights nothing.
        selectedPositions.add(selectedPosition);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : adapters) {
            // Adds one entry for each section's header, so two sections of 2 and 3 rows give a
            // count of 7.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        return place[1] < 0 ? titles.get(place[0]) : adapters.get(place[0]).getItem(place[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list pass getView only convert views of the same kind, header or
        // row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // A header handles its own clicks.
    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return getHeaderView(titles.get(place[0]), place[0], convertView, parent);
        }
        View view = adapters.get(place[0]).getView(place[1], convertView, parent);
        boolean selected = place[1] == selectedPositions.get(place[0]);
        // Every row gets a background, transparent when unselected, because a recycled view may
        // still carry the highlight.
        view.setBackgroundColor(selected ? parent.getContext().getResources().getColor(R.color.easy_eyes_light) : Color.TRANSPARENT);
        return view;
    }

    /**
     * The section of a list position and the row in it; the row is -1 for the header.
     */
    private int[] locate(int position) {
        for (int section = 0; section < adapters.size(); section++) {
            int size = adapters.get(section).getCount() + 1;
            if (position < size) {
                // For example, with sections of 2 and 3 rows, position 4 skips the first section's
                // 3 entries and gives {1, 0}, the first row of the second section; position 3
                // gives {1, -1}, that section's header.
                return new int[]{section, position - 1};
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }
}
