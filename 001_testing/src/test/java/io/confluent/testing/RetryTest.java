/*
 * Checks the retry analyzer with tests that fail on their first two runs and pass on the third,
 * counting runs in instance fields kept between retries.
 */
package io.confluent.testing;

import org.testng.Assert;
import org.testng.annotations.Test;

public class RetryTest {
    /**
     * Fields start at zero, so each flaky test fails twice before passing.
     */
    int counterA, counterB;
    int counterC =0;

    @Test(retryAnalyzer = MdsTestRetryAnalyzer.class)
    public void flakyTestA() {
        if (counterA < 2) {
            counterA++;
            throw new RuntimeException("Test A exception");
        }
    }

    @Test(retryAnalyzer = MdsTestRetryAnalyzer.class)
    public void flakyTestB () {
        if (counterB < 2) {
            counterB++;
            Assert.assertTrue(false);
        }
    }

    @Test(retryAnalyzer = MdsTestRetryAnalyzer.class, expectedExceptions = {NullPointerException.class})
    public void flakyTestC () {
        if (counterC < 2) {
            counterC++;
            // Returning normally fails this test, since a NullPointerException is expected.
            return ; // Some exception is expected, throwing no exception may be worth retry
        }
        throw new NullPointerException("Expected NPE exception");
    }


    @Test
    public void goodTest() {
        Assert.assertTrue(true);
    }
}
