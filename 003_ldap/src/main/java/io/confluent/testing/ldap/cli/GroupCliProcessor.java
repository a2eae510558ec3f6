/*
 * Adds a "group" subcommand that takes a GROUP name followed by one of six operations, and runs
 * the chosen operation against an LdapCrud. intializeSubCommand must register the parsers on the
 * root Subparsers before parsing. process then reads the parsed Namespace, maps the operation name
 * back to GroupOperation and calls the matching LdapCrud method. Results go to standard output,
 * and the one conflict message goes to standard error.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;

import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

public class GroupCliProcessor implements LdapCliProcessor {
  /**
   * Constant names double as the subcommand names, so renaming one changes both the command line
   * and the valueOf lookup in process.
   */
  public enum GroupOperation {
    exists,
    users,
    create,
    delete,
    add,
    remove
  }

  @Override
  public void intializeSubCommand(Subparsers subparsers) {
    Subparser groupParser = subparsers.addParser("group")
        .description("Group focused operations.")
        .defaultHelp(true);
    // GROUP is positional on the group parser, so it comes before the operation, as in group NAME
    // add USER.
    groupParser.addArgument("GROUP").type(String.class).required(true);

    // The chosen operation name is stored under the key subGroupParsers, which process reads back.
    Subparsers  subGroupParsers = groupParser
        .addSubparsers()
        .dest("subGroupParsers");
    subGroupParsers
        .addParser(GroupOperation.exists.toString())
        .description("Exists.")
        .defaultHelp(true);
    subGroupParsers
        .addParser(GroupOperation.users.toString())
        .description("List users.")
        .defaultHelp(true);

    subGroupParsers
        .addParser(GroupOperation.create.toString())
        .description("Create group.")
        .defaultHelp(true);

    subGroupParsers
        .addParser(GroupOperation.delete.toString())
        .description("Delete group.")
        .defaultHelp(true);

    Subparser addParser = subGroupParsers
        .addParser(GroupOperation.add.toString())
        .description("Add user to group.")
        .defaultHelp(true);
    // Only add and remove define USER, so for the other operations it is not set in the Namespace.
    addParser.addArgument("USER").type(String.class).help("user to add to group").required(true);

    Subparser removeParser = subGroupParsers
        .addParser(GroupOperation.remove.toString())
        .description("Remove user from group.")
        .defaultHelp(true);
    removeParser.addArgument("USER").type(String.class).help("user to remove from group").required(true);

  }

  @Override
  public void process(Namespace ns, LdapCrud ldapCrud) {
    String groupName = ns.getString("GROUP");
    // Read for every operation, but only add and remove use it.
    String userName = ns.getString("USER");

    // valueOf needs an exact match with a constant name and throws IllegalArgumentException
    // otherwise.
    GroupOperation groupOperation = GroupOperation.valueOf(ns.getString("subGroupParsers"));

    switch (groupOperation) {

      case exists:
        System.out.println(ldapCrud.groupExists(groupName));
        break;
      case users:
        // Sorted so the output order does not depend on the order the lookup returns.
        ldapCrud.usersInGroup(groupName).stream().sorted().forEach(System.out::println);
        break;
      case create:
        // Create checks for an existing group first and reports a duplicate on stderr instead of
        // calling createGroup; delete, add and remove make no such check.
        if (ldapCrud.groupExists(groupName)) {
          System.err.println(String.format("Group %s already exists", groupName));
        } else {
          ldapCrud.createGroup(groupName);
          System.out.println(String.format("Created group %s", groupName));
        }
        break;
      case delete:
        ldapCrud.deleteGroup(groupName);
        System.out.println(String.format("Deleted group %s", groupName));
        break;
      case add:
        ldapCrud.addUserToGroup(userName, groupName);
        System.out.println(String.format("Added user %s to group %s", userName, groupName));
        break;
      case remove:
        ldapCrud.removeUserFromGroup(userName, groupName);
        System.out.println(String.format("Removed user %s from group %s", userName, groupName));
        break;
      default:
        break;
    }
  }

}
