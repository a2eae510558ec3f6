/*
 * Checks that a server started with defaultServerNoUsers holds no users or groups and refuses a
 * bind as alice. One server and client are shared by the class, started in beforeClass and stopped
 * in afterClass.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.List;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class LdapNoUsersTest {
    private LdapServer ldapServer;
    private ExampleComLdapCrud ldapClient;

    @BeforeClass
    public void beforeClass() {
        ldapServer = LdapServer.defaultServerNoUsers().start();
        ldapClient = new ExampleComLdapCrud(ldapServer.actualPort());
    }

    @AfterClass
    public void afterClass() {
        ldapServer.stop();
    }

    @Test
    public void testBindAuth() {
        // With no seeded entries, the bind as alice must return false rather than throw.
        Assert.assertFalse(ldapClient.authenticateUser("alice"));
    }

    @Test
    public void testListAllUsers() {
        List<String> users = ldapClient.listAllUsers();
        Assert.assertEquals( users.size(), 0);
    }

    @Test
    public void testListAllGroups() {
        List<String> groups = ldapClient.listAllGroups();
        Assert.assertEquals( groups.size(), 0);
    }

}
