// Stand-in for the shared treasury library's business exception.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {

    public TmcBizException(TmcErrorCode errorCode, String[] args) {
        super(String.format(errorCode.getMessage(), (Object[]) args));
    }
}
