/*
 * Contract for managing users, groups and memberships in a directory. An implementation supplies
 * listing, single-item create and delete, member lookup and membership changes, and the default
 * methods build the rest on those. Where no password is given, the user name is used as the
 * password. Existence and membership checks trim the input and scan a full listing for a
 * case-insensitive match.
 */
package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface LdapCrud {
  default boolean authenticateUser(String userName) {
    return authenticateUser(userName, userName);
  }

  boolean authenticateUser(String userName, String password);

  List<String> listAllUsers();

  default void createUser(String userName) {
    createUser(userName, userName);
  }

  void createUser(String userName, String password);

  /**
   * Creates users one at a time, each with its own name as password.
   */
  default void createUsers(List<String> users) {
    for (String userName: users) {
      createUser(userName, userName);
    }
  }

  default void createUsers(String... users) {
    createUsers(Arrays.asList(users));
  }

  void deleteUser(String userName);

  default boolean userExists(String inputUserName) {
    String userName = inputUserName.trim();
    return listAllUsers().stream().anyMatch(user -> StringUtils.equalsIgnoreCase(userName, user));
  }

  List<String> listAllGroups();

  void createGroup(String groupName);

  default void createGroups(List<String> groups) {
    for (String group: groups) {
      createGroup(group);
    }
  }

  void deleteGroup(String groupName);

  default boolean groupExists(String inputGroupName) {
    String groupName = inputGroupName.trim();
    return listAllGroups().stream().anyMatch(group -> StringUtils.equalsIgnoreCase(groupName, group));
  }

  List<String> usersInGroup(String groupName);

  void addUserToGroup(String userName, String groupName);

  default void groupUsers(String groupName, List<String> userNames) {
    for (String userName: userNames) {
      addUserToGroup(userName, groupName);
    }
  }

  default void groupUsers(String groupName, String... userNames) {
    groupUsers(groupName, Arrays.asList(userNames));
  }

  void removeUserFromGroup(String userName, String groupName);

  /**
   * Answers from the group's full member list, so its cost grows with the size of the group.
   */
  default boolean userInGroup(String inputUserName, String inputGroupName) {
    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();
    return usersInGroup(groupName).stream().anyMatch(u -> StringUtils.equalsIgnoreCase(userName, u));
  }

  /**
   * Calls usersInGroup once for each group in listAllGroups and returns the groups whose members
   * include the user, compared ignoring case.
   */
  default List<String> groupsForUser(final String inputUserName) {
    final String userName = inputUserName.trim();
    final List<String> groupsForUser = new ArrayList<>();
    for (String groupName: listAllGroups()) {
      List<String> users = usersInGroup(groupName);
      if (users.stream().anyMatch(u -> StringUtils.equalsIgnoreCase(u, userName))) {
        groupsForUser.add(groupName);
      }
    }
    return groupsForUser;
  }
}
