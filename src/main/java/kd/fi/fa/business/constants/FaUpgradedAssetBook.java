/*
 * Holds the string keys of the fa_upgraded_assetbook entity: its fields for organisation,
 * depreciation use, purpose, error message, operation date and status, plus one value for the
 * purpose field.
 */
package kd.fi.fa.business.constants;

public class FaUpgradedAssetBook {
    public static final String ENTITY_NAME = "fa_upgraded_assetbook";
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String PURPOSE = "purpose";
    public static final String ERRORMSG = "errormsg";
    public static final String ERRORMSG_TAG = "errormsg_tag";
    public static final String OPDATE = "opdate";
    public static final String STATUS = "status";

    /**
     * The only value declared here for the field named by PURPOSE.
     */
    public static final String PURPOSE_UPGRADE_FA_CARD_FIN_CAPITDATE = "upgrad_fa_card_fin_capitdate";

}
