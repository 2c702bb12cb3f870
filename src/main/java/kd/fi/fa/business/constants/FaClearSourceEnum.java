/*
 * Lists where a clearance bill came from, and each constant carries a one-digit code string.
 * getName turns that code into a display label through ResManager.loadKDString, using a resource
 * key built as FaClearSourceEnum_ plus the code in the fi-fa-business project. The enum is
 * annotated SdkDeprecated.
 */
package kd.fi.fa.business.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum FaClearSourceEnum {
    /**
     * The codes run "0" through "8" with no gaps. COMBIN ("4") and MERGE ("7") are distinct codes
     * with distinct labels.
     */
    ADDNEW("0"), APPLY("1"),DISPATCH("2"),SPLIT("3"),COMBIN("4"),
    INVENTORY_LOSS("5"), LEASE_TERMINATION("6"), MERGE("7") , LEASE_PARTTERMINATION ("8");

    /**
     * Holds the code string, not the label. Only getName maps it to text.
     */
    private String name;

    FaClearSourceEnum(String name) {
        this.name = name;

    }
    /**
     * The switch tests the stored code and not the ordinal, so reordering the constants keeps
     * their labels but editing a code string does not. For example, LEASE_TERMINATION with code
     * "6" looks up FaClearSourceEnum_6.
     */
    public String getName() {
        String value;
        switch (name) {
            case "0":
                // The empty Object array passes no format arguments to the loaded string.
                value = ResManager.loadKDString("新增","FaClearSourceEnum_0","fi-fa-business",new Object[0]);
                break;
            case "1":
                value = ResManager.loadKDString("清理申请","FaClearSourceEnum_1","fi-fa-business",new Object[0]);
                break;
            case "2":
                value = ResManager.loadKDString("调拨","FaClearSourceEnum_2","fi-fa-business",new Object[0]);
                break;
            case "3":
                value = ResManager.loadKDString("拆分","FaClearSourceEnum_3","fi-fa-business",new Object[0]);
                break;
            case "4":
                value = ResManager.loadKDString("组合","FaClearSourceEnum_4","fi-fa-business",new Object[0]);
                break;
            case "5":
                value = ResManager.loadKDString("盘亏","FaClearSourceEnum_5","fi-fa-business",new Object[0]);
                break;
            case "6":
                value = ResManager.loadKDString("租赁完全终止","FaClearSourceEnum_6","fi-fa-business",new Object[0]);
                break;
            case "7":
                value = ResManager.loadKDString("合并","FaClearSourceEnum_7","fi-fa-business",new Object[0]);
                break;
            case "8":
                value = ResManager.loadKDString("租赁部分终止","FaClearSourceEnum_8","fi-fa-business",new Object[0]);
                break;
            // Every declared constant has a case, so this branch is reached only by a code with no
            // case, and then it returns the raw code.
            default:
                value = name;
        }
        return value;
    }
}
