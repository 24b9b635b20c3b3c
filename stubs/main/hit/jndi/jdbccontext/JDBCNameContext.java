/*
 * Stand-in for the JNDI provider of another product, which can't be had here: an in-memory,
 * flat name space. lookup, bind, rebind and unbind work on names taken as plain strings; every
 * other operation throws OperationNotSupportedException.
 */
package hit.jndi.jdbccontext;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Keeps every binding in one static table, so all instances, and every test in the JVM, share one
 * name space until names are unbound; each instance holds only its own copy of the environment it
 * was given.
 */
public class JDBCNameContext implements Context
{
  private static final Hashtable<String, Object> bindings = new Hashtable<String, Object>();

  private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

  public JDBCNameContext(Hashtable<?, ?> env)
  {
    if (env != null) environment.putAll(env);
  }

  public Object lookup(String name) throws NamingException
  {
    Object obj = bindings.get(name);
    if (obj == null) throw new NameNotFoundException(name);
    return obj;
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public void bind(String name, Object obj) throws NamingException
  {
    synchronized (bindings) {
      if (bindings.containsKey(name)) throw new NameAlreadyBoundException(name);
      // A null obj makes Hashtable.put throw NullPointerException in this stub, although
      // Context.bind and Context.rebind allow binding null.
      bindings.put(name, obj);
    }
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    bindings.put(name, obj);
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    rebind(name.toString(), obj);
  }

  public void unbind(String name) throws NamingException
  {
    bindings.remove(name);
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  public Hashtable<?, ?> getEnvironment() throws NamingException
  {
    return (Hashtable<?, ?>) environment.clone();
  }

  public void close() throws NamingException
  {
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NamingEnumeration<Binding> listBindings(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public void destroySubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Object lookupLink(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Object lookupLink(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public Object removeFromEnvironment(String propName) throws NamingException
  {
    throw new OperationNotSupportedException();
  }

  public String getNameInNamespace() throws NamingException
  {
    throw new OperationNotSupportedException();
  }
}
