/*
 * Outcome of the close-book check of one asset book: the book id, whether every check item passed
 * and, on failure, the message for the user.
 */
package kd.fi.fa.business.closebook;

/**
 * 关账检查结果
 */
public class CheckResult {

    private Long id;
    private boolean success;
    private String description;

    public Long getID() {
        return id;
    }

    public void setID(Long id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
