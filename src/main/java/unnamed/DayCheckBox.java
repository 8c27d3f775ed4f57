package unnamed;

import android.content.Context;
import android.widget.CheckBox;

/**
 * The check box of one day in the days-of-week picker.
 */
public class DayCheckBox extends CheckBox {

    public DayCheckBox(Context context) {
        super(context);
    }
}
