/*
 * Tests ExampleComLdapCrudWithMemberOf against an embedded server that starts empty. A fresh
 * server is started before each test method and stopped after it, so every test begins with no
 * users or groups. Tests create sorted User-n and Group-n names, add memberships, and compare the
 * client's listings, sorted, against the expected lists. The dynamic test keeps a local
 * group-to-members map in step with every create, add and delete. After each step it compares that
 * map with one rebuilt from the server by getUserGroupMapFromLdap.
 */
package io.confluent.testing.ldap;

import io.confluent.testing.MdsTestRetryAnalyzer;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.ExampleComLdapCrudWithMemberOf;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class LdapCrudWithMemberOfTest {

  private LdapServer ldapServer;

  @BeforeMethod
  private void before() {
    this.ldapServer = LdapServer.defaultServerNoUsers().start();
  }

  @AfterMethod
  private void after() {
    // The null check covers a before() that failed before assigning the server.
    if (this.ldapServer != null) {
      this.ldapServer.stop();
    }
  }

  @Test
  public void checkIfMemberOfWorks() {
    ExampleComLdapCrudWithMemberOf ldapClient = new ExampleComLdapCrudWithMemberOf(this.ldapServer.actualPort());

    List<String> users = getUserNames(10);
    users.forEach(ldapClient::createUser);

    List<String> groups = getGroupNames(10);
    groups.forEach(ldapClient::createGroup);

    for (String user: users) {
      for (String group: groups) {
        ldapClient.addUserToGroup(user, group);
      }
    }

    for (String user: users) {
      // The two ways the client reports a user's groups, groupListFromUserEntry and groupsForUser,
      // must agree. Both are sorted, so the order the server returns does not matter.
      Assert.assertEquals(
              (Collection) ldapClient.groupListFromUserEntry(user).stream().sorted()
                      .collect(Collectors.toList()),
              (Collection) ldapClient.groupsForUser(user).stream().sorted().collect(Collectors.toList()));
    }

    users.forEach(ldapClient::deleteUser);
    groups.forEach(ldapClient::deleteGroup);
  }

  @Test
  public void basicUserTest() {
    ExampleComLdapCrudWithMemberOf ldapClient = new ExampleComLdapCrudWithMemberOf(this.ldapServer.actualPort());
    // The server is empty at the start of each method, so nothing is listed before the first
    // create.
    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
    final List<String> users = getUserNames(10);
    users.forEach(user -> ldapClient.createUser(user, user));
    // users comes already sorted from getUserNames, so it is compared directly against the sorted
    // listing.
    Assert.assertEquals(users, (Collection) ldapClient.listAllUsers().stream().sorted().collect(Collectors.toList()));
    users.forEach(ldapClient::deleteUser);
    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
  }

  @Test
  public void basicGroupTest() {
    ExampleComLdapCrudWithMemberOf ldapClient = new ExampleComLdapCrudWithMemberOf(this.ldapServer.actualPort());
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());
    final List<String> groups = getGroupNames(10);
    groups.forEach(ldapClient::createGroup);
    Assert.assertEquals(groups, (Collection) ldapClient.listAllGroups().stream().sorted().collect(Collectors.toList()));
    groups.forEach(ldapClient::deleteGroup);
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());
  }

  @Test
  public void staticUserGroupMembershipWorks() {
    ExampleComLdapCrudWithMemberOf ldapClient = new ExampleComLdapCrudWithMemberOf(this.ldapServer.actualPort());

    // User creation
    int numUsers = 10;
    int numGroups = 10;
    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());
    final List<String> users = getUserNames(numUsers);
    users.forEach(user -> ldapClient.createUser(user, user));

    // Group creation
    final List<String> groups = getGroupNames(numGroups);
    groups.forEach(ldapClient::createGroup);
    for (String group: groups) {
      // Newly created groups have no members, and users belong to no group, until addUserToGroup
      // is called.
      Assert.assertTrue(ldapClient.usersInGroup(group).isEmpty());
    }

    for (String user: users) {
      Assert.assertTrue(ldapClient.groupsForUser(user).isEmpty());
    }

    // User to group mapping creation
    for (String user: users) {
      for (String group: groups) {
        ldapClient.addUserToGroup(user, group);
      }
    }

    for (String group: groups) {
      // After the full cross product of adds, every group lists all ten users and every user lists
      // all ten groups.
      Assert.assertEquals(users, (Collection) ldapClient.usersInGroup(group).stream().sorted().collect(Collectors.toList()));
    }

    for (String user: users) {
      Assert.assertEquals(groups, (Collection) ldapClient.groupsForUser(user).stream().sorted().collect(Collectors.toList()));
    }

    users.forEach(ldapClient::deleteUser);
    groups.forEach(ldapClient::deleteGroup);
    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());
  }

  @Test(retryAnalyzer= MdsTestRetryAnalyzer.class)
  public void dynamicUserGroupMembershipWorks() {
    ExampleComLdapCrudWithMemberOf ldapClient = new ExampleComLdapCrudWithMemberOf(this.ldapServer.actualPort());

    int numUserGroup = 20;

    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());

    final List<String> users = getUserNames(numUserGroup);
    final List<String> groups = getGroupNames(numUserGroup);

    /* This is the local representation of our ldap server.
     * We constantly make sure that our local represnetation is avaliable in the ldap server.
     */
    final Map<String,List<String>> localMap = new Hashtable<>();

    // createdUsers and createdGroups track what currently exists on the server, in creation order.
    final List<String> createdUsers = new ArrayList<>();
    final List<String> createdGroups = new ArrayList<>();

    // Round i adds user i to every earlier group, then creates group i holding every user so far.
    // At i = 1, for example, the second user joins the first group, and the second group is
    // created with both users. Indexes follow the string order from getUserNames, so the third
    // user is User-10, not User-2.
    for (int i = 0 ; i < numUserGroup ; i++) {
      // Create a user -> add it to the existing groups -> check ldap
      final String newUser = users.get(i);
      ldapClient.createUser(newUser, newUser);
      createdUsers.add(newUser);

      createdGroups.forEach(group -> {
        ldapClient.addUserToGroup(newUser,group);
      });

      // Update all the keys of localMap = groups to include newUser
      for (String group: localMap.keySet()) {
        final List<String> currentUsers = localMap.get(group);
        currentUsers.add(newUser);
        // Replacing the value of an existing key is not a structural change to the Hashtable, so
        // this put inside the keySet loop does not cause a ConcurrentModificationException. The
        // list is re-sorted after the append.
        localMap.put(group, currentUsers.stream().sorted().collect(Collectors.toList()));
      }

      // The user listing is polled for up to 10 seconds until it matches, so a server view that
      // lags behind the create does not fail the test.
      Awaitility.given().await().atMost(10, TimeUnit.SECONDS).untilAsserted(() -> Assert.assertEquals(createdUsers.stream().sorted().collect(Collectors.toList()),
              (Collection) ldapClient.listAllUsers().stream().sorted().collect(Collectors.toList())));

      // Map equality compares entries, so localMap equals the rebuilt map whenever the keys and
      // sorted member lists match, whatever the Map classes.
      Assert.assertEquals(localMap, getUserGroupMapFromLdap(ldapClient));

      // Create a group -> add all the created users (including this new one) to this group
      final String newGroup = groups.get(i);
      ldapClient.createGroup(newGroup);
      createdGroups.add(newGroup);

      createdUsers.forEach(user -> {
        ldapClient.addUserToGroup(user, newGroup);
      });

      // Create another entry for the new group.
      // All the users in the ldap server are part of this group.
      localMap.put(newGroup, createdUsers.stream().sorted().collect(Collectors.toList()));

      Assert.assertEquals(createdUsers.stream().sorted().collect(Collectors.toList()),
              (Collection) ldapClient.listAllUsers().stream().sorted().collect(Collectors.toList()));
      Assert.assertEquals(localMap, getUserGroupMapFromLdap(ldapClient));

    }

    // Deletion runs in the same index order: user i is removed from the server and from every
    // group in localMap, then group i is deleted, so nothing remains after the last round.
    for (int i = 0 ; i < numUserGroup ; i++) {
      String userToDelete = users.get(i);
      ldapClient.deleteUser(userToDelete);
      createdUsers.remove(userToDelete);

      for (String group: localMap.keySet()) {
        final List<String> usersInGroup = localMap.get(group);
        usersInGroup.remove(userToDelete);
        localMap.put(group, usersInGroup.stream().sorted().collect(Collectors.toList()));
      }

      Assert.assertEquals(createdUsers.stream().sorted().collect(Collectors.toList()),
              (Collection) ldapClient.listAllUsers().stream().sorted().collect(Collectors.toList()));
      Assert.assertEquals(localMap, getUserGroupMapFromLdap(ldapClient));

      // Deleting group i also drops its key from localMap; the remaining groups keep their lists
      // even when those are already empty.
      String groupToDelete = groups.get(i);      ldapClient.deleteGroup(groupToDelete);
      createdGroups.remove(groupToDelete);
      localMap.remove(groupToDelete);

      Assert.assertEquals(createdUsers.stream().sorted().collect(Collectors.toList()),
              (Collection) ldapClient.listAllUsers().stream().sorted().collect(Collectors.toList()));

      // After a group deletion, the membership map is polled for up to 10 seconds until the
      // server's view matches localMap.
      Awaitility.given().await().atMost(10, TimeUnit.SECONDS).untilAsserted(() -> {
                Assert.assertEquals(localMap, getUserGroupMapFromLdap(ldapClient));
              });
    }

    Assert.assertTrue(ldapClient.listAllUsers().isEmpty());
    Assert.assertTrue(ldapClient.listAllGroups().isEmpty());

  }

  private static List<String> getUserNames(int numUsers) {
    // Names are built as User-0, User-1 and so on, then sorted as strings. For 20 names this gives
    // User-0, User-1, User-10 … User-19, User-2 … User-9.
    return Stream.iterate(0, n -> n + 1)
            .limit(numUsers)
            .map(i -> String.format("User-%d", i)).sorted()
            .collect(Collectors.toList());
  }

  private static List<String> getGroupNames(int numGroups) {
    // Same scheme as getUserNames with the Group- prefix, so the list is already in the order a
    // sorted server listing produces.
    return Stream.iterate(0, n -> n + 1)
            .limit(numGroups)
            .map(i -> String.format("Group-%d", i)).sorted()
            .collect(Collectors.toList());
  }

  private Map<String, List<String>> getUserGroupMapFromLdap(ExampleComLdapCrud ldapClient) {
    // Builds a map from each group to its sorted member list, using listAllGroups plus one
    // usersInGroup call per group. Collectors.toMap throws IllegalStateException if the same group
    // is listed twice.
    return ldapClient.listAllGroups().stream()
            .collect(Collectors.toMap(Function.identity(),
                    group -> ldapClient.usersInGroup(group).stream().sorted().collect(Collectors.toList())));
  }
}
