/*
 * Serializes fixed-asset work per asset book in two ways. The first is plain distributed locks
 * keyed "fi/fa/<bookId>", which are either acquired for every book of an organization or only
 * probed by the read checks. The second is parent/child locks from PcLockUtils, whose parameters
 * are filled here from the asset book and the holding bill. The locking entry points run the
 * caller's task inside a required transaction and mark it for rollback before rethrowing a
 * failure; locks are released in finally blocks. Unlock parameters are made by mutating the lock
 * parameter, so unlocking needs the same holding-data name, book and purpose used to lock.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.enums.PcUsePurpose;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * 维护分布式锁
 */
public final class FunctionMutexHelper {
    // 基于固定资产 使用分布式锁 保证互斥

    private static final String ALGO = FunctionMutexHelper.class.getName();

    /**
     * Records the key of a busy book lock and any error swallowed while unlocking.
     */
    private static final Log logger = LogFactory.getLog(ALGO);

    /**
     * 根据组织锁住对应的分布式锁，并在锁内执行此任务，使用跟组织相关的各账簿ID上分布式锁
     * <p>
     * 任务执行失败时整个事务回滚，实现多账簿的一致性。
     */
    public static void lockWithOrg(Object orgId, Runnable runnable) {
        //查询该组织下面的账簿id
        List<Object> assetBookPKs = queryAssetBookIds(orgId);

        // Holds only locks actually acquired, so the finally block closes exactly those; if the
        // third book fails to lock, the first two are closed and the third was never added.
        List<DLock> dLocks = new ArrayList<>();
        try {
            DLock dLock = null;
            for (Object assetBookPK : assetBookPKs) {
                String key = key(assetBookPK);
                // One lock per book, with the same key readLock probes, so readers see these books
                // as busy while the task runs.
                dLock = DLock.create(key).fastMode();
                tryToLock(dLock, key);
                dLocks.add(dLock);
            }

            // The transaction name uses a separate "fi/fa/org/" prefix, distinct from the per-book
            // lock keys.
            String key = "fi/fa/org/" + orgId;
            try (TXHandle h = TX.required(key)) {
                try {
                    // Runs while every book lock of the organization is held; an organization with
                    // no books runs the task with no lock at all.
                    runnable.run();
                } catch (Exception e) {
                    // 回滚事务后抛出异常
                    h.markRollback();
                    // The exception is rethrown after marking rollback; try-with-resources then
                    // closes the handle, and the outer finally closes the locks after the
                    // transaction has ended.
                    throw e;
                }
            }
        } finally {
            for (DLock dLock : dLocks) {
                dLock.close();
            }
        }

    }


