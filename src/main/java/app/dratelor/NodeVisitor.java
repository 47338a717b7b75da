/*
 * Declares a visit callback for each of six node types, and only the element visit may throw
 * XPathException.
 */
package app.dratelor;

import com.hp.hpl.sparta.xpath.XPathException;

public interface NodeVisitor
{
  public abstract void visit (ElementNode e) throws XPathException;

  public abstract void visit (StringKey k);

  public abstract void visit (WildcardMatcher k);

  public abstract void visit (CurrentDirNode d);

  public abstract void visit (DocumentNode d);

  public abstract void visit (InstructionNode i);

}
