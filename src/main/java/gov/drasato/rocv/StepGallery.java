package gov.drasato.rocv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A Gallery that moves one image per fling, and that can be linked to another gallery: while
 * linked, a move of this gallery moves the other to the same position.
 */
public class StepGallery extends Gallery implements AdapterView.OnItemSelectedListener {

    private StepGallery mLinked;

    public StepGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gallery listens to its own selection, so any move, whether by fling or by code,
        // reaches the linked gallery.
        setOnItemSelectedListener(this);
    }

    /** Links this gallery to another one; null unlinks it. */
    public void link(StepGallery other) {
        mLinked = other;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // One step in the fling's direction instead of a spin.
        setSelection(getSelectedItemPosition() + (velocityX > 0 ? -1 : 1), true);
        // Gallery's own fling handling never runs. Returning true marks the fling as handled.
        return true;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position check ends the echo when two galleries are linked both ways.
        if (mLinked != null && mLinked.getSelectedItemPosition() != position) {
            mLinked.setSelection(position, true);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
}
