/*
 * Starts one CLI-driven LDAP server with no users for the whole class, then uses the CLI as a
 * client to create users and groups and checks the listings it prints. The single test relies on
 * the server starting empty, and later listings include every entry made by earlier steps, so the
 * order of steps matters.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil;
import io.confluent.testing.ldap.cli.util.CliExecutionUtil.LdapCliServer;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

public class CliAddTest {
  /**
   * Static and built once, so beforeClass and afterClass act on the same server; the first
   * listings expect empty output, matching the --no-users option.
   */
  private static LdapCliServer ldapCliServer = new LdapCliServer("server", "--no-users");

  @BeforeClass
  public static void beforeClass() {
    ldapCliServer.start();
  }

  @AfterClass
  public static void afterClass() {
    ldapCliServer.stop();
  }
  
  @Test
  public void addTest() throws Exception {
    assertThat(CliExecutionUtil.runCli("users"), is(""));
    assertThat(CliExecutionUtil.runCli("groups"), is(""));
    
    assertThat(CliExecutionUtil.runCli("user", "wendy", "create"), containsString("Created user"));
    CliExecutionUtil.runCli("user", "xyph", "create");
    
    assertThat(CliExecutionUtil.runCli("users").toString(), is("wendy\nxyph\n"));
    
    assertThat(CliExecutionUtil.runCli("group", "W", "add", "wendy"), containsString("Added user"));
    CliExecutionUtil.runCli("group", "X", "add", "xyph");
    // W and X appear in the later groups listing only because a user was added to them, while Z is
    // created with no members yet still listed.
    assertThat(CliExecutionUtil.runCli("group", "Z", "create"), containsString("Created group"));

    CliExecutionUtil.runCli("group", "BOTH", "add", "wendy");
    CliExecutionUtil.runCli("group", "BOTH", "add", "xyph");
    assertThat(CliExecutionUtil.runCli("groups"), is("BOTH\nW\nX\nZ\n"));
    assertThat(CliExecutionUtil.runCli("group", "BOTH", "users"), is("wendy\nxyph\n"));
  }
}
