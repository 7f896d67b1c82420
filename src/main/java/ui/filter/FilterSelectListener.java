package ui.filter;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/**
 * Callback for when a photo filter is selected
 */
public interface FilterSelectListener {

    /**
     * @param photoFilter element clicked by the user
     */
    void onFilterSelected(PhotoFilter photoFilter);
}
