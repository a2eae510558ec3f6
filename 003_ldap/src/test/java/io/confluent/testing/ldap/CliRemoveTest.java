/*
 * Deletes users, groups and group memberships through the CLI and checks the listings before and
 * after each change. Unlike the other classes, this one creates and starts the server before each
 * test method and stops it after, so each test begins from the default data rather than from what
 * an earlier test deleted.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil;
import io.confluent.testing.ldap.cli.util.CliExecutionUtil.LdapCliServer;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

public class CliRemoveTest {
  private LdapCliServer ldapCliServer;

  @BeforeMethod
  public void setup() {
    // A new server per method is needed because a shared one would keep isabel, juliet, g4 or g5
    // deleted for the next test, and its first full listing would then fail.
    ldapCliServer = new LdapCliServer("server");
    ldapCliServer.start();
  }

  @AfterMethod
  public void tearDown() {
    ldapCliServer.stop();
  }
  
  @Test
  public void removeUsers() throws Exception {
    assertThat(CliExecutionUtil.runCli("users"), is("alice\nbob\ncarol\ndave\nemily\nflowserviceadmin\nfrank\ngeorge\nhenry\nisabel\njuliet\n"));
    assertThat(CliExecutionUtil.runCli("user", "isabel", "delete"), containsString("Deleted user"));
    CliExecutionUtil.runCli("user", "juliet", "delete");
    assertThat(CliExecutionUtil.runCli("users"), is("alice\nbob\ncarol\ndave\nemily\nflowserviceadmin\nfrank\ngeorge\nhenry\n"));
  }

  @Test
  public void removeGroups() throws Exception {
    assertThat(CliExecutionUtil.runCli("groups"), is("g1\ng2\ng3\ng4\ng5\n"));
    assertThat(CliExecutionUtil.runCli("group", "g4", "delete"), containsString("Deleted group"));
    CliExecutionUtil.runCli("group", "g5", "delete");
    assertThat(CliExecutionUtil.runCli("groups"), is("g1\ng2\ng3\n"));
  }

  @Test
  public void removeUsersFromGroup() throws Exception {
    assertThat(CliExecutionUtil.runCli("group", "g1", "users"), is("alice\nbob\n"));
    assertThat(CliExecutionUtil.runCli("group", "g1", "remove", "alice"), containsString("Removed user"));
    assertThat(CliExecutionUtil.runCli("group", "g1", "users"), is("bob\n"));

    CliExecutionUtil.runCli("group", "g1", "remove", "bob");
    // Removing the last member leaves g1 with an empty user listing.
    assertThat(CliExecutionUtil.runCli("group", "g1", "users"), is(""));
  }
}
