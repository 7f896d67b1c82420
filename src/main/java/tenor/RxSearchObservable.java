package tenor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Cancellable;

/**
 * The text of a search field as a stream: every change emits the whole text as a String (so
 * distinctUntilChanged compares contents). The text present at subscription is not emitted.
 * Debounce and filtering are left to the callers.
 */
public class RxSearchObservable {

    /**
     * No instances; fromView is the only entry point.
     */
    private RxSearchObservable() {
    }

    /**
     * Subscribe on the main thread (the watcher is added on the subscribing thread); disposing
     * removes the watcher. The context is the caller's screen and is not used.
     */
    public static Observable<String> fromView(Context context, final EditText searchView) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Changes made after disposal, but before cancel has removed the watcher,
                        // are dropped.
                        if (!emitter.isDisposed()) {
                            // s is the field's live text after the change, so a String copy is
                            // taken before it changes again.
                            emitter.onNext(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                // Each subscription adds its own watcher, and disposing that subscription removes
                // only that watcher.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        searchView.removeTextChangedListener(watcher);
                    }
                });
                searchView.addTextChangedListener(watcher);
            }
        });
    }
}
