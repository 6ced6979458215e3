/*
 * A View adding nothing; its one constructor is the one layout inflation uses.
 */
package sc.org.mobilelink.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CarouselPicker extends View {

    public CarouselPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
