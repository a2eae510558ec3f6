package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

/**
 * One subcommand of the CLI: it adds its parser, under the name LdapCli keys it by, and runs it.
 */
public interface LdapCliProcessor {

  void intializeSubCommand(Subparsers subparsers);

  void process(Namespace ns, LdapCrud ldapCrud);
}
