/*
 * Parses a UPnP search-criteria string into a tree of UpnpSearchExpression nodes by recursive
 * descent. A hand-written lexer (peek, getc, getToken) reads the text at position ix, and a token
 * stack gives peekToken its lookahead. Parsing goes from parseExpression through parseOrExpression
 * and parseAndExpression down to parseRelExpression, so and binds tighter than or, and both group
 * left to right. Each instance holds its own position and pending tokens, so it parses one string.
 * The resulting nodes later either write SQL through SqlSelectorWriter or test a media class.
 */
package com.daltevo.upnp.sql;

import java.util.HashMap;
import java.util.Stack;

public class UpnpSearchExpressionParser
{
    /**
     * Thrown for lexical and syntax errors, with a short message saying what went wrong.
     */
    public static class ParseException extends Exception
    {
        private static final long serialVersionUID = -4901280782967234765L;

        public ParseException(String text)
        {
            super(text);
        }

        public ParseException(String text, Throwable innerException)
        {
            super(text, innerException);
        }
    }

    /**
     * Binary node shared by and and or; it keeps the two operand subtrees in source order.
     */
    private abstract static class LogicalExpression extends UpnpSearchExpression
    {
        private UpnpSearchExpression left;
        private UpnpSearchExpression right;

        public LogicalExpression(UpnpSearchExpression left, UpnpSearchExpression right)
        {
            this.left = left;
            this.right = right;
        }

        public UpnpSearchExpression getLeft()
        {
            return left;
        }

        public UpnpSearchExpression getRight()
        {
            return right;
        }
    }

    private static class AndExpression extends LogicalExpression
    {
        public AndExpression(UpnpSearchExpression left, UpnpSearchExpression right)
        {
            super(left, right);
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            // Short-circuits, so the right side is not evaluated once the left is false.
            return getLeft().evaluateForMediaClass(mediaClass) && getRight().evaluateForMediaClass(mediaClass);
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            // Each operand gets its own parentheses and the pair gets another set, so nesting
            // survives in SQL; for example, a and b writes ((A) AND (B)).
            writer.append("((");
            getLeft().writeSqlSelection(writer);
            writer.append(") AND (");
            getRight().writeSqlSelection(writer);
            writer.append("))");
        }
    }

    private static class OrExpression extends LogicalExpression
    {
        public OrExpression(UpnpSearchExpression left, UpnpSearchExpression right)
        {
            super(left, right);
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            // Short-circuits, so the right side is not evaluated once the left is true.
            return getLeft().evaluateForMediaClass(mediaClass) || getRight().evaluateForMediaClass(mediaClass);
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            writer.append("((");
            getLeft().writeSqlSelection(writer);
            writer.append(") OR (");
            getRight().writeSqlSelection(writer);
            writer.append("))");
        }
    }

