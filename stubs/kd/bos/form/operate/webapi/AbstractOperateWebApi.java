package kd.bos.form.operate.webapi;

/**
 * Stand-in for the host platform's operation web API base.
 */
public abstract class AbstractOperateWebApi {
    private String operationNumber;

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
