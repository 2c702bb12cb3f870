/*
 * Business types for asynchronous work. Each value string equals its constant's name.
 */
package kd.fi.fa.business.mq;

public enum FaMqBusyEnum{

	CARD("CARD"), SETUP("SETUP"), BILL("BILL"), ALL("ALL");

	private final String value;
	
	FaMqBusyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
