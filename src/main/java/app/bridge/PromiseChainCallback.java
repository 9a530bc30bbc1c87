/*
 * Chained callback that forwards a success value into a second promise by succeeding it, and
 * returns that promise so chaining can continue.
 */
package app.bridge;

public class PromiseChainCallback implements Promise.ChainedCallback {

    public final Promise promise;

    public PromiseChainCallback(Promise pauser, Promise promiseHandle) {
        this.promise = promiseHandle;
    }

    @Override
    public Promise onTrigger(Object param) {
        promise.succeed(param);
        return promise;
    }

}
