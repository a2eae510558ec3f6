/*
 * Runs failing CLI commands against a shared server started with its default data, and checks that
 * sysOut stays empty while sysErr holds the error text. runCliTuple is used instead of runCli
 * because it returns both outputs separately.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil;
import io.confluent.testing.ldap.cli.util.CliExecutionUtil.LdapCliServer;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

public class CliErrorsTest {
  private static LdapCliServer ldapCliServer = new LdapCliServer("server");

  @BeforeClass
  public static void beforeClass() {
    ldapCliServer.start();
  }

  @AfterClass
  public static void afterClass() {
    ldapCliServer.stop();
  }
  
  @DataProvider
  public static Object[][] invalidArgLines() {
    // Group add and group remove each need a user name after the verb, and both rows leave it out.
    return new Object[][]{
        {new String[]{"group", "W", "add"}},
        {new String[]{"group", "W", "remove"}},
    };
  }
  
  @Test(dataProvider = "invalidArgLines")
  public void tooFewArgsTest(String[] args) throws Exception {
    CliExecutionUtil.CliOutputs outs = CliExecutionUtil.runCliTuple(args);
    assertThat(outs.sysOut, is(""));
    assertThat(outs.sysErr, containsString("too few arguments"));
  }
  
  @DataProvider
  public static Object[][] existingEntries() {
    // Both rows name entries the default data is expected to hold, since this server starts
    // without --no-users, so creating them again must fail.
    return new Object[][] {
        {new String[]{"user", "alice", "create"}, "already exists"},
        {new String[]{"group", "g1", "create"}, "already exists"},
    };
  }
  
  @Test(dataProvider = "existingEntries")
  public void alreadyExistsErrorsTest(String[] args, String expectedErr) throws Exception {
    CliExecutionUtil.CliOutputs outs = CliExecutionUtil.runCliTuple(args);
    assertThat(outs.sysOut, is(""));
    assertThat(outs.sysErr, containsString(expectedErr));
  }
}
