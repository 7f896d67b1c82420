/*
 * A GridLayoutManager that turns off predictive item animations, so RecyclerView skips the
 * predictive pre-layout pass when items change; MoveActivity uses it with one column.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NGridLayoutManager extends GridLayoutManager {
    public NGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
