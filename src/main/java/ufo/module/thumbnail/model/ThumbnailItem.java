/*
 * Pairs a file with a selection flag so a thumbnail list can track which files are chosen;
 * selection starts out false.
 */
package ufo.module.thumbnail.model;

import java.io.File;

public class ThumbnailItem {

    private File file;
    private boolean selected;

    public ThumbnailItem(File file) {
        this.file = file;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean getSelected() {
        return selected;
    }

    public File getFile() {
        return file;
    }
}
