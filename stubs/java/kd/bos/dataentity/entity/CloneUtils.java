// Stand-in for the host platform type kd.bos.dataentity.entity.CloneUtils (the host cannot be had here).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.sql.ResultSet;
import kd.bd.gbs.core.common.args.*;
import kd.bd.gbs.servicehelper.indicat.*;
import kd.bos.algo.*;
import kd.bos.algo.input.*;
import kd.bos.cache.*;
import kd.bos.context.*;
import kd.bos.data.*;
import kd.bos.dataentity.*;
import kd.bos.dataentity.metadata.*;
import kd.bos.dataentity.metadata.clr.*;
import kd.bos.dataentity.metadata.dynamicobject.*;
import kd.bos.dataentity.resource.*;
import kd.bos.dataentity.serialization.*;
import kd.bos.dataentity.utils.*;
import kd.bos.db.*;
import kd.bos.db.tx.*;
import kd.bos.dlock.*;
import kd.bos.entity.*;
import kd.bos.entity.botp.*;
import kd.bos.entity.cache.*;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.filter.*;
import kd.bos.entity.operate.result.*;
import kd.bos.entity.plugin.*;
import kd.bos.entity.plugin.args.*;
import kd.bos.entity.plugin.support.util.*;
import kd.bos.entity.property.*;
import kd.bos.entity.report.*;
import kd.bos.entity.validate.*;
import kd.bos.exception.*;
import kd.bos.ext.fi.fa.business.util.*;
import kd.bos.ext.fi.thread.*;
import kd.bos.form.*;
import kd.bos.form.control.*;
import kd.bos.form.events.*;
import kd.bos.lang.*;
import kd.bos.logging.*;
import kd.bos.mq.*;
import kd.bos.mutex.*;
import kd.bos.mvc.*;
import kd.bos.org.model.*;
import kd.bos.orm.datamanager.*;
import kd.bos.orm.query.*;
import kd.bos.orm.util.*;
import kd.bos.schedule.executor.*;
import kd.bos.schedule.form.sample.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.basedata.*;
import kd.bos.servicehelper.botp.*;
import kd.bos.servicehelper.operation.*;
import kd.bos.servicehelper.org.*;
import kd.bos.servicehelper.user.*;
import kd.bos.threads.*;
import kd.bos.url.*;
import kd.bos.util.*;
import kd.sdk.annotation.*;

public class CloneUtils {
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {}
    public Object clone(Object obj) { throw new UnsupportedOperationException(); }
}
