/*
 * Callback pair for loadPageAsync: the filtered page, or the exception.
 */
package app.pages;

import app.model.PageData;

public interface PageLoadListener {
    void onPageLoaded(PageData pageData);
    void onException (Exception e);
}
