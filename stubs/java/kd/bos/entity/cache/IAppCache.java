// Stand-in for the host platform type kd.bos.entity.cache.IAppCache (the host cannot be had here).
package kd.bos.entity.cache;

/** Values shared by one app. */
public interface IAppCache {
    void put(String key, Object value);
}
