// Stand-in for the host platform type kd.bos.entity.TableDefine (the host cannot be had here).
package kd.bos.entity;

public class TableDefine {
    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}
