// Stand-in for the host platform type kd.bos.entity.report.CellStyle (the host cannot be had here).
package kd.bos.entity.report;

/** The style of one grid cell: field, row and background colour. */
public class CellStyle {
    private String fieldKey;
    private int row;
    private String backColor;

    public CellStyle() {
    }

    public void setFieldKey(String k) {
        fieldKey = k;
    }

    public void setRow(int r) {
        row = r;
    }

    public void setBackColor(String c) {
        backColor = c;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getBackColor() {
        return backColor;
    }
}
