/*
 * Holds a page's list of file names, as parsed by Gson from the store's JSON, and can narrow that
 * list in place to the names that contain a search text.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import galvorio.StringUtils;

public class PageData {

    public PageData() {

    }

    /**
     * Builds a new list, so filtering the copy leaves the source's list unchanged.
     */
    public PageData(PageData dataOther) {
        files = new ArrayList<>(dataOther.getFiles().size());
        for (String filename : dataOther.getFiles()) {
            files.add(filename);
        }
    }

    private List<String> files;

    public void filter (String filter) {
        if (StringUtils.isBlank(filter)) return;
        // Only the filter is trimmed, while names are just lowercased, so " Cat" becomes "cat" and
        // keeps "BigCat.gif".
        filter = filter.toLowerCase().trim();
        List<String> filtered = new ArrayList<>();
        for (String file : files) {
            String checkAgainst = file.toLowerCase();

            if (checkAgainst.contains(filter)) {
                filtered.add(file);
            }
        }
        files = filtered;
    }

    public List<String> getFiles() {
        return files;
    }
}
