package io.confluent.testing.ldap.client;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * ExampleComLdapCrud that also keeps a memberOf attribute on each user entry, one group DN per
 * group, in step with every membership change made through this client.
 */
public class ExampleComLdapCrudWithMemberOf extends ExampleComLdapCrud {

  public ExampleComLdapCrudWithMemberOf(int port) {
    super(port);
  }

  @Override
  public synchronized void addUserToGroup(String userName, String groupName) {
    super.addUserToGroup(userName, groupName);
    updateMemberOf(userName, groupName, DirContext.ADD_ATTRIBUTE);
  }

  @Override
  public synchronized void groupUsers(String groupName, List<String> userNames) {
    super.groupUsers(groupName, userNames);
    for (String userName : userNames) {
      updateMemberOf(userName, groupName, DirContext.ADD_ATTRIBUTE);
    }
  }

  @Override
  public synchronized void removeUserFromGroup(String userName, String groupName) {
    super.removeUserFromGroup(userName, groupName);
    updateMemberOf(userName, groupName, DirContext.REMOVE_ATTRIBUTE);
  }

  @Override
  public synchronized void deleteGroup(String groupName) {
    List<String> members = usersInGroup(groupName);
    super.deleteGroup(groupName);
    for (String userName : members) {
      updateMemberOf(userName, groupName, DirContext.REMOVE_ATTRIBUTE);
    }
  }

  /**
   * The group names (the cn of each DN) in the memberOf attribute of the user's entry.
   */
  public List<String> groupListFromUserEntry(String userName) {
    LdapContext adminContext = getAdminContext();
    List<String> result = new ArrayList<>();
    try {
      Attribute memberOf = adminContext.getAttributes(userDn(userName), new String[]{"memberOf"})
          .get("memberOf");
      if (memberOf != null) {
        NamingEnumeration<?> groupDns = memberOf.getAll();
        while (groupDns.hasMore()) {
          LdapName groupDn = new LdapName((String) groupDns.next());
          result.add((String) groupDn.getRdn(groupDn.size() - 1).getValue());
        }
      }
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error reading the groups of a user.", ne);
    } finally {
      closeContext(adminContext);
    }
    return result;
  }

  private static String userDn(String userName) {
    return String.format("uid=%s,ou=users,dc=example,dc=com", userName.trim());
  }

  /**
   * Adds or removes the group's DN in the user's memberOf. A value already in that state, or a
   * user entry that is gone (deleteUser removes the entry before its memberships), is left alone.
   */
  private void updateMemberOf(String userName, String groupName, int operation) {
    String groupDn = String.format("cn=%s,ou=groups,dc=example,dc=com", groupName.trim());
    LdapContext adminContext = getAdminContext();
    try {
      adminContext.modifyAttributes(userDn(userName),
          new ModificationItem[]{
              new ModificationItem(operation, new BasicAttribute("memberOf", groupDn))});
    } catch (NameNotFoundException | AttributeInUseException | NoSuchAttributeException ignored) {
      // nothing to change
    } catch (NamingException ne) {
      throw new RuntimeException("LDAP error updating the groups of a user.", ne);
    } finally {
      closeContext(adminContext);
    }
  }
}
