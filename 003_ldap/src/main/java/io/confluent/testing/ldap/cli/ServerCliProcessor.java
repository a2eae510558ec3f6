package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

/**
 * The ServerCliProcessor is used to start up a server.  It's possible to start more than one
 * server but you must use unique ports.  That setting is on the root command parser.
 */
public class ServerCliProcessor implements LdapCliProcessor {
  /**
   * Null until process() runs the server subcommand.
   */
  private LdapServer ldapServer;

  @Override
  public void intializeSubCommand(Subparsers subparsers) {
    Subparser serverParser = subparsers.addParser("server")
        .description("Start the LDAP server.")
        .defaultHelp(true);

    // Exclusive, so at most one of the classpath and filesystem LDIF settings is set from the
    // command line.
    MutuallyExclusiveGroup group = serverParser.addMutuallyExclusiveGroup();
    group.addArgument("--no-users")
        .help("Boot the default Ldap config, but with no users.")
        .action(Arguments.storeTrue())
        .required(false);
    group.addArgument("--ldif")
        .help(
            "Specify your own ldif file to load.  Note if it doesn't use the example.com domain"
            + "none of the crud operations will work.")
        .type(String.class)
        .required(false);
  }

  @Override
  public void process(Namespace ns, LdapCrud ldapCrud) {
    // Sort out the server configuration
    LdapServer.LdapServerConfig config = new LdapServer.LdapServerConfig();
    // Port comes from the root parser's --port option, not from this subparser.
    config.port = ns.getInt("port");

    // argparse4j stores "--no-users" under "no_users", with dashes turned into underscores.
    Boolean noUsers = ns.getBoolean("no_users");
    if (noUsers != null && noUsers) {
      config.ldifClasspathFile = "/wedgeNoUsers.ldif";
    }

    String customLdif = ns.getString("ldif");
    if (customLdif != null) {
      config.ldifFilesystemFile = customLdif;
    }

    // Start the server.
    ldapServer = new LdapServer(config);
    ldapServer.start();

    // Emit some helpful information.
    System.out.println("You can connect to the server now");
    // These lines are fixed text; only the address and port come from config.
    System.out.println("URL:      ldap://" + config.bindAddress + ":" + config.port);
    System.out.println("User DN:  uid=admin,ou=system");
    System.out.println("Password: secret");
  }

  /**
   * Does nothing if no server was started.
   */
  public void shutdownServer() {
    if (ldapServer != null) {
      ldapServer.stop();
    }
  }

}
