/*
 * Adds a "groups" subcommand with no options, which prints each group name from LdapCrud on its
 * own line of standard output.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public class ListGroupsCliProcessor implements LdapCliProcessor {

  @Override
  public void intializeSubCommand(Subparsers subparsers) {
    subparsers.addParser("groups").description("List all groups.").defaultHelp(true);
  }

  /**
   * The namespace is not read, since the "groups" parser defines no arguments.
   */
  @Override
  public void process(Namespace ns, LdapCrud ldapCrud) {
    // Sorted so listings are stable across runs.
    ldapCrud.listAllGroups().stream().sorted().forEach(System.out::println);
  }
}
