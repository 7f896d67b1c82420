/*
 * Receives the file name of the image row a user tapped.
 */
package app.pages;

public interface PageSelectListener {
    void onSelected(String page);
}
