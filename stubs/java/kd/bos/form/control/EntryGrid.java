// Stand-in for the host platform type kd.bos.form.control.EntryGrid (the host cannot be had here).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

/** An entry grid on a form; keeps the cell styles set on it. */
public class EntryGrid {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
