package io.confluent.testing;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

/**
 * Runs a failed test again, at most MAX_RETRIES times, so a test that fails on its first two runs
 * passes on its third while one that always fails still ends failed.
 */
public class MdsTestRetryAnalyzer implements IRetryAnalyzer {
  private static final int MAX_RETRIES = 2;

  private int retries = 0;

  @Override
  public boolean retry(ITestResult result) {
    if (retries < MAX_RETRIES) {
      retries++;
      return true;
    }
    return false;
  }
}
