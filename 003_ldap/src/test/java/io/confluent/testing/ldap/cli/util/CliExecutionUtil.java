/*
 * Runs LdapCli.doMain inside the test JVM, capturing standard output and standard error into
 * strings. It also wraps a CLI-started server so a test can start and stop it.
 */
package io.confluent.testing.ldap.cli.util;

import io.confluent.testing.ldap.cli.LdapCli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the CLI in this JVM.
 */
public class CliExecutionUtil {

  public static class CliOutputs {
    public String sysOut;
    public String sysErr;
  }

  public static String runCli(String... args) {
    return runCliTuple(args).sysOut;
  }

  /**
   * Synchronized because System.out and System.err are shared by the whole JVM; two runs at once
   * would swap each other's streams.
   */
  public static synchronized CliOutputs runCliTuple(String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(outBytes, true));
    System.setErr(new PrintStream(errBytes, true));
    try {
      new LdapCli().doMain(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    CliOutputs outputs = new CliOutputs();
    outputs.sysOut = outBytes.toString();
    outputs.sysErr = errBytes.toString();
    return outputs;
  }

  /**
   * A server started by the CLI with the given arguments.
   */
  public static class LdapCliServer {
    /**
     * start and stop go through the same LdapCli instance, so stop shuts down the server that
     * start launched.
     */
    private final LdapCli ldapCli = new LdapCli();
    private final String[] args;

    public LdapCliServer(String... args) {
      this.args = args;
    }

    public void start() {
      ldapCli.doMain(args);
    }

    public void stop() {
      ldapCli.shutdownServer();
    }
  }
}
