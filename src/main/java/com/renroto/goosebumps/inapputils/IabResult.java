package com.renroto.goosebumps.inapputils;

/**
 * The outcome of a billing operation: a response code (0 is success, negative codes are the
 * helper's own errors) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only 0 is success; store codes like 3 and the helper's negative codes such as -1001 are
     * failures.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
