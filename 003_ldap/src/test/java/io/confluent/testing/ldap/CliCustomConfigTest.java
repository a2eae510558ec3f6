/*
 * Checks that a client given the same port reaches a server that was started on a non-default port
 * and seeded from a custom LDIF file.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.cli.util.CliExecutionUtil.LdapCliServer;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static io.confluent.testing.ldap.cli.util.CliExecutionUtil.runCli;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

public class CliCustomConfigTest {
  private static LdapCliServer ldapCliServer =
      new LdapCliServer("--port", "9999", "server", "--ldif", "src/test/resources/wendy.ldif");

  @BeforeClass
  public static void beforeClass() {
    ldapCliServer.start();
  }

  @AfterClass
  public static void afterClass() {
    ldapCliServer.stop();
  }

  @Test
  public void test() {
    // The client repeats --port 9999 before the subcommand, and the only user expected is the one
    // from the LDIF file.
    assertThat(runCli("--port", "9999", "users"), is("wendy\n"));
  }
}
