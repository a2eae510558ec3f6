/*
 * Directory server search interceptor used to inject failures into LDAP searches for tests. search
 * reads the filter text: a "user-kaboom" marker fails every such search, a "user-fail-once" marker
 * fails only the first search with that exact filter text, and anything else passes to the next
 * interceptor. ExceptionType.lookup picks the failure from a dash-separated segment of the filter
 * equal to a constant name. Its exception is either thrown from search or handed back inside an
 * ExceptionThrowingCursor whose next() throws it.
 */
package io.confluent.testing.ldap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;

import org.apache.directory.api.ldap.model.cursor.CursorClosedException;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.EmptyCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapOperationErrorException;
import org.apache.directory.api.ldap.model.exception.LdapSchemaViolationException;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.server.core.api.DirectoryService;
import org.apache.directory.server.core.api.filtering.EntryFilter;
import org.apache.directory.server.core.api.filtering.EntryFilteringCursor;
import org.apache.directory.server.core.api.interceptor.BaseInterceptor;
import org.apache.directory.server.core.api.interceptor.Interceptor;
import org.apache.directory.server.core.api.interceptor.context.SearchOperationContext;

/**
 * Throws an exception (or returns a failing cursor, for a cursor exception) when a search filter
 * containing "user-kaboom" is seen, or returns a failing cursor once for a filter containing
 * "user-fail-once".
 *
 * Convenient to test error handling of various unexpected LDAPExceptions.
 */
public class SpecificExceptionThrowerInterceptor extends BaseInterceptor {

  /**
   * Exact filter strings that have already failed once; it only grows, so a repeated fail-once
   * filter passes through from its second search on.
   */
  private final Set<String> failOnceUsersSeen = new HashSet<>();

  public enum ExceptionType {
    /**
     * The only constant whose exception is a CursorException, so search reports it through the
     * returned cursor rather than throwing it.
     */
    communication {
      @Override
      public Exception makeException() {
        return new CursorClosedException(
            "BadCursor",
            new CommunicationException("Triggered CommunicationException")
        );
      }
    },
    naming_generic {
      @Override
      public Exception makeException() {
        return new LdapOperationErrorException("Generic NamingException");
      }
    },
    schema {
      @Override
      public Exception makeException() {
        return new LdapSchemaViolationException(ResultCodeEnum.OBJECT_CLASS_VIOLATION, "Schema Exception");
      }
    },
    naming_closed {
      @Override
      public Exception makeException() {
        return new LdapOperationErrorException(LDAP_CLOSED_MSG);
      }
    },
    naming_timeout {
      @Override
      public Exception makeException() {
        return new LdapOperationErrorException(LDAP_TIMEOUT_MSG);
      }
    };
    public Exception makeException() {
      return null;
    }

    /**
     * Constant names, so lookup can test a segment before calling valueOf, which would throw for
     * an unknown name.
     */
    private static final Set<String> names;
    static {
      names = Arrays.stream(ExceptionType.values())
                    .map(ExceptionType::name)
                    .collect(Collectors.toSet());
    }

    public static ExceptionType lookup(String potentialName) {
      // Constant names use underscores, not dashes, so each survives the split whole:
      // "user-kaboom-naming_timeout-1" gives segments user, kaboom, naming_timeout and 1, and the
      // third matches. The first matching segment wins, and no match at all is an error.
      String[] splits = potentialName.split("-");
      for (String split: splits) {
        if (names.contains(split)) {
          return ExceptionType.valueOf(split);
        }
      }
      throw new RuntimeException("Should have found exception name to throw from potentialName " + potentialName);
    }
  }

  private static final String LDAP_CLOSED_MSG = "LDAP connection has been closed";
  private static final String LDAP_TIMEOUT_MSG = "LDAP response read timed out, timeout used";

  @Override
  public void init(DirectoryService directoryService) throws LdapException {
    super.init(directoryService);
  }

  @Override
  public EntryFilteringCursor search(SearchOperationContext searchContext) throws LdapException {
    String filterString = searchContext.getFilter().toString();
    // Checked before the fail-once case, so a filter containing both markers always fails.
    if (filterString.contains("user-kaboom")) {
      ExceptionType et = ExceptionType.lookup(filterString);
      Exception e = et.makeException();
      // A cursor exception can't be thrown from here, so it comes from the returned cursor instead.
      if (e instanceof CursorException) {
        return new ExceptionThrowingCursor(et);
      }
      // Each of the other four constants makes an LdapException, so this cast holds for them.
      throw (LdapException)e;
    }

    if (filterString.contains("user-fail-once") && !failOnceUsersSeen.contains(filterString)) {
      failOnceUsersSeen.add(filterString);
      ExceptionType et = ExceptionType.lookup(filterString);
      // fail only on the first search for this filter, via the returned cursor
      return new ExceptionThrowingCursor(et);
    }

    // No marker applied, so the search goes on down the chain unchanged.
    Interceptor interceptor = getNextInterceptor(searchContext);
    return interceptor.search(searchContext);
  }

  /**
   * Empty cursor whose next() throws the exception of the given type.
   */
  private static final class ExceptionThrowingCursor extends EmptyCursor<Entry> implements EntryFilteringCursor {
    /**
     * Only the type is stored; a fresh exception is made on each next() call.
     */
    private final ExceptionType et;
    public ExceptionThrowingCursor(ExceptionType et) {
      this.et = et;
    }

    @Override
    public boolean addEntryFilter(EntryFilter filter) {
      return false;
    }

    @Override
    public List<EntryFilter> getEntryFilters() {
      return null;
    }

    @Override
    public SearchOperationContext getOperationContext() {
      return null;
    }

    /**
     * Replaces EmptyCursor's next, so the first attempt to read a result fails with the chosen
     * exception instead of reporting that there are no entries.
     */
    @Override
    public boolean next() throws LdapException, CursorException {
      Exception e = et.makeException();
      if (e instanceof CursorException) {
        throw (CursorException) e;
      } else {
        throw (LdapException) e;
      }
    }
  }
}
