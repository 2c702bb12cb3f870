/*
 * A period-close check that an executor runs; call returns the check result.
 */
package kd.fi.fa.business.closebook;

import java.util.concurrent.Callable;

/**
 * 关账检查任务
 */
public interface ICheckTask<T> extends Callable<T> {
}
