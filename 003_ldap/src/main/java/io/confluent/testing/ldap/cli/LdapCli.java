/*
 * Builds the simple-ldap command line from a table of subcommand processors, parses the arguments
 * and hands the result to the processor the user chose. The constructor fills the table. doMain
 * then lets each processor register its subparser, parses, builds an LdapCrud on the chosen port
 * and dispatches. The server processor is also kept in its own field, so shutdownServer can stop a
 * server that the "server" command started.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public class LdapCli {
  /**
   * Keys must equal the subcommand names the processors register, because the parsed name is
   * looked up here.
   */
  private final Map<String, LdapCliProcessor> cliProcessorMap = new HashMap<>();
  private final ServerCliProcessor serverCliProcessor = new ServerCliProcessor();

  public LdapCli() {
    cliProcessorMap.put("server", serverCliProcessor);
    cliProcessorMap.put("users", new ListUsersCliProcessor());
    cliProcessorMap.put("groups", new ListGroupsCliProcessor());
    cliProcessorMap.put("user", new UserCliProcessor());
    cliProcessorMap.put("group", new GroupCliProcessor());
  }

  public static void main(String[] args) {
    LdapCli ldapCli = new LdapCli();
    ldapCli.doMain(args);
  }

  public void doMain(String[] args) {
    ArgumentParser parser = ArgumentParsers.newFor("simple-ldap").build();
    parser.addArgument("--port", "-p")
        .help("Port to use.")
        .setDefault(8389)
        .type(Integer.class)
        .required(false);

    Subparsers subparsers = parser.addSubparsers().dest("cliSubparsers");
    // Processors register in HashMap iteration order, which is unspecified.
    for (Map.Entry<String, LdapCliProcessor> entry : cliProcessorMap.entrySet()) {
      entry.getValue().intializeSubCommand(subparsers);
    }

    Namespace ns;
    try {
      ns = parser.parseArgs(args);
    } catch (ArgumentParserException e) {
      // handleError reports the parse failure, and returning here means no LdapCrud is built and
      // no processor runs.
      parser.handleError(e);
      return;
    }

    // The same port, 8389 by default, is used by this client and by the server subcommand's
    // configuration.
    LdapCrud ldapCrud = new ExampleComLdapCrud(ns.getInt("port"));
    String cliSubparser = ns.getString("cliSubparsers");
    LdapCliProcessor ldapProcessor = cliProcessorMap.get(cliSubparser);
    if (ldapProcessor != null) {
      ldapProcessor.process(ns, ldapCrud);
    }
  }

  public void shutdownServer() {
    serverCliProcessor.shutdownServer();
  }
}
