/*
 * Starts an embedded directory holding one partition, seeds it from LDIF through the admin
 * session, then serves it over TCP. start claims a port from PortMutex, builds the directory
 * service, adds the partition, loads entries and only then opens the transport. stop undoes this:
 * it stops the network server, shuts down the directory, deletes the instance files and releases
 * the port. The fields besides config are set in start, so actualPort and stop need start to have
 * run first.
 */
package io.confluent.testing.ldap.server;

import io.confluent.testing.ldap.PortMutex;
import io.confluent.testing.ldap.SpecificExceptionThrowerInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.ldif.LdifEntry;
import org.apache.directory.api.ldap.model.ldif.LdifReader;
import org.apache.directory.api.util.FileUtils;
import org.apache.directory.server.core.api.CoreSession;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.api.partition.Partition;
import org.apache.directory.server.core.factory.DefaultDirectoryServiceFactory;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;

/**
 * Embedded ApacheDS server holding dc=example,dc=com, seeded from an LDIF file. The admin binds as
 * uid=admin,ou=system with password secret. Each server has a working directory of its own, so
 * several can run in one JVM; ports go through PortMutex.
 */
public class LdapServer {

  /**
   * The LDIF is read from ldifFilesystemFile when that is set, else from ldifClasspathFile.
   */
  public static class LdapServerConfig {
    public int port = 8389;
    public String bindAddress = "127.0.0.1";
    public String ldifClasspathFile = "/wedge.ldif";
    public String ldifFilesystemFile;
  }

  private final LdapServerConfig config;
  private DirectoryService directoryService;
  private org.apache.directory.server.ldap.LdapServer server;
  private TcpTransport transport;
  /**
   * The port returned by PortMutex and bound in start; stop releases this value, not config.port.
   */
  private int claimedPort;

  public LdapServer(LdapServerConfig config) {
    this.config = config;
  }

  public static LdapServer defaultSetup() {
    return new LdapServer(new LdapServerConfig());
  }

  /**
   * Only the base entries: dc=example,dc=com, ou=users and ou=groups.
   */
  public static LdapServer defaultServerNoUsers() {
    LdapServerConfig config = new LdapServerConfig();
    config.ldifClasspathFile = "/wedgeNoUsers.ldif";
    return new LdapServer(config);
  }

  public LdapServer start() {
    claimedPort = PortMutex.PORT_MUTEX.assignPort(config.port);
    try {
      DefaultDirectoryServiceFactory factory = new DefaultDirectoryServiceFactory();
      // The random UUID gives every instance a distinct name, which keeps the instance directories
      // of servers in one JVM apart.
      factory.init("example-" + UUID.randomUUID());
      directoryService = factory.getDirectoryService();
      // addFirst puts this interceptor at the head of the directory service's interceptor chain,
      // so it sees operations before the built-in interceptors.
      directoryService.addFirst(new SpecificExceptionThrowerInterceptor());
      Partition partition = factory.getPartitionFactory().createPartition(
          directoryService.getSchemaManager(), directoryService.getDnFactory(), "example",
          "dc=example,dc=com", 500,
          new File(directoryService.getInstanceLayout().getPartitionsDirectory(), "example"));
      // The partition must be registered before loadLdif, because the seeded entries sit under
      // dc=example,dc=com and need a partition to be stored in.
      directoryService.addPartition(partition);
      loadLdif();

      transport = new TcpTransport(config.bindAddress, claimedPort);
      server = new org.apache.directory.server.ldap.LdapServer();
      server.setTransports(transport);
      server.setDirectoryService(directoryService);
      server.start();
    } catch (Exception e) {
      // Every checked failure from setup is rethrown unchecked, so callers can chain start()
      // without a throws clause.
      throw new RuntimeException("Failed to start the LDAP server.", e);
    }
    return this;
  }

  private void loadLdif() throws Exception {
    InputStream in = config.ldifFilesystemFile != null
        ? new FileInputStream(config.ldifFilesystemFile)
        : LdapServer.class.getResourceAsStream(config.ldifClasspathFile);
    CoreSession session = directoryService.getAdminSession();
    // try-with-resources closes the reader both after the last entry and when an add throws
    // partway through the file.
    try (LdifReader reader = new LdifReader(in)) {
      for (LdifEntry entry : reader) {
        // Each LDIF entry is rebuilt against the schema manager before it is added as admin, so
        // the stored entry carries schema-aware attributes.
        session.add(new DefaultEntry(directoryService.getSchemaManager(), entry.getEntry()));
      }
    }
  }

  public int actualPort() {
    // Asks the bound acceptor for its local port instead of returning claimedPort.
    return ((InetSocketAddress) transport.getAcceptor().getLocalAddress()).getPort();
  }

  public void stop() {
    try {
      server.stop();
      directoryService.shutdown();
      // Removing the instance directory deletes the partition files too, so no data carries over
      // to the next server.
      FileUtils.deleteDirectory(directoryService.getInstanceLayout().getInstanceDirectory());
    } catch (Exception e) {
      throw new RuntimeException("Failed to stop the LDAP server.", e);
    } finally {
      // Kept in finally so the port goes back to PortMutex even when shutdown throws.
      PortMutex.PORT_MUTEX.releasePort(claimedPort);
    }
  }
}
