/*
 * Registers a "user" command with a required USER argument and five operations on an argparse4j
 * parser, then runs the chosen operation against an LdapCrud client and prints the result.
 * intializeSubCommand must run before parsing, so that the namespace holds "USER",
 * "subUserParsers" and, for authenticate and create, "password". process reads those keys back and
 * switches on the operation.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.apache.commons.lang3.StringUtils;

public class UserCliProcessor implements LdapCliProcessor {

  /**
   * Constant names double as subcommand names, because process maps the parsed name back with
   * valueOf; renaming a constant renames the command.
   */
  public enum UserOperation {
    exists,
    authenticate,
    groups,
    create,
    delete;
  }

  public UserCliProcessor() {
  }

  @Override
  public void intializeSubCommand(Subparsers subparsers) {
    Subparser userParser = subparsers.addParser("user")
        .description("User focused operations.").defaultHelp(true);
    userParser.addArgument("USER").type(String.class).required(true);
    // The chosen subcommand's name is stored under "subUserParsers", which is the key process
    // reads.
    Subparsers subUserParsers = userParser.addSubparsers().dest("subUserParsers");
    subUserParsers.addParser(UserOperation.exists.toString()).description("Exists."
        ).defaultHelp(true);
    subUserParsers.addParser(UserOperation.groups.toString())
        .description("List groups.").defaultHelp(true);
    Subparser authenticateParser = subUserParsers
        .addParser(UserOperation.authenticate.toString())
        .description("Authenticate a user.")
        .defaultHelp(true);
    authenticateParser.addArgument("--password").type(String.class)
        .help("optional password for user").required(false);
    Subparser createParser = subUserParsers
        .addParser(UserOperation.create.toString())
        .description("Create user.")
        .defaultHelp(true);
    createParser.addArgument("--password").type(String.class)
        .help("optional password for user").required(false);
    subUserParsers.addParser(UserOperation.delete.toString())
        .description("Delete user.")
        .defaultHelp(true);
  }

  @Override
  public void process(Namespace ns, LdapCrud ldapCrud) {
    String userName = ns.getString("USER");
    // Only authenticate and create define --password, so for the other operations this lookup
    // finds no value and the fallback below applies.
    String password = ns.getString("password");

    // valueOf throws if the stored name matches no constant.
    UserOperation userOperation = UserOperation.valueOf(ns.getString("subUserParsers"));
    // Without a password, the user name doubles as the password.
    if (StringUtils.isBlank(password)) {
      password = userName;
    }
    switch (userOperation) {
      case exists:
        System.out.println(ldapCrud.userExists(userName));
        break;
      case groups:
        // Sorting orders the group names for display, whatever order the client returns them in.
        ldapCrud.groupsForUser(userName).stream().sorted().forEach(System.out::println);
        break;
      case create:
        // A user that already exists is reported on standard error and left unchanged.
        if (ldapCrud.userExists(userName)) {
          System.err.println(String.format("User %s already exists", userName));
        } else {
          ldapCrud.createUser(userName, password);
          System.out.println(String.format("Created user %s with password %s", userName, password));
        }
        break;
      case authenticate:
        boolean authenticated = ldapCrud.authenticateUser(userName, password);
        if (authenticated) {
          System.out.println(String.format("Authenticated user %s with password %s", userName,
              password));
        } else {
          System.out.println(String.format("Failed to authenticate user %s with password %s",
              userName, password));
        }
        break;
      case delete:
        // The deletion message is printed whenever deleteUser returns without throwing.
        ldapCrud.deleteUser(userName);
        System.out.println(String.format("Deleted user %s", userName));
        break;
      default:
        break;
    }
  }
}
