/*
 * Checks read-only CLI queries against one server started with its default data and shared by all
 * tests in the class. None of the tests here changes entries, so they can share the server in any
 * order.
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

public class CliListTest {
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
  public static Object[][] listTests() {
    // Each row pairs arguments with exact output: one name per line with a trailing newline, or
    // true or false for exists. Alice belongs only to g1, and g1 holds alice and bob.
    return new Object[][] {
        {new String[]{"groups"}, "g1\ng2\ng3\ng4\ng5\n"},
        {new String[]{"users"}, "alice\nbob\ncarol\ndave\nemily\nflowserviceadmin\nfrank\ngeorge\nhenry\nisabel\njuliet\n"},
        {new String[]{"user", "alice", "exists"}, "true\n"},
        {new String[]{"user", "zoey", "exists"}, "false\n"},
        {new String[]{"user", "alice", "groups"}, "g1\n"},
        {new String[]{"group", "g1", "users"}, "alice\nbob\n"},
    };
  }
  
  @Test(dataProvider = "listTests")
  public void listTests(String[] args, String expected) throws Exception {
    assertThat(CliExecutionUtil.runCli(args), is(expected));
  }

  @Test
  public void testUserAuthentication() {
    // Alice authenticates both with no --password and with password alice, but fails with a wrong
    // password or as a user absent from the data.
    assertThat(CliExecutionUtil.runCli("user", "alice", "authenticate"), containsString("Authenticated"));
    assertThat(CliExecutionUtil.runCli("user", "alice", "authenticate", "--password", "alice"), containsString("Authenticated"));

    assertThat(CliExecutionUtil.runCli("user", "alice", "authenticate", "--password", "PANTS"), containsString("Failed"));
    assertThat(CliExecutionUtil.runCli("user", "casper", "authenticate"), containsString("Failed to authenticate"));
  }
}
