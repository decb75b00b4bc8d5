package com.sun.patchpro.interpreter;

import com.sun.patchpro.host.ReadOnlyHost;
import com.sun.patchpro.patch.MalformedPatchException;
import com.sun.patchpro.patch.PatchID;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Evaluates patch expressions for one host. An expression is made of patch IDs, "&amp;", "|"
 * ("&amp;" binds tighter) and parentheses; a patch ID holds when the host has that patch
 * installed at that revision or later.
 */
public class HostSpecificInterpreter {
  private ReadOnlyHost host;
  private Vector tokens;
  private int position;

  public HostSpecificInterpreter(ReadOnlyHost host) {
    this.host = host;
  }

  /**
   * Returns 0 when the expression holds on the host, else 1.
   */
  public int getExitCode(String expression) throws ParseError {
    return parse(expression).isEmpty() ? 0 : 1;
  }

  /**
   * Returns the patch IDs to install for the expression to hold; for an "|" that does not hold,
   * those of its first side.
   */
  public String[] getPatchList(String expression) throws ParseError {
    Vector needed = parse(expression);
    String[] patchIDs = new String[needed.size()];
    needed.copyInto(patchIDs);
    return patchIDs;
  }

  // Every rule below returns the patch IDs still needed; an empty Vector means it holds.
  private synchronized Vector parse(String expression) throws ParseError {
    if (expression == null)
      throw new ParseError("Expression is null.");
    tokens = new Vector();
    StringTokenizer st = new StringTokenizer(expression, "&|() \t", true);
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      if (token.length() > 0)
        tokens.add(token);
    }
    position = 0;
    Vector needed = parseOr();
    if (position < tokens.size())
      throw new ParseError("Unexpected \"" + tokens.get(position) + "\" in " + expression);
    return needed;
  }

  private Vector parseOr() throws ParseError {
    Vector needed = parseAnd();
    while (accept("|")) {
      Vector other = parseAnd();
      if (other.isEmpty())
        needed = other;
    }
    return needed;
  }

  private Vector parseAnd() throws ParseError {
    Vector needed = parseTerm();
    while (accept("&")) {
      Vector other = parseTerm();
      for (int i = 0; i < other.size(); i++)
        if (!needed.contains(other.get(i)))
          needed.add(other.get(i));
    }
    return needed;
  }

  private Vector parseTerm() throws ParseError {
    if (accept("(")) {
      Vector needed = parseOr();
      if (!accept(")"))
        throw new ParseError("Missing \")\"");
      return needed;
    }
    if (position >= tokens.size())
      throw new ParseError("Unexpected end of expression");
    String token = (String)tokens.get(position++);
    Vector needed = new Vector();
    try {
      if (!host.isPatchInstalled(new PatchID(token)))
        needed.add(token);
    } catch (MalformedPatchException e) {
      throw new ParseError(e.getMessage());
    }
    return needed;
  }

  private boolean accept(String token) {
    if (position < tokens.size() && tokens.get(position).equals(token)) {
      position++;
      return true;
    }
    return false;
  }
}
