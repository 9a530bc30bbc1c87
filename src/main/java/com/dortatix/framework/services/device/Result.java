/*
 * Holds one device operation's outcome: an error code starting at generalError and an answer
 * starting at null, both replaceable through the setters or the public fields.
 */
package com.dortatix.framework.services.device;

public class Result {

    public Types.ErrorCode  mErrorCode = Types.ErrorCode.generalError;
    public Object           mAnswer = null;

    public Object getAnswer() {
        return mAnswer;
    }

    public Types.ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setAnswer(Object answer) {
        this.mAnswer = answer;
    }

    public void setErrorCode(Types.ErrorCode errorCode) {
        this.mErrorCode = errorCode;
    }

}
