// Stand-in for the host platform's AfterDoOperationEventArgs: an operation that has run, and its result.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult result;

    public AfterDoOperationEventArgs(Object source, String operateKey, boolean success) {
        super(source);
        this.operateKey = operateKey;
        this.result = new OperationResult(success);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return result;
    }

    /**
     * Only a success flag is kept, unlike the platform's result, which also carries messages and
     * succeeded ids.
     */
    public static class OperationResult {
        private final boolean success;

        OperationResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
