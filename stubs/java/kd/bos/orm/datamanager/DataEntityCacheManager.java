// Stand-in for the host platform type kd.bos.orm.datamanager.DataEntityCacheManager (the host cannot be had here).
package kd.bos.orm.datamanager;

/** The stand-in keeps no entity cache, so there is nothing to remove. */
public class DataEntityCacheManager {
    public DataEntityCacheManager(String table) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