    /**
     * 根据账簿进行分布式锁控制，主要用于依赖单据实体的分布式锁。
     *
     * @param holdLockDataName 锁定数据实体名，如：fa_disposebill/fa_changebill。共通点：以单据实体为锁定数据。
     * @param assetbook        账簿，加锁、解锁根据账簿+单据Id
     * @param usePurpose       使用场景，为空时使用default
     * @param runnable         在锁内执行的任务
     */
    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook, PcUsePurpose usePurpose, Runnable runnable) {
        // Passes releaseLockInSuccess as true, so the lock is released whether the task succeeds
        // or fails.
        lockWithBook(holdLockDataName, assetbook, true, usePurpose, runnable);
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于依赖单据实体的分布式锁。
     *
     * @param holdLockDataName 锁定数据实体名，如：fa_disposebill/fa_changebill。共通点：以单据实体为锁定数据。
     * @param assetbook        账簿，加锁、解锁根据账簿+单据Id
     * @param runnable         在锁内执行的任务
     */
    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook, Runnable runnable) {
        // A null purpose becomes "default" when the parameter is filled.
        lockWithBook(holdLockDataName, assetbook, null, runnable);
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于依赖单据实体的分布式锁。
     *
     * @param holdLockDataName     锁定数据实体名，如：fa_disposebill/fa_changebill。共通点：以单据实体为锁定数据。
     * @param assetbook            账簿，加锁、解锁根据账簿+单据Id
     * @param releaseLockInSuccess 锁内任务执行成功后释放锁
     * @param usePurpose           使用场景，为空时使用default
     * @param runnable             在锁内执行的任务
     */
    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook,
                                    boolean releaseLockInSuccess, PcUsePurpose usePurpose, Runnable runnable) {
        PcParentLock pcParentLock = null;
        // The parameter is filled in place; the finally block later mutates this same object into
        // the unlock parameter.
        PcParentLockParameter parentLockParameter = new PcParentLockParameter();
        getPcParentLockParameter(parentLockParameter, holdLockDataName, assetbook, usePurpose);
        boolean runnableSuccess = false;
        try {
            // 上锁
            String key = key(assetbook.getLong("id"));
            // This is assigned only after lock returns, so a failure in create, init or lock
            // leaves it null and the finally block skips the unlock.
            PcParentLock newLock = PcLockUtils.createParentLock(parentLockParameter);
            // 初始化数据
            newLock.init(parentLockParameter);
            // 加锁
            newLock.lock();
            pcParentLock = newLock;
            // 在事务内执行任务
            try (TXHandle h = TX.required(key)) {
                try {
                    runnable.run();
                    // Set only after run returns normally; the finally block reads it to decide
                    // whether to keep the lock.
                    runnableSuccess = true;
                } catch (Exception e) {
                    runnableSuccess = false;
                    // 回滚事务后抛出异常
                    h.markRollback();
                    throw e;
                }
            }
        } finally {
            try {
                boolean toRealseLock = true;
                // The lock is kept only when the caller asked not to release on success and the
                // task succeeded. With false and success, the lock stays held for a later
                // releaseLockWithBook call. With false and failure, or with true, it is released.
                if (!releaseLockInSuccess && runnableSuccess) {
                    toRealseLock = false;
                }

                //释放锁定
                if (pcParentLock != null && toRealseLock) {
                    // Unlocking goes through a freshly created lock built from the mutated
                    // parameter, not through the pcParentLock instance.
                    PcParentLockParameter parentunLockParameter = getPcParentUnLockParameter(parentLockParameter);
                    PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                    pcParentUnLock.unlock();
                }
            } catch (Exception e) {
                // Unlock errors are logged and swallowed, so they neither replace the task's
                // exception nor turn a success into a failure.
                logger.error("FunctionMutexHelper.lockWithBook.unlock", e);
            }
        }
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于依赖单据实体的分布式锁。
     *
     * @param holdLockDataName     锁定数据实体名，如：fa_disposebill/fa_changebill。共通点：以单据实体为锁定数据。
     * @param assetbook            账簿，加锁、解锁根据账簿+单据Id
     * @param releaseLockInSuccess 锁内任务执行成功后释放锁
     * @param runnable             在锁内执行的任务
     */
    public static void lockWithBook(String holdLockDataName, DynamicObject assetbook,
                                    boolean releaseLockInSuccess, Runnable runnable) {
        // Delegates with a null purpose, which becomes "default".
        lockWithBook(holdLockDataName, assetbook, releaseLockInSuccess, null, runnable);
    }

    /**
     * 释放分布式锁定
     *
     * @param holdLockDataName 锁定数据实体名，如：fa_disposebill/fa_changebill。共通点：以单据实体为锁定数据。
     * @param assetbook        账簿，加锁、解锁根据账簿+单据Id
     */
    public static void releaseLockWithBook(String holdLockDataName, DynamicObject assetbook, PcUsePurpose uePurpose) {
        PcParentLockParameter parentLockParameter = new PcParentLockParameter();
        // Rebuilds the same parameters lockWithBook used, so the unlock matches the holder only if
        // the name, book and purpose are the same; unlike the finally path, a failure here
        // propagates to the caller.
        getPcParentLockParameter(parentLockParameter, holdLockDataName, assetbook, uePurpose);
        PcParentLockParameter parentunLockParameter = getPcParentUnLockParameter(parentLockParameter);
        PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
        pcParentUnLock.unlock();
    }

    /**
     * Uses the "default" purpose, matching the lockWithBook overloads that take no purpose.
     */
    public static void releaseLockWithBook(String holdLockDataName, DynamicObject assetbook) {
        releaseLockWithBook(holdLockDataName, assetbook, null);
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于单据间的依赖的锁。
     *
     * @param assetbook        账簿对象
     * @param holdLockbillName 要锁住数据的单据的实体名 如：fa_card_fin
     * @param holdLockData     要锁住数据的单据对象
     */
    public static PcChildLock childLockWithBook(DynamicObject assetbook, String holdLockbillName, DynamicObject holdLockData) {
        PcChildLockParameter pcChildLockParameter =
                getPcChildLockParameter(assetbook, holdLockbillName, holdLockData);
        // The child lock is returned already locked; this method never releases it, so the caller
        // owns it.
        PcChildLock pcChildLock = PcLockUtils.createChildLock(pcChildLockParameter);
        pcChildLock.lock();
        return pcChildLock;
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于单据间的依赖的锁。
     *
     * @param assetbook        账簿对象
     * @param holdLockbillName 要锁住数据的单据的实体名 如：fa_card_fin
     * @param holdLockDataList 要锁住数据的单据对象s
     * @param isRequiresNew    是否要求新事务
     */
    public static PcChildLock childLockWithBookV2(DynamicObject assetbook, String holdLockbillName, List<DynamicObject> holdLockDataList, Boolean isRequiresNew) {
        PcChildLockParameter pcChildLockParameter =
                getPcChildLockParameterV2(assetbook, holdLockbillName, holdLockDataList, isRequiresNew);
        PcChildLock pcChildLock = PcLockUtils.createChildLock(pcChildLockParameter);
        pcChildLock.lock();
        return pcChildLock;
    }

    /**
     * 根据账簿进行分布式锁控制，主要用于单据间的依赖的锁。
     *
     * @param orgId            组织id
     * @param holdLockbillName 要锁住数据的单据的实体名 如：fa_card_fin
     * @param holdLockData     要锁住数据的单据对象
     */
    public static List<PcChildLock> childLockWithOrg(Object orgId, String holdLockbillName,DynamicObject holdLockData) {
        //查询账簿ids
        QFilter qorg = new QFilter("org", "=", orgId);
        // Loads the organization's books through the ORM with the fields the child-lock parameters
        // read, rather than the raw SQL used by queryAssetBookIds.
        DynamicObject[] assetbooks = BusinessDataServiceHelper.load("fa_assetbook",
                "id,masterid,number", qorg.toArray());
        // Sized to the number of books; an organization with no books gets an empty list and no
        // locks.
        List<PcChildLock> childLockParameterLockList = new ArrayList<>(assetbooks.length);
        try {
            for(DynamicObject assetbook:assetbooks){
                PcChildLock pcChildLock = childLockWithBook(assetbook, holdLockbillName, holdLockData);
                childLockParameterLockList.add(pcChildLock);
            }
        } catch (RuntimeException e) {
            // A book that fails to lock releases the child locks already taken on the earlier books.
            for (PcChildLock pcChildLock : childLockParameterLockList) {
                pcChildLock.unlock();
            }
            throw e;
        }
        return childLockParameterLockList;
    }


    /**
     * 读锁
     *
     * @param bookId 账簿ID
     */
    public static void readLock(Object bookId) {
        // Nothing is acquired here; any existing lock info for the book's key counts as busy and
        // raises the same message tryToLock uses.
        DLockInfo lockInfo = DLock.getLockInfo(key(bookId));
        if (null != lockInfo) {
            logger.info("被锁住的fa分布式锁key: " + key(bookId));
            throw new KDBizException(ResManager.loadKDString("当前正在初始化、计提折旧、月结或者反月结，请稍后再执行此操作。",
                    "FunctionMutexHelper_0", "fi-fa-business"));
        }
    }

    /**
     * 读锁 （根据财务组织简单读锁下）
     *
     * @param orgId 财务组织ID
     */
    public static void readlockWithOrg(Object orgId) {
        // Stops at the first busy book by letting readLock's exception propagate; no books means
        // no check.
        List<Object> assetBookPKs = queryAssetBookIds(orgId);
        for (Object assetBookPK : assetBookPKs) {
            readLock(assetBookPK);
        }
    }

    // 基于内部使用的方法

    /**
     * 根据组织 ID 查询对应已存在的各账簿 PK 列表
     */
    private static List<Object> queryAssetBookIds(Object assetUnitPK) {
        // The organization id is bound as a parameter to this query on the book table.
        String sql = "SELECT FID FROM t_fa_assetbook WHERE FORGID = ?";
        List<Object> assetBookPks = new ArrayList<>();


        // The callback walks the whole result set and collects each FID in query order.
        FaDB.queryDataSet(ds -> {
            for (Row row : ds) {
                assetBookPks.add(row.get("FID"));
            }
        }, ALGO, DBRoute.of("fa"), sql, new Object[]{assetUnitPK});

        return assetBookPks;
    }

    /**
     * 尝试上锁
     */
    private static void tryToLock(DLock dLock, String key) {
        // A bounded wait of 1000 instead of blocking; if the lock is not obtained in that time,
        // the user gets the business "busy" message.
        boolean success = dLock.tryLock(1000);
        if (!success) {
            logger.info("被锁住的fa分布式锁key: " + key);
            throw new KDBizException(ResManager.loadKDString("当前正在初始化、计提折旧、月结或者反月结，请稍后再执行此操作。",
                    "FunctionMutexHelper_0", "fi-fa-business"));
        }
    }

    /**
     * 构造锁 key
     */
    public static String key(Object assetBookPk) {
        // For book id 123 this gives "fi/fa/123", the key shared by lockWithOrg, readLock and the
        // transaction name in lockWithBook; a null id fails on toString.
        return "fi/fa/" + assetBookPk.toString();
    }

    /**
     * 强行解锁
     */
    public static void forceUnlock(String key) {
        // Releases the key regardless of which holder took it.
        DLock.forceUnlock(key);
    }

    /**
     * 参数赋值通用
     *
     * @param parentLockParameter 待填充的父锁参数
     * @param holdLockDataName    锁定数据实体名
     * @param assetbook           账簿
     * @param usePurpose          使用场景，为空时使用default
     * @return 填充后的父锁参数
     */
    public static PcParentLockParameter getPcParentLockParameter(PcParentLockParameter parentLockParameter,
                                                                 String holdLockDataName,
                                                                 DynamicObject assetbook,
                                                                 PcUsePurpose usePurpose) {
        // The parameter's locked entity is always fa_assetbook, while the locked data entry below
        // takes its entity name from the object's own type.
        parentLockParameter.setLockedEntityName("fa_assetbook");
        if (usePurpose == null) {
            parentLockParameter.setUsePurpose("default");
        } else {
            parentLockParameter.setUsePurpose(usePurpose.getValue());
        }
        LockedBaseData lockedBaseData = new LockedBaseData();
        lockedBaseData.setLockedDataId(assetbook.getLong("id"));
        lockedBaseData.setLockedDataMasterId(assetbook.getLong("masterid"));
        // The book id string, not a book number field, is stored as the locked data number.
        lockedBaseData.setLockedDataNum(assetbook.getString("id"));
        String name = assetbook.getDynamicObjectType().getName();
        lockedBaseData.setLockedEntityName(name);
        // Appends an entry, so filling the same parameter object twice leaves two locked-data
        // entries.
        parentLockParameter.getLockedData().add(lockedBaseData);
        // Locking moves the book from a placeholder holder to the holding bill; the unlock
        // parameter reverses this.
        parentLockParameter.setFromHoldLockEntityName("fa_noentityname");
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockEntityName(holdLockDataName);
        // The holding bill is identified by the given entity name plus the book's id, not a bill's
        // own id.
        toHoldLockBill.setHoldLockDataId(assetbook.getLong("id"));
        toHoldLockBill.setHoldLockDataNum(assetbook.getString("id"));
        parentLockParameter.setToHoldLockBill(toHoldLockBill);
        parentLockParameter.setUpdateBaseData(true);
        parentLockParameter.setRequiresNew(true);

        return parentLockParameter;
    }

    /**
     * 获取pc锁子锁加锁参数
     *
     * @return PcChildLockParameter
     */
    private static PcChildLockParameter getPcChildLockParameter(DynamicObject assetbook, String holdLockbillName, DynamicObject holdLockData) {
        PcChildLockParameter pcChildLockParameter = new PcChildLockParameter();
        String lockedEntityName = assetbook.getDynamicObjectType().getName();
        pcChildLockParameter.setLockedEntityName(lockedEntityName);
        pcChildLockParameter.setUsePurpose("default");
        pcChildLockParameter.setLockedDataMasterId(assetbook.getLong("id"));
        pcChildLockParameter.setLockedDataNum(assetbook.getString("id"));
        pcChildLockParameter.setInitEntityName("fa_noentityname");
        pcChildLockParameter.setRequiresNew(Boolean.TRUE);
        DetailHoldLockBill detailHoldLockBill = new DetailHoldLockBill();
        detailHoldLockBill.setHoldLockDataId(holdLockData.getLong("id"));
        String number;
        // Picks the display number per bill type: fa_card_fin uses "number", the listed bills use
        // "billno", and any other name falls back to the id string.
        switch (holdLockbillName) {
            case "fa_card_fin":
                number = holdLockData.getString("number");
                break;
            case "fa_change_dept":
            case "fa_clearbill":
            case "fa_dispatch_in":
                number = holdLockData.getString("billno");
                break;
            default:
                number = holdLockData.getString("id");
        }
        detailHoldLockBill.setHoldLockDataNum(number);
        detailHoldLockBill.setHoldLockEntityName(holdLockbillName);
        pcChildLockParameter.getDetailHoldLockBillSet().add(detailHoldLockBill);
        return pcChildLockParameter;
    }

    /**
     * 获取pc锁子锁加锁参数
     *
     * @param assetbook        账簿
     * @param holdLockbillName 实体名称
     * @param holdLockDataList 被锁住的数据列表
     * @param isRequiresNew    是否要求新事务
     * @return PcChildLockParameter
     */
    private static PcChildLockParameter getPcChildLockParameterV2(DynamicObject assetbook, String holdLockbillName, List<DynamicObject> holdLockDataList, Boolean isRequiresNew) {
        PcChildLockParameter pcChildLockParameter = new PcChildLockParameter();
        String lockedEntityName = assetbook.getDynamicObjectType().getName();
        pcChildLockParameter.setLockedEntityName(lockedEntityName);
        pcChildLockParameter.setUsePurpose("default");
        pcChildLockParameter.setLockedDataMasterId(assetbook.getLong("id"));
        pcChildLockParameter.setLockedDataNum(assetbook.getString("id"));
        pcChildLockParameter.setInitEntityName("fa_noentityname");
        pcChildLockParameter.setRequiresNew(isRequiresNew);
        // One detail entry per bill; an empty list produces a child lock parameter with no holding
        // bills.
        for (DynamicObject holdLockData : holdLockDataList) {
            DetailHoldLockBill detailHoldLockBill = new DetailHoldLockBill();
            detailHoldLockBill.setHoldLockDataId(holdLockData.getLong("id"));
            String number;
            // Compared with the single-bill version, fa_asset_devalue and fa_assetsplitbill also
            // use "billno", and fa_card_real uses "number".
            switch (holdLockbillName) {
                case "fa_card_fin":
                    number = holdLockData.getString("number");
                    break;
                case "fa_change_dept":
                case "fa_clearbill":
                case "fa_dispatch_in":
                case "fa_asset_devalue":
                case "fa_assetsplitbill":
                    number = holdLockData.getString("billno");
                    break;
                case "fa_card_real":
                    number = holdLockData.getString("number");
                    break;
                default:
                    number = holdLockData.getString("id");
            }
            detailHoldLockBill.setHoldLockDataNum(number);
            detailHoldLockBill.setHoldLockEntityName(holdLockbillName);
            pcChildLockParameter.getDetailHoldLockBillSet().add(detailHoldLockBill);
        }

        return pcChildLockParameter;
    }


    /**
     * 构造解锁参数：将当前持锁单据作为来源，目标持锁单据置为空实体
     *
     * @return 解锁参数
     */
    public static PcParentLockParameter getPcParentUnLockParameter(PcParentLockParameter pcParentLockParameter) {
        // Mutates and returns the same object. After locking fa_disposebill on book 5, the source
        // becomes fa_disposebill/5 and the target becomes the placeholder entity with id 0, as the
        // unlock expects.
        HoldLockBill preToHoldLockBill = pcParentLockParameter.getToHoldLockBill();
        pcParentLockParameter.setFromHoldLockEntityName(preToHoldLockBill.getHoldLockEntityName());
        pcParentLockParameter.setFromHoldLockDataId(preToHoldLockBill.getHoldLockDataId());
        // Clears the source business-status filter so leftover values do not restrict the unlock.
        pcParentLockParameter.getFromBizStatusList().clear();
        HoldLockBill toHoldLockBill = new HoldLockBill();
        // Placeholder target: id 0, a single-space number and the fa_noentityname entity.
        toHoldLockBill.setHoldLockDataId(0L);
        toHoldLockBill.setHoldLockDataNum(" ");
        toHoldLockBill.setHoldLockEntityName("fa_noentityname");
        pcParentLockParameter.setToHoldLockBill(toHoldLockBill);

        return pcParentLockParameter;
    }
}
