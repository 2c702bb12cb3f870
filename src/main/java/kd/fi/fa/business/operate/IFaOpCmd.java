/*
 * Command run by an operation plug-in when a bill or card is audited or unaudited.
 */
package kd.fi.fa.business.operate;

public interface IFaOpCmd {

    void doAudit();

    void doUnaudit();
}
