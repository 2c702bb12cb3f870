// Stand-in for the host platform type kd.bos.dataentity.entity.DataEntityState (the host cannot be had here).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    /** True for objects loaded or saved (saving then updates instead of inserting). */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
