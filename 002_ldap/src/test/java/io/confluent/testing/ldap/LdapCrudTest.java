/*
 * Exercises the ExampleComLdapCrud client against an embedded LdapServer started from the default
 * seeded setup: binds, DN lookups, user and group creation and deletion, and group membership. One
 * server and one client are created in beforeClass, shared by every test, and the server is
 * stopped in afterClass. Entries a test deletes (henry, isabel, juliet, g3) or adds therefore stay
 * changed for the tests that run after it. Several tests rely on seeded entries being present: the
 * users alice, bob, carol, george and henry, and the groups g1 to g5. The exception tests use user
 * names whose prefixes line up with searches that fail every time ("kaboom") or only on the first
 * lookup ("fail-once").
 */
package io.confluent.testing.ldap;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.SchemaViolationException;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class LdapCrudTest {
  private LdapServer ldapServer;
  private ExampleComLdapCrud ldapClient;

  @BeforeClass
  public void beforeClass() {
    // actualPort is read after start, so the client connects to whatever port the running server
    // reports.
    ldapServer = LdapServer.defaultSetup().start();
    ldapClient = new ExampleComLdapCrud(ldapServer.actualPort());
  }

  @AfterClass
  public void afterClass() {
    ldapServer.stop();
  }

  @Test
  public void testBindAuth() {
    // Both the one-argument and two-argument forms must bind as alice, and a wrong password must
    // make the call return false rather than throw.
    Assert.assertTrue(ldapClient.authenticateUser("alice"));
    Assert.assertTrue(ldapClient.authenticateUser("alice", "alice"));
    Assert.assertFalse(ldapClient.authenticateUser("alice", "bad-password"));
  }

  @Test
  public void findUserFullDnTest() throws NamingException {
    String bobDN = ldapClient.searchForUserFullDn("bob");
    // The DN must match exactly, with the uid placed under ou=users,dc=example,dc=com.
    Assert.assertEquals(bobDN, "uid=bob,ou=users,dc=example,dc=com");
  }

  @DataProvider
  public Object[][] usersAndExceptions() {
    // Each row pairs a user name with the exception type its search must raise. The fail-once
    // names each carry a different number (20 to 24), so no two rows use the same user.
    return new Object[][] {
        { "user-kaboom-naming_generic-", NamingException.class },
        { "user-kaboom-naming_closed-", NamingException.class },
        { "user-kaboom-naming_timeout-", NamingException.class },

        { "user-fail-once-20-naming_generic-", NamingException.class },
        { "user-fail-once-21-naming_closed-", NamingException.class },
        { "user-fail-once-22-naming_timeout-", NamingException.class },

        { "user-kaboom-communication-", CommunicationException.class },
        { "user-fail-once-23-communication-", CommunicationException.class },

        { "user-kaboom-schema-", SchemaViolationException.class },
        { "user-fail-once-24-schema-", SchemaViolationException.class },
    };
  }

  @Test(dataProvider = "usersAndExceptions")
  public void findUserFullDn_exceptionsGetThrown(
      String userName,
      Class<?> expectedException) {
    // The user is created before the search, so the row's name exists on the server when it is
    // looked up.
    ldapClient.createUser(userName);
    try {
      ldapClient.searchForUserFullDn(userName);
      // Assert.fail throws AssertionError, which is not an Exception, so it escapes the catch
      // below and fails the test when the search returns normally.
      Assert.fail("Expected exception of type " + expectedException.getName());
    } catch (Exception e) {
      // This passes when the caught class is the expected type or one of its subtypes.
      if (!expectedException.isAssignableFrom(e.getClass())) {
        Assert.fail("Expected exception of type " + expectedException.getName(), e);
      }
    }
  }

  @Test
  public void findUserFullDn_kaboomRepeatedlyFails() {
    // Every lookup of this user is expected to fail, not only the first one.
    String userName = "user-kaboom-naming_generic-";
    // Two lookups in a row; each must throw a NamingException carrying the generic message.
    try {
      ldapClient.searchForUserFullDn(userName);
      Assert.fail("Expected a NamingException");
    } catch (NamingException ne) {
      // Expected
      String message = ne.getMessage();
      Assert.assertTrue(message.contains("Generic NamingException"));
    }
    try {
      ldapClient.searchForUserFullDn(userName);
      Assert.fail("Expected a NamingException");
    } catch (NamingException ne) {
      // Expected
      String message = ne.getMessage();
      Assert.assertTrue(message.contains("Generic NamingException"));
    }
  }

  @Test
  public void findUserFullDnTest_failOnce() throws NamingException {
    // Here the failure is triggered the first time,
    // later lookups should succeed and return the info we need.
    String userName = "user-fail-once-0-communication-";
    ldapClient.createUser(userName);
    try {
      // The first search must throw a CommunicationException; any other exception type falls into
      // the second catch and fails the test with its message.
      ldapClient.searchForUserFullDn(userName);
      Assert.fail("Expected a CommunicationException");
    } catch (CommunicationException ne) {
      // Expected
      String message = ne.getMessage();
      Assert.assertTrue(message.contains("Triggered CommunicationException"));
    } catch (Exception e) {
      Assert.fail("Caught unexpected exception " + e.getMessage());
    }
    // After the one triggered failure, two further lookups must both return a DN, so the failure
    // does not recur.
    String userDn = ldapClient.searchForUserFullDn(userName);
    Assert.assertNotNull(userDn);
    String userDn1 = ldapClient.searchForUserFullDn(userName);
    Assert.assertNotNull(userDn1);
  }

  @DataProvider
  public Object[][] badCrappyNames() {
    // Names that createUser is expected to reject with a RuntimeException, containing characters
    // such as '+', a backslash and '/'.
    return new Object[][] {
        { "kafka/kafka-1.confluent.test@CONFLUENT.TEST" },
        { "bad+apple" },
        { "Test\\User" },
        { "Test/User" }
    };
  }

  @DataProvider
  public Object[][] sketchyButOkNames() {
    // These names should work on the Ldap server.
    return new Object[][] {
        { "Test=User" },
        { "Test_User" },
        { "Test..User" },
        { "Test@User" },
        { "bad apple" },
        { "bad*apple" },
        { "(Test User" },
        { "Test User)" },
        { "(Test User)" },
        { "Confluent (Plataforma de Eventos Asíncronos) - Desarrollo" },
    };
  }

  /**
   * TestNG passes each row only if createUser throws a RuntimeException or a subclass of it;
   * returning normally fails the row.
   */
  @Test(dataProvider = "badCrappyNames", expectedExceptions = RuntimeException.class)
  public void crappyNameBreakLdap(String crappyName) {
    // We do not expect this to succeed.
    ldapClient.createUser(crappyName, "password");
  }

  @Test(dataProvider = "sketchyButOkNames")
  public void sketchyNamesWorkLdap(String crappyName) {
    // Passing requires only that neither createUser nor authenticateUser throws for names with
    // spaces, parentheses, '=', '*', '@' and non-ASCII letters.
    ldapClient.createUser(crappyName, "password");
    ldapClient.authenticateUser(crappyName, "password");
  }

  @Test
  public void testListAllUsers() {
    // Only containment is checked, because other tests on the shared server add and remove users.
    List<String> users = ldapClient.listAllUsers();

    Assert.assertTrue(users.contains("alice"));
    Assert.assertTrue(users.contains("bob"));
    Assert.assertTrue(users.contains("carol"));
  }

  @Test
  public void testFindUser() {
    Assert.assertTrue(ldapClient.userExists("bob"));
    // ldap 'uid' attribute is case-insensitive
    Assert.assertTrue(ldapClient.userExists("BOB"));
  }

  @Test
  public void testAddRemoveNewUser() {
    // zoey must be absent before creation, so no earlier test on the shared server may leave a
    // zoey entry behind.
    Assert.assertFalse(ldapClient.authenticateUser("zoey"));
    Assert.assertFalse(ldapClient.userExists("zoey"));

    ldapClient.createUser("zoey");
    Assert.assertTrue(ldapClient.authenticateUser("zoey"));
    Assert.assertTrue(ldapClient.userExists("zoey"));

    ldapClient.deleteUser("zoey");
    Assert.assertFalse(ldapClient.authenticateUser("zoey"));
    Assert.assertFalse(ldapClient.userExists("zoey"));
  }

  @Test
  public void testCreateMultipleUsers() {
    ldapClient.createUser("multi-user1");
    // The existence checks below show that createUsers creates each name in the array just as
    // separate createUser calls do.
    ldapClient.createUsers(new String[]{"multi-user2", "multi-user3", "multi-user4"});

    Assert.assertTrue(ldapClient.userExists("multi-user1"));
    Assert.assertTrue(ldapClient.userExists("multi-user2"));
    Assert.assertTrue(ldapClient.userExists("multi-user3"));
    Assert.assertTrue(ldapClient.userExists("multi-user4"));

    ldapClient.deleteUser("multi-user1");
    ldapClient.deleteUser("multi-user2");
    ldapClient.deleteUser("multi-user3");
    ldapClient.deleteUser("multi-user4");

    Assert.assertFalse(ldapClient.userExists("multi-user1"));
    Assert.assertFalse(ldapClient.userExists("multi-user2"));
    Assert.assertFalse(ldapClient.userExists("multi-user3"));
    Assert.assertFalse(ldapClient.userExists("multi-user4"));
  }

  @Test
  public void testRemoveExistingUser() {
    Assert.assertTrue(ldapClient.authenticateUser("henry"));

    ldapClient.deleteUser("henry");
    Assert.assertFalse(ldapClient.authenticateUser("henry", "henry-password"));
    Assert.assertFalse(ldapClient.userExists("henry"));

    // if the user is removed, all group references must be removed.
    List<String> g4Users = ldapClient.usersInGroup("g4");
    // After henry is deleted, g4 must list only george, so deleteUser also strips the deleted
    // user's group membership.
    Assert.assertEquals(g4Users.size(), 1);
    Assert.assertTrue(g4Users.contains("george"));

    ldapClient.removeUserFromGroup("henry", "g4");
  }

  @Test
  public void testListAllGroups() {
    List<String> groups = ldapClient.listAllGroups();

    Assert.assertTrue(groups.contains("g1"));
    Assert.assertTrue(groups.contains("g2"));
    Assert.assertTrue(groups.contains("g3"));
  }

  @Test
  public void testGroupExists() {
    Assert.assertTrue(ldapClient.groupExists("g2"));
  }

  @Test
  public void testAddRemoveNewGroup() {
    Assert.assertFalse(ldapClient.groupExists("coffee"));

    ldapClient.createGroup("coffee");
    Assert.assertTrue(ldapClient.groupExists("coffee"));

    List<String> coffeeUsers = ldapClient.usersInGroup("coffee");
    // A new group with no members must give an empty list, not null, since size() is called on the
    // result.
    Assert.assertEquals(0, coffeeUsers.size());

    ldapClient.deleteGroup("coffee");
    Assert.assertFalse(ldapClient.groupExists("coffee"));
  }

  @Test
  public void testRemoveExistingGroup() {
    Assert.assertTrue(ldapClient.groupExists("g3"));
    Assert.assertEquals(2, ldapClient.usersInGroup("g3").size());

    ldapClient.deleteGroup("g3");
    Assert.assertFalse(ldapClient.groupExists("g3"));
    // usersInGroup on a deleted group must return an empty list instead of throwing.
    Assert.assertEquals( 0, ldapClient.usersInGroup("g3").size());
  }

  @Test
  public void testRemovingAllUsersInAGroup() {
    Assert.assertTrue(ldapClient.authenticateUser("isabel"));
    ldapClient.deleteUser("isabel");

    Assert.assertTrue(ldapClient.authenticateUser("juliet"));
    ldapClient.deleteUser("juliet");

    // g5 must still exist once isabel and juliet are deleted, so deleting these users does not
    // remove the group entry.
    Assert.assertTrue(ldapClient.groupExists("g5"));
  }

  @Test
  public void testListUserInGroup() {
    List<String> users = ldapClient.usersInGroup("g1");
    Assert.assertTrue(users.contains("alice"));
    Assert.assertTrue(users.contains("bob"));
  }

  @Test
  public void testUserAndGroupInteractions() {
    ldapClient.createUser("user1");
    ldapClient.createUser("user2");
    ldapClient.createUser("user3");
    Assert.assertFalse(ldapClient.groupExists("group1"));
    ldapClient.addUserToGroup("user1", "group1");
    // adding a user to group will create this group entry if it doesn't exist
    Assert.assertTrue(ldapClient.groupExists("group1"));
    ldapClient.addUserToGroup("user2", "group1");
    ldapClient.addUserToGroup("user3", "group1");
    List<String> users = ldapClient.usersInGroup("group1");
    Assert.assertEquals(3, users.size());
    Assert.assertTrue(users.contains("user1"));
    Assert.assertTrue(users.contains("user2"));
    Assert.assertTrue(users.contains("user3"));

    ldapClient.createGroup("group2");
    // groupUsers adds several users to a group in one call; group2 is created beforehand with
    // createGroup.
    ldapClient.groupUsers("group2", new String[]{"user1", "user2"});
    List<String> users1 = ldapClient.usersInGroup("group2");
    Assert.assertEquals(2, users1.size());
    Assert.assertTrue(users1.contains("user1"));
    Assert.assertTrue(users1.contains("user2"));

    // groupsForUser is the reverse lookup: user1 and user2 belong to both groups, and user3 only
    // to group1.
    List<String> userGroups = ldapClient.groupsForUser("user1");
    Assert.assertEquals(2, userGroups.size());
    Assert.assertTrue(userGroups.contains("group1"));
    Assert.assertTrue(userGroups.contains("group2"));

    List<String> userGroups1 = ldapClient.groupsForUser("user2");
    Assert.assertEquals(2, userGroups1.size());
    Assert.assertTrue(userGroups1.contains("group1"));
    Assert.assertTrue(userGroups1.contains("group2"));

    List<String> userGroups2 = ldapClient.groupsForUser("user3");
    Assert.assertEquals(1, userGroups2.size());
    Assert.assertTrue(userGroups2.contains("group1"));

    // Removing user2 from group1 must leave user1's memberships in both groups untouched.
    ldapClient.removeUserFromGroup("user2", "group1");
    Assert.assertFalse(ldapClient.usersInGroup("group1").contains("user2"));
    Assert.assertTrue(ldapClient.usersInGroup("group1").contains("user1"));
    Assert.assertTrue(ldapClient.usersInGroup("group2").contains("user1"));

    // Deleting user1 must remove it from each group it belonged to, checked here for group1 and
    // group2.
    ldapClient.deleteUser("user1");
    Assert.assertFalse(ldapClient.usersInGroup("group1").contains("user1"));
    Assert.assertFalse(ldapClient.usersInGroup("group2").contains("user1"));
  }

}
