// Stand-in for the host platform type kd.bos.servicehelper.MetadataServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
