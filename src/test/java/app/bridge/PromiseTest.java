package app.bridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PromiseTest {

    @Test(timeout = 5000)
    public void awaitValueGetsAValueSettledLaterOnAnotherThread() {
        Promise promise = new Promise();
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            promise.succeed(7);
        }).start();
        assertEquals(7, promise.awaitValue());
    }
}
