/*
 * Field paths of the national-standard (tax) depreciation switch.
 */
package kd.fi.fa.business.busypluginswitch;

public class FinSwitchConstants {

    /**
     * Flag of the depreciation use, read through the depreuse reference of an asset book or fin
     * card: true for a tax (national-standard) depreciation use.
     */
    public static final String depreUseTaxdepre = "depreuse.taxdepre";
}
