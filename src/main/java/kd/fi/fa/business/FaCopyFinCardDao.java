/*
 * Copies of fin cards saved as history versions.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaCopyFinCardDao {

    public static class FaCopyFinCardService {

        private final CloneUtils cloneUtils;

        public FaCopyFinCardService(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
            this.cloneUtils = new CloneUtils(onlyDbProperty, clearPrimaryKeyValue);
        }

        /**
         * A copy of the card; the copy has the card's own type, the one it was loaded with.
         */
        public DynamicObject clone(DynamicObjectType type, DynamicObject card) {
            return (DynamicObject) cloneUtils.clone(card);
        }

        public void saveService(DynamicObject[] cards) {
            SaveServiceHelper.save(cards);
        }
    }
}
