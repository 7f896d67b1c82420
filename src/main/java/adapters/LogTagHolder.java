package adapters;

/**
 * Names the log tag of the text screen: its simple class name, "LogTagHolder", is used as the tag
 * so the screen's log lines can be filtered together with the font list's.
 */
public final class LogTagHolder {

    /**
     * Resolves to "LogTagHolder", the same value FontListAdapter.TAG takes.
     */
    public static final String TAG = LogTagHolder.class.getSimpleName();

    private LogTagHolder() {
    }
}
