/*
 * JNDI client for a test LDAP directory that stores users as inetOrgPerson entries under
 * ou=users,dc=example,dc=com and groups as groupOfNames entries under ou=groups. Membership is
 * held in each group's member attribute as user DNs. Each operation opens its own admin-bound
 * connection through getAdminContext and closes it in a finally block with closeContext. Writes
 * first check state through LdapCrud's default lookups, which list entries over separate
 * connections, so creating something present or deleting something absent does nothing. The
 * mutating methods are synchronized on the instance and call each other reentrantly.
 */
package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class ExampleComLdapCrud implements LdapCrud {
  private int port = 8389; // the default for use in testing is a port "not likely to be used"
  private String hostname = "127.0.0.1";

  public ExampleComLdapCrud() {}
  public ExampleComLdapCrud(int port) {
    this.port = port;
  }
  public ExampleComLdapCrud(String hostname, int port) {
    this.port = port;
    this.hostname = hostname;
  }

  /**
   * Accepts null so finally blocks can call it even when the context was never opened.
   */
  protected static void closeContext(LdapContext context) {
    if (context != null) {
      try {
        context.close();
      } catch (NamingException ne) {
        throw new RuntimeException("LDAP error closing LdapContext.", ne);
      }
    }
  }

  /**
   * Context bound as the directory's system admin.
   */
  protected LdapContext getAdminContext() {
    Properties adminProps = new Properties();
    adminProps.put(Context.PROVIDER_URL, "ldap://" + hostname + ":" + port);
    adminProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    adminProps.put(Context.SECURITY_AUTHENTICATION, "simple");
    adminProps.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
    adminProps.put(Context.SECURITY_CREDENTIALS, "secret");

    // Connecting and binding happen here; a failure surfaces as a RuntimeException, so callers
    // need no NamingException handling for it.
    try {
      return new InitialLdapContext(adminProps, null);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error closing AdminContext", ne);
    }
  }

  @Override
  public boolean authenticateUser(String user, String password) {
    // A simple bind with an empty password is an unauthenticated bind, which checks nothing.
    if (password.isEmpty()) {
      return false;
    }
    Properties env = new Properties();
    env.put(Context.PROVIDER_URL, "ldap://" + hostname + ":" + port);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, String.format("uid=%s,ou=users,dc=example,dc=com", user));
    env.put(Context.SECURITY_CREDENTIALS, password);

    // Success of the simple bind with this DN and password is the whole check: any
    // NamingException, such as bad credentials or an unreachable server, yields false. The context
    // is closed again straight away.
    LdapContext ctx = null;
    try {
      ctx = new InitialLdapContext(env, null);
      return true;
    } catch (NamingException e) {
      return false;
    } finally {
      closeContext(ctx);
    }
  }

  @Override
  public List<String> listAllUsers() {
    LdapContext adminContext = getAdminContext();
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    List<String> result = new ArrayList<>();
    try {
      NamingEnumeration<SearchResult> users = adminContext.search(
          "ou=users,dc=example,dc=com",
          "(objectClass=inetOrgPerson)",
          controls);
      while (users.hasMore()) {
        SearchResult user = users.next();
        // Names come back relative to the search base, so dropping the four characters of "uid="
        // leaves the user name: "uid=alice" gives "alice".
        String userName = user.getName().substring(4); // uid=some-user
        result.add(userName);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error listing all users.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  /**
   * Finds the full DN of the entry directly under ou=users whose cn equals the argument, passing
   * it as filter argument {0} rather than joining it into the filter text. Returns null when more
   * than one entry matches; NamingExceptions from the search reach the caller.
   */
  public String searchForUserFullDn(String searchUser) throws NamingException {
    Object[] filterArgs = {searchUser};
    LdapContext adminContext = getAdminContext();
    SearchControls controls = new SearchControls();
    controls.setReturningAttributes(new String[]{"uid"});
    controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    try {
      final NamingEnumeration<SearchResult> users = adminContext.search(
          "ou=users,dc=example,dc=com",
          "(&(objectClass=inetOrgPerson)(cn={0}))",
          filterArgs,
          controls);
      final SearchResult result = users.next();
      if (users.hasMore()) {
        // a user must be unique
        return null;
      }
      // getNameInNamespace gives the absolute DN, such as uid=alice,ou=users,dc=example,dc=com,
      // not the name relative to the search base.
      return result.getNameInNamespace();
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void createUser(String inputUserName, String password) {
    // Trimmed before both the existence check and the entry, so " alice " and "alice" name the
    // same entry.
    String userName = inputUserName.trim();
    if (userExists(userName)) {
      return;
    }

    // cn, sn and uid all hold the user name, and the entry's DN is keyed by uid.
    LdapContext adminContext = getAdminContext();
    Attributes entry = new BasicAttributes();
    entry.put("cn", userName);
    entry.put("sn", userName);
    entry.put("uid", userName);
    entry.put("userPassword", password);
    entry.put("objectClass", "inetOrgPerson");
    String entryDN = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
    try {
      adminContext.createSubcontext(entryDN, entry);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a new user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void createUsers(List<String> users) {
    // One listing up front replaces a per-user existence check; the match here is exact after
    // trimming. Created users get their own name as password. All additions share one connection,
    // so a failure part way leaves the earlier entries in place.
    Set<String> allExistingUsers = new HashSet<>(listAllUsers());
    List<String> usersToCreate = users.stream()
                                      .map(String::trim)
                                      .filter(userName -> !allExistingUsers.contains(userName))
                                      .collect(Collectors.toList());
    if (usersToCreate.isEmpty()) {
      return;
    }
    LdapContext adminContext = getAdminContext();
    try {
      for (String userName: usersToCreate) {
        Attributes entry = new BasicAttributes();
        entry.put("cn", userName);
        entry.put("sn", userName);
        entry.put("uid", userName);
        entry.put("userPassword", userName);
        entry.put("objectClass", "inetOrgPerson");
        String entryDN = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
        adminContext.createSubcontext(entryDN, entry);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a new user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void deleteUser(String inputUserName) {
    String userName = inputUserName.trim();
    if (!userExists(userName)) {
      return;
    }
    // Memberships are read before the entry is removed. Afterwards each one is removed through
    // removeUserFromGroup, which opens its own connection per group.
    List<String> groupsToCleanup = groupsForUser(userName);
    LdapContext adminContext = getAdminContext();
    try {
      adminContext.destroySubcontext(String.format("uid=%s,ou=users,dc=example,dc=com", userName));
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing a user.", ne);
    } finally {
      closeContext(adminContext);
    }
    // drop the deleted user's group memberships
    for (String group : groupsToCleanup) {
      removeUserFromGroup(userName, group);
    }
  }

  @Override
  public List<String> listAllGroups() {
    LdapContext adminContext = getAdminContext();
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    List<String> result = new ArrayList<>();
    try {
      NamingEnumeration<SearchResult> groups = adminContext.search(
          "ou=groups,dc=example,dc=com",
          "(objectClass=groupOfNames)",
          controls);
      while (groups.hasMore()) {
        SearchResult group = groups.next();
        // Same relative-name step as listAllUsers: "cn=admins" minus three characters gives
        // "admins".
        String groupName = group.getName().substring(3); // cn=some-group
        result.add(groupName);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error listing all groups.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  @Override
  public synchronized void createGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (groupExists(groupName)) {
      return;
    }
    LdapContext adminContext = getAdminContext();
    Attributes attributes = new BasicAttributes();
    attributes.put("objectClass", "groupOfNames");
    attributes.put("cn", groupName);
    // "member" is required for "groupOfNames", so add a dummy user.
    attributes.put("member","uid=dummy,ou=users,dc=example,dc=com");
    // Unlike user entries, the group DN is keyed by cn.
    String groupEntryDN = "cn=" + groupName + ",ou=groups,dc=example,dc=com";
    try {
      adminContext.createSubcontext(groupEntryDN, attributes);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error creating a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void deleteGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (!groupExists(groupName)) {
      return;
    }
    LdapContext adminContext = getAdminContext();
    try {
      adminContext.destroySubcontext(String.format("cn=%s,ou=groups,dc=example,dc=com", groupName));
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public List<String> usersInGroup(String inputGroupName) {
    String groupName = inputGroupName.trim();
    if (!groupExists(groupName)) {
      return Collections.emptyList();
    }
    LdapContext adminContext = getAdminContext();
    List<String> result = new ArrayList<>();
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // Searching from the group's own DN returns that group entry, whose member values are then
      // parsed into user names.
      NamingEnumeration<SearchResult> groups = adminContext.search(
          String.format("cn=%s,ou=groups,dc=example,dc=com", groupName),
          "(objectClass=groupOfNames)",
          controls);
      while (groups.hasMore()) {
        SearchResult group = groups.next();
        Attribute memberAttr = group.getAttributes().get("member");
        NamingEnumeration ne = memberAttr.getAll();
        while (ne.hasMore()) {
          String userLine = (String) ne.next();
          // could be "dummy" if group has been auto-created
          if (userLine != null && userLine.startsWith("uid=")) {
            // Takes the text between "uid=" and the first comma:
            // "uid=alice,ou=users,dc=example,dc=com" has its comma at index 9, giving "alice". A
            // comma at index 4 would mean an empty name, so that value is skipped.
            int commaIdx = userLine.indexOf(',');
            if (commaIdx > 4) {
              String userName = userLine.substring(4, commaIdx);
              if (!userName.isEmpty() && !"dummy".equals(userName)) {
                result.add(userName);
              }
            }
          }
        }
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error looking up users in a group.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  @Override
  public synchronized void addUserToGroup(String inputUserName, String inputGroupName) {
    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();
    // A missing group is created first, which seeds it with the dummy member; the membership check
    // only runs for a group that already existed.
    if (!groupExists(groupName)) {
      createGroup(groupName);
    } else if (userInGroup(userName, groupName)) {
      return;
    }
    LdapContext adminContext = getAdminContext();
    try {
      String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
      String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);
      // ADD_ATTRIBUTE adds one more value to the multi-valued member attribute rather than
      // replacing its existing values.
      ModificationItem[] member = new ModificationItem[1];
      member[0] = new ModificationItem(
          DirContext.ADD_ATTRIBUTE,
          new BasicAttribute("member", userDn));
      adminContext.modifyAttributes(groupDn, member);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error adding user to a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void groupUsers(String inputGroupName, List<String> userNames) {
    // Replaces the default one-call-per-user loop with a single filtered batch over one
    // connection.
    if (userNames.isEmpty()) {
      return;
    }
    String groupName = inputGroupName.trim();
    List<String> usersToAdd;
    if (!groupExists(groupName)) {
      createGroup(groupName);
      // A group just created, or one whose member list yields no user names, takes every requested
      // name; otherwise names already present, compared exactly after trimming, are dropped.
      usersToAdd = userNames.stream().map(String::trim).collect(Collectors.toList());
    } else {
      List<String> usersInGroup = usersInGroup(groupName);
      if (usersInGroup.isEmpty()) {
        usersToAdd = userNames.stream().map(String::trim).collect(Collectors.toList());
      } else {
        Set<String> usersAlreadyInGroup = new HashSet<>(usersInGroup);
        usersToAdd = userNames.stream()
                              .map(String::trim)
                              .filter(userName -> !usersAlreadyInGroup.contains(userName))
                              .collect(Collectors.toList());
      }
    }

    if (usersToAdd.isEmpty()) {
      return;
    }
    LdapContext adminContext = getAdminContext();
    try {
      for (String userName : usersToAdd) {
        // Each user gets its own modify request, so a failure part way leaves the earlier
        // additions in the group.
        String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
        String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);
        ModificationItem[] member = new ModificationItem[1];
        member[0] = new ModificationItem(
            DirContext.ADD_ATTRIBUTE,
            new BasicAttribute("member", userDn)
        );
        adminContext.modifyAttributes(groupDn, member);
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error adding users to a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }

  @Override
  public synchronized void removeUserFromGroup(String inputUserName, String inputGroupName) {
    // The membership check runs before trimming, but userInGroup trims its own arguments, so both
    // steps see the same names.
    if (!userInGroup(inputUserName, inputGroupName)) {
      return;
    }
    String userName = inputUserName.trim();
    String groupName = inputGroupName.trim();
    LdapContext adminContext = getAdminContext();
    try {
      String userDn = String.format("uid=%s,ou=users,dc=example,dc=com", userName);
      String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName);
      // REMOVE_ATTRIBUTE with a value deletes only that member value, leaving the group's other
      // members, including any dummy, in place.
      ModificationItem[] member = {
          new ModificationItem(
              DirContext.REMOVE_ATTRIBUTE,
              new BasicAttribute("member", userDn)
          )};
      adminContext.modifyAttributes(groupDn, member);
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error removing user from a group.", ne);
    } finally {
      closeContext(adminContext);
    }
  }
}
