// Stand-in for AndroidX ViewBinding (androidx.databinding:viewbinding, not served here): the type
// that ColorPickerView's generated binding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
