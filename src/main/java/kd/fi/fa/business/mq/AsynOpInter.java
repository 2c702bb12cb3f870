package kd.fi.fa.business.mq;

/**
 * Single entry point for background work, started through asynOp.
 */
public interface AsynOpInter {
	/**
	 * 异步业务接口
	 */
	public void asynOp();
}