    /**
     * Produced only at top level, for * or an empty filter; it writes nothing, so the selection
     * text stays empty.
     */
    private static class MatchAllExpression extends UpnpSearchExpression
    {
        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            return true;
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
        }
    }

    /**
     * Base for property, operator, value comparisons. By default it writes column, operator and ?
     * with the value bound, and it matches every media class.
     */
    private abstract static class RelExpression extends UpnpSearchExpression
    {
        /**
         * SQL text placed between the column and the ? placeholder.
         */
        private String sqlOperator;
        private String propertyName;
        private String value;

        public RelExpression(String propertyName, String value, String sqlOperator)
        {
            this.sqlOperator = sqlOperator;
            this.propertyName = propertyName;
            this.value = value;
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            return true;
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            // The value goes in as a bound parameter, not into the SQL text.
            writer.appendOperator(propertyName, sqlOperator, value);
        }

        public String getPropertyName()
        {
            return propertyName;
        }

        public String getValue()
        {
            return value;
        }
    }

    public static class EqExpression extends RelExpression
    {
        public EqExpression(String propertyName, String value)
        {
            super(propertyName, value, "=");
        }
    }

    public static class NeExpression extends RelExpression
    {
        public NeExpression(String propertyName, String value)
        {
            super(propertyName, value, "<>");
        }
    }

    public static class LtExpression extends RelExpression
    {
        public LtExpression(String propertyName, String value)
        {
            super(propertyName, value, "<");
        }
    }

    public static class GtExpression extends RelExpression
    {
        public GtExpression(String propertyName, String value)
        {
            super(propertyName, value, ">");
        }
    }

    public static class LeExpression extends RelExpression
    {
        public LeExpression(String propertyName, String value)
        {
            super(propertyName, value, "<=");
        }
    }

    public static class GeExpression extends RelExpression
    {
        public GeExpression(String propertyName, String value)
        {
            super(propertyName, value, ">=");
        }
    }

    public static class DerivedFromExpression extends RelExpression
    {
        public DerivedFromExpression(String propertyName, String value)
        {
            // The X operator is never written, because this class overrides writeSqlSelection; the
            // same holds for the contains classes.
            super(propertyName, value, "X");
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            // Class filtering is not expressed in SQL. It is handled by evaluateForMediaClass, so
            // this always writes a true condition.
            writer.append("1 = 1");
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            // Only upnp:class is tested, as a prefix: derivedfrom "object.item" matches
            // object.item.audioItem but not object.container. Other properties match every class.
            return getPropertyName().equals("upnp:class") ? mediaClass.startsWith(getValue()) : true;
        }
    }

    public static class ContainsExpression extends RelExpression
    {
        public ContainsExpression(String propertyName, String value)
        {
            super(propertyName, value, "X");
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            // Builds %value% for LIKE and puts & before each %, _ or & in the value so they match
            // literally. For example, 50% becomes %50&%%.
            String value = getValue();
            boolean escaped = false;
            StringBuilder sb = new StringBuilder(value.length() * 2);
            sb.append('%');
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                // & is escaped as well because it is the escape character named in the ESCAPE
                // clause.
                if (c == '%' || c == '_' || c == '&')
                {
                    sb.append('&');
                    escaped = true;
                }
                sb.append(c);
            }
            sb.append('%');
            value = sb.toString();
            String propertyName = getPropertyName();
            writer.append("(");
            // An unmapped property cannot contain anything, so the always-false 1=0 replaces the
            // comparison; the parentheses written around it group either form.
            if (!writer.hasField(propertyName))
                writer.append("1=0");
            else
            {
                writer.appendOperator(propertyName, " LIKE ", value);
                // ESCAPE is added only when a character was escaped, so plain values get a bare
                // LIKE.
                if (escaped)
                    writer.append(" ESCAPE '&'");
            }
            writer.append(")");
        }
    }

    public static class DoesNotContainExpression extends RelExpression
    {
        public DoesNotContainExpression(String propertyName, String value)
        {
            super(propertyName, value, "X");
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            String value = getValue();
            boolean escaped = false;
            // Escaping only runs when % or _ is present. Otherwise the value is not escaped
            // and no ESCAPE clause is added.
            if (value.indexOf('%') != -1 || value.indexOf('_') != -1)
            {
                StringBuilder sb = new StringBuilder(value.length() * 2);
                for (int i = 0; i < value.length(); i++)
                {
                    char c = value.charAt(i);
                    // Inside this branch & is escaped along with % and _; a value with & but
                    // neither of the others keeps its & as is, and it is ordinary text there
                    // because no ESCAPE clause follows.
                    if (c == '%' || c == '_' || c == '&')
                        sb.append('&');
                    sb.append(c);
                }
                value = sb.toString();
                escaped = true;
            }
            // Wildcards are added after escaping so they stay active; for example, a_b becomes
            // %a&_b% with ESCAPE '&'.
            value = "%" + value + "%";
            writer.appendOperator(getPropertyName(), " NOT LIKE ", value);
            if (escaped)
                writer.append(" ESCAPE '&'");
        }
    }

    /**
     * Decided when SQL is written, against the field map: x exists true writes 1 = 1 when x has a
     * column and 1 = 0 when it does not, and exists false inverts both results.
     */
    private static class ExistsExpression extends UpnpSearchExpression
    {
        String propertyName;
        boolean exists;

        public ExistsExpression(String propertyName, boolean exists)
        {
            this.propertyName = propertyName;
            this.exists = exists;
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass)
        {
            return true;
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer)
        {
            // This local shadows the field; comparing it with this.exists gives a match when
            // column presence equals what was asked for.
            boolean exists = writer.hasField(propertyName);
            if (exists == this.exists)
            {
                writer.append("1 = 1");
            } else
                writer.append("1 = 0");
        }
    }

    /**
     * A lexeme as a type code plus start and end offsets into text, with end exclusive, so its
     * text is recovered with substring.
     */
    private static class Token
    {
        public int tokenType;
        public int start;
        public int end;

        public Token(int tokenType, int start, int end)
        {
            this.tokenType = tokenType;
            this.start = start;
            this.end = end;
        }

        /**
         * The result spans from left's start to right's end, with the given type.
         */
        public static Token merge(int tIdentifier, Token left, Token right)
        {
            return new Token(tIdentifier, left.start, right.end);
        }
    }

    /**
     * Single-character tokens use their own character code and longer ones use codes above 255, so
     * the two sets stay distinct. T_EOF is -1 because peek and getc return -1 past the end.
     */
    private static final int T_EOF = -1;
    private static final int T_LT = '<';
    private static final int T_EQ = '=';
    private static final int T_GT = '>';
    private static final int T_LPAREN = '(';
    private static final int T_RPAREN = ')';

    private static final int T_LE = 256 + 1;
    private static final int T_GE = 256 + 2;
    private static final int T_STRING = 256 + 3;
    private static final int T_NE = 256 + 4;

    private static final int T_IDENTIFIER = 256 + 5;
    private static final int T_EXISTS = 256 + 6;
    private static final int T_CONTAINS = 256 + 7;
    private static final int T_DOES_NOT_CONTAIN = 256 + 8;
    private static final int T_AND = 256 + 9;
    private static final int T_OR = 256 + 16;
    private static final int T_DERIVED_FROM = 256 + 17;
    private static final int T_TRUE = 256 + 18;
    private static final int T_FALSE = 256 + 19;
    private static final int T_ASTERISK = '*';

    /**
     * Keyword lookup needs an exact, case-sensitive match: doesNotContain is camel-cased but
     * derivedfrom is lower-case, so derivedFrom lexes as a plain identifier.
     */
    private static HashMap<String, Integer> tokenMap = createTokenMap();

    /**
     * Pushed-back tokens; getToken pops from here before it lexes anything, so a peekToken
     * followed by getToken returns the same token.
     */
    Stack<Token> tokenStack = new Stack<Token>();
    /**
     * Index of the next unread character in text.
     */
    int ix;
    String text;

    public UpnpSearchExpressionParser(String expression)
    {
        this.text = expression;
    }

    private int peek()
    {
        // Returns the character as an int, or T_EOF at the end, without advancing.
        return ix < text.length() ? text.charAt(ix) : T_EOF;
    }

    private int getc()
    {
        // At the end this returns T_EOF and leaves ix unchanged, so repeated calls keep returning
        // T_EOF.
        return ix >= text.length() ? T_EOF : text.charAt(ix++);
    }

    private void skipWhitespace()
    {
        while (true)
        {
            int c = peek();
            // Space plus control codes 9 to 13: tab, line feed, vertical tab, form feed and
            // carriage return.
            if (c == ' ' || (c >= 9 && c <= 13))
                getc();
            else
                return;
        }
    }

    private static boolean isNameStartCharacter(int c)
    {
        // ASCII letters, _ and @ start a name, as do the Latin-1 letter ranges; for example, 0xe9
        // qualifies but 0xd7 and 0xf7 do not.
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '@'
                || (c >= 0xc0 && c <= 0xd6) || (c >= 0xd8 && c <= 0xf6))
            return true;
        // Other codes below 256, digits and punctuation among them, qualify only from 0xf8 up.
        if (c < 256)
            return c >= 0xf8;
        if (c <= 3000)
            return c <= 0x2ff || (c >= 0x370 && c <= 0x37d) || (c >= 0x200c && c <= 0x200d)
                    || (c >= 0x2070 && c <= 0x218f);
        // Above 3000, only 0x3001 to 0xd7ff and 0xfdf0 up to but not including 0xfffd qualify.
        return (c >= 0x3001 && c <= 0xd7ff) || (c >= 0xfdf0 && c < 0xfffd);
    }

    private static boolean isNameCharacter(int c)
    {
        // Digits, '.' and ':' are also allowed inside a name, so prefixed properties such as
        // upnp:class lex as one identifier.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || '_' == c
                || '.' == c || ':' == c || isNameStartCharacter(c) || c == 0xb7 || (c >= 0x300 && c <= 0x36f)
                || (c >= 0x203f && c <= 0x2040);
    }

    private Token peekToken() throws ParseException
    {
        // A token is lexed only when none is pending, and it is pushed straight back, so peeking
        // never consumes input.
        if (tokenStack.size() == 0)
        {
            Token t = getToken();
            ungetToken(t);
        }
        return tokenStack.peek();
    }

    private void ungetToken(Token t)
    {
        tokenStack.push(t);
    }

    private static HashMap<String, Integer> createTokenMap()
    {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        result.put("exists", T_EXISTS);
        result.put("contains", T_CONTAINS);
        result.put("doesNotContain", T_DOES_NOT_CONTAIN);
        result.put("and", T_AND);
        result.put("or", T_OR);
        result.put("derivedfrom", T_DERIVED_FROM);
        result.put("true", T_TRUE);
        result.put("false", T_FALSE);
        return result;
    }

    private Token getToken() throws ParseException
    {

        Token token;

        // A pushed-back token is returned before any new input is read.
        if (tokenStack.size() != 0)
            token = tokenStack.pop();
        else
        {
            skipWhitespace();
            int start = ix;
            int c = peek();
            switch (c)
            {
            // These use their character code as the token type; at the end getc does not advance,
            // so the EOF token is empty and every later call lexes it again.
            case T_EOF:
            case T_LPAREN:
            case T_RPAREN:
            case T_ASTERISK:
            case T_EQ:
                getc();
                token = new Token(c, start, ix);
                break;
            case '<':
                getc();
                // One character of lookahead chooses <= over <.
                if (peek() == '=')
                {
                    getc();
                    token = new Token(T_LE, start, ix);
                } else
                    token = new Token(T_LT, start, ix);
                break;
            case '>':
                getc();
                // One character of lookahead chooses >= over >.
                if (peek() == '=')
                {
                    getc();
                    token = new Token(T_GE, start, ix);
                } else
                    token = new Token(T_GT, start, ix);
                break;
            case '!':
                getc();
                // Only != is valid after !; the next character is consumed whatever it is, and
                // anything other than = is an error.
                if (getc() == '=')
                    token = new Token(T_NE, start, ix);
                else
                    throw new ParseException("Illegal token.");
                break;
            // The token spans both quotes and keeps backslash escapes raw for getStringValue to
            // resolve. A backslash takes the next character, so an escaped quote does not end the
            // string.
            case '"':
                getc();
                while (true)
                {
                    c = getc();
                    if (c == '"')
                    {
                        token = new Token(T_STRING, start, ix);
                        break;
                    }
                    if (c == '\\')
                        c = getc();
                    // Reached for a missing closing quote, and also when a backslash is the last
                    // character.
                    if (c == T_EOF)
                        throw new ParseException("Unterminated string literal.");
                }
                break;
            default:
                if (isNameStartCharacter(c))
                {
                    getc();
                    // Takes the longest run of name characters, so andx is one identifier rather
                    // than and followed by x.
                    while (isNameCharacter(peek()))
                        getc();
                    String word = text.substring(start, ix);
                    Integer reservedID = tokenMap.get(word);

                    if (reservedID != null)
                        token = new Token(reservedID, start, ix);
                    else
                        token = new Token(T_IDENTIFIER, start, ix);
                } else
                    throw new ParseException("Illegal chararcter.");
            }
        }

        return token;
    }

    public UpnpSearchExpression parse() throws ParseException
    {
        return parseExpression();
    }

    private UpnpSearchExpression parseExpression() throws ParseException
    {
        UpnpSearchExpression result;
        // * is recognised only as the whole filter, and the EOF check below rejects any text after
        // it.
        if (peekToken().tokenType == T_ASTERISK)
        {
            getToken();
            result = new MatchAllExpression(); // A filter of * matches
                                               // everything
        } else if (peekToken().tokenType == T_EOF)
        {
            result = new MatchAllExpression(); // A blank filter matches
                                               // everything
        } else
            result = parseOrExpression();

        // Rejects leftovers, for example an unmatched ')' or two conditions with no and or or
        // between them.
        if (peekToken().tokenType != T_EOF)
            throw new ParseException("Parse error.");

        return result;
    }

    private UpnpSearchExpression parseOrExpression() throws ParseException
    {
        // Loops instead of recursing, so a or b or c becomes Or(Or(a, b), c).
        UpnpSearchExpression expr = parseAndExpression();
        while (peekToken().tokenType == T_OR)
        {
            getToken();
            UpnpSearchExpression expr2 = parseAndExpression();
            expr = new OrExpression(expr, expr2);
        }
        return expr;
    }

    private UpnpSearchExpression parseAndExpression() throws ParseException
    {
        // Parsed below the or level, so a or b and c becomes Or(a, And(b, c)).
        UpnpSearchExpression expr = parseRelExpression();
        while (peekToken().tokenType == T_AND)
        {
            getToken();
            UpnpSearchExpression expr2 = parseRelExpression();
            expr = new AndExpression(expr, expr2);
        }
        return expr;
    }

    private String getText(Token t)
    {
        // end is exclusive because tokens record ix after their last character has been consumed.
        return text.substring(t.start, t.end);
    }

    private UpnpSearchExpression parseRelExpression() throws ParseException
    {
        UpnpSearchExpression expression;
        // A parenthesised group restarts at the or level, which is how parentheses override
        // precedence.
        if (peekToken().tokenType == T_LPAREN)
        {
            getToken();
            expression = parseOrExpression();
            if (peekToken().tokenType != T_RPAREN)
                throw new ParseException("Expecting ')'.");
            getToken();
        } else
        {
            Token property = parseNameToken();
            if (peekToken().tokenType == T_EXISTS)
            {
                getToken();
                // exists takes the keyword true or false, not a quoted string.
                if (peekToken().tokenType == T_TRUE)
                {
                    getToken();
                    expression = new ExistsExpression(getText(property), true);
                } else if (peekToken().tokenType == T_FALSE)
                {
                    getToken();
                    expression = new ExistsExpression(getText(property), false);
                } else
                    throw new ParseException("Expecting 'true' or 'false'.");
            } else
            {
                // The operator is checked only after the string has been read: a foo "x" reports a
                // missing binary operator, but a foo bar reports a missing quoted string.
                Token t = getToken();
                Token quotedText = getToken();
                if (quotedText.tokenType != T_STRING)
                    throw new ParseException("Expecting a quoted string.");
                // Backslash escapes are resolved here, so each node holds the literal value.
                String value = getStringValue(quotedText);
                String propertyName = getText(property);

                switch (t.tokenType)
                {
                case T_LT:
                    expression = new LtExpression(propertyName, value);
                    break;
                case T_LE:
                    expression = new LeExpression(propertyName, value);
                    break;
                case T_GT:
                    expression = new GtExpression(propertyName, value);
                    break;
                case T_GE:
                    expression = new GeExpression(propertyName, value);
                    break;
                case T_EQ:
                    expression = new EqExpression(propertyName, value);
                    break;
                case T_NE:
                    expression = new NeExpression(propertyName, value);
                    break;
                case T_CONTAINS:
                    expression = new ContainsExpression(propertyName, value);
                    break;
                case T_DOES_NOT_CONTAIN:
                    expression = new DoesNotContainExpression(propertyName, value);
                    break;
                case T_DERIVED_FROM:
                    expression = new DerivedFromExpression(propertyName, value);
                    break;
                default:
                    throw new ParseException("Expecting a binary operator.");
                }
            }
        }

        return expression;
    }

    private String getStringValue(Token t) throws ParseException
    {
        // The capacity is the length without the two quotes; the quote checks fail if the token is
        // not a string.
        StringBuilder sb = new StringBuilder(t.end - t.start - 2);
        if (text.charAt(t.start) != '\"')
            throw new ParseException("Internal error parsing string.");
        if (text.charAt(t.end - 1) != '\"')
            throw new ParseException("Internal error parsing string.");
        for (int i = t.start + 1; i < t.end - 1; i++)
        {
            char c = text.charAt(i);
            // A backslash is dropped and the character after it is kept literally; the lexer
            // guarantees that character exists before the closing quote.
            if (c == '\\')
            {
                c = text.charAt(++i);
                sb.append(c);
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    private Token parseNameToken() throws ParseException
    {
        // Only a plain identifier is accepted, so a keyword such as and or exists in property
        // position is an error.
        if (peekToken().tokenType != T_IDENTIFIER)
            throw new ParseException("Expecting identifier.");
        return getToken();
    }

}
