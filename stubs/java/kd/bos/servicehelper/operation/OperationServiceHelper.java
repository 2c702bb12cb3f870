// Stand-in for the host platform type kd.bos.servicehelper.operation.OperationServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Metadata;
import kd.bos.standin.Orm;

/**
 * Runs an operation on bills given as objects or ids: save saves, delete deletes, submit and audit
 * set billstatus B / C and save; any other key (nogenvoucher, ...) changes nothing. No validators
 * run, so the result is always a success.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pksOrObjs, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object o : pksOrObjs) {
            if (o instanceof DynamicObject) {
                objs.add((DynamicObject) o);
                pks.add(((DynamicObject) o).getPkValue());
            } else if (o != null) {
                pks.add(o);
            }
        }
        switch (operationKey) {
            case "save":
                Orm.save(objs.toArray(new DynamicObject[0]));
                break;
            case "delete":
                Orm.delete(Metadata.get(entityName), pks);
                break;
            case "submit":
            case "audit":
                if (objs.isEmpty()) {
                    objs = Orm.load(Metadata.get(entityName), pks.toArray());
                }
                for (DynamicObject o : objs) {
                    o.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
                }
                Orm.save(objs.toArray(new DynamicObject[0]));
                break;
            default:
                break;
        }
        return new OperationResult();
    }
}
