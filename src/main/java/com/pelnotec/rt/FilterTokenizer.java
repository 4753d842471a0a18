/*
 * Compiles a filter expression into a tree of FilterGroup and FilterCondition nodes and evaluates
 * flow records against that tree. The constructor stores the source and calls parse, which
 * descends through parseGroup. parseGroup pulls one token at a time from nextToken, which reads
 * characters through nextChar and peekChar, sorts them with classify and leaves the result in the
 * shared token and tokenType fields. Where a token belongs to an enclosing level, parseGroup saves
 * the position before reading it and rewinds with setPosition so the caller reads it again. After
 * parsing, validate rewrites the tree bottom-up, splicing nested groups, dropping children that
 * print alike and merging OR conditions; evaluate then calls matches on the root.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.keyfunction.KeyFunction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Parse a flow key filter into a tree of conditions that can be
 * evaluated against flow records.
 * 
 * Filter format:
 *  - single condition
 *    - key=value1,value2,value3 - comma delimited list of values that can be
 *      matched against the flow key
 *    - key!=value1,value2,value3 - negation, only records that don't match any
 *      values are selected
 *    - key~expression1,expression2,expression3 - regular expression match
 *    - key!~expression1,expression2,expression3 - regular expression negation
 *  - multiple conditions
 *    - c1 & c2 - logical and
 *    - c1 | c2 - logical or
 *    - !(c1) - logical not
 *    - (c1) - grouping; operators cannot be mixed within one group
 *  - multiple conditions can be broken onto separate lines 
 *    for readability
 *  - filter terms and values containing spaces and other special characters can be 
 *    enclosed in single or double quotation marks; a doubled quotation mark inside
 *    stands for itself. Outside quotation marks a backslash escapes the next character.
 */
public class FilterTokenizer {
    /**
     * Used only by the constructor, at FINE level, to log each source together with its compiled
     * form.
     */
    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.filter");

    /**
     * Categories of characters and tokens recognised by the tokenizer.
     */
    enum TokenType {
        /**
         * NULL is left by reset before any token is read. SPACE, QUOT and ESC only classify
         * characters: nextToken never leaves them in tokenType, and turns quoted and escaped text
         * into TOK.
         */
        NULL,
        BRACK,
        BOOL,
        /**
         * '!' is a token of its own, so != and !~ reach the parser as NOT followed by CMP.
         */
        NOT,
        /**
         * Covers only = and ~, so these are the only operators a FilterCondition receives from the
         * parser.
         */
        CMP,
        TOK,
        SEP,
        SPACE,
        QUOT,
        ESC,
        /**
         * Reported once nextChar returns EOF_CHAR; repeated reads at the end keep reporting it.
         */
        EOT;
    }    
    
    /**
     * negated inverts the result of matches. The text built by appendTo is also a node's identity
     * when FilterGroup.validate drops duplicates, so two nodes that print alike count as one.
     */
    abstract class FilterNode {
        boolean negated;
        
        FilterNode(boolean negated) {
            this.negated = negated;
        }
        
        boolean isGroup() {
            return false;
        }

        abstract boolean matches(FlowKeyStore record);

        abstract void validate() throws ParseException;
        
        /**
         * When expressionIsNegation is true and the node is not itself negated, a group omits its
         * brackets; toString passes false.
         */
        abstract void appendTo(StringBuilder sb, boolean expressionIsNegation);
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendTo(sb, false);
            return sb.toString();
        }   
    }
    
    /**
     * isOr selects | over &; a group with one child or none keeps the & default that parseGroup
     * starts with.
     */
    class FilterGroup extends FilterNode {
        boolean isOr;
        List<FilterNode> children;

        FilterGroup(boolean isOr, boolean negated) {
            super(negated);
            this.isOr = isOr;
            children = new ArrayList<FilterNode>();
        }
        
        @Override
        boolean isGroup() {
            return true;
        }
        
        /**
         * An OR group returns on its first matching child and an AND group on its first failing
         * one, so later children are not evaluated. With no children an OR group yields negated
         * and an AND group yields !negated; an empty expression compiles to an empty AND group, so
         * evaluate then accepts every record.
         */
        @Override
        boolean matches(FlowKeyStore record) {
            if(isOr) {
                boolean match = false;
                for(int i = 0; i < children.size(); i++) {
                    FilterNode child = children.get(i);
                    match |= child.matches(record);
                    if(match) {
                        return !negated;
                    }
                }
                return negated;
            } else {
                for(int i = 0; i < children.size(); i++) {
                    FilterNode child = children.get(i);
                    if(!child.matches(record)) return negated;
                }
                return !negated;
            }
        }

        @Override
        void validate() throws ParseException {
            // l collects the rebuilt children and s the printed form of each one kept.
            List<FilterNode> l = new ArrayList<>();
            Set<String> s = new HashSet<>();
            for(FilterNode child : children) {
                child.validate();
                // A child group is spliced into this one when it is not negated and has either
                // the same operator or a single child, whose operator then does not matter. Any
                // other child is kept as it is. Children are validated first, so their own nesting
                // is already flattened.
                if(!child.isGroup() || child.negated || ((FilterGroup)child).isOr != isOr && ((FilterGroup)child).children.size() != 1 ) {
                    // Kept children are deduplicated by printed form, so a repeated condition such
                    // as a=1 & a=1 survives once.
                    String childS = child.toString();
                    if(!s.contains(childS)) {
                        l.add(child);
                        s.add(childS);
                    }
                } else {
                    // flatten a nested non-negated group with the same operator
                    for(FilterNode gchild : ((FilterGroup)child).children) {
                        // Spliced grandchildren are checked against the same seen set, so one that
                        // repeats a child of this group is kept once. A spliced group with no
                        // children, as written by (), adds nothing and disappears.
                        String childS = gchild.toString();
                        if(!s.contains(childS)) {
                            l.add(gchild);
                            s.add(childS);
                        }
                    }
                }
            }
            // Only OR groups merge conditions. Non-negated conditions with the same key and operator
            // become one, e.g. a=1 | a=2 becomes a single condition on a with values 1 and 2. The
            // rebuilt list holds the groups and negated conditions first, then the others in HashMap order, so the
            // printed order may differ from the source.
            if(isOr) {
                // merge non-negated conditions sharing key and operator
                Map<String,FilterCondition> conditions = new HashMap<>();
                // Holds the merge keys of conditions that absorbed values from a later condition.
                Set<String> multi = new HashSet<>();
                children = new ArrayList<>();                
                for(FilterNode child : l) {
                    if(child.isGroup() || child.negated) {
                        children.add(child);    
                        continue;
                    }
                    
                    FilterCondition condition = (FilterCondition)child;
                    // Negated conditions were set aside above, so the negated part of this key is
                    // false here; = and ~ conditions on the same key stay apart.
                    String key = condition.key + "_SEP_" + condition.negated + "_SEP_" + condition.operator;
                    FilterCondition match = conditions.get(key);
                    if(match != null) {
                        // Values go into the first condition's own set, so duplicates collapse.
                        for(String value : condition.values) {
                            match.values.add(value);
                        }
                        multi.add(key);
                    } else {
                        conditions.put(key, condition);
                    }
                }
                for(Map.Entry<String,FilterCondition> entry : conditions.entrySet()) {
                    FilterCondition condition = entry.getValue();
                    if(multi.contains(entry.getKey())) {
                        // A merged condition is rebuilt so that, for ~, its patterns are compiled
                        // from all merged values; the first condition's pattern list holds only
                        // its own values.
                        children.add(new FilterCondition(condition.key, condition.operator, condition.values, condition.negated));
                    } else {
                        children.add(condition);
                    }
                }
            } else {
                // AND groups keep the flattened, deduplicated children in their parsed order.
                children = l;
            }
        }

        @Override
        void appendTo(StringBuilder sb, boolean expressionIsNegation) {
            // Brackets are dropped only for a non-negated node printed with expressionIsNegation
            // set. A negated group prints as !( ... ), and each child is printed with false, so
            // nested groups keep their brackets.
            boolean brackets = expressionIsNegation && !negated ? false : true;
            if(brackets) {
                if(negated) sb.append('!');
                sb.append('(');
            }
            int index = 0;
            for(FilterNode child : children) {
                // The first child gets no separator; each later one is preceded by the group's
                // operator.
                if(index++ == 0) {
                    
                } else {
                    sb.append(isOr ? "|" : "&");
                }
                child.appendTo(sb, false);
            }
              
            if(brackets) sb.append(')');                            
        }
    }
    
    /**
     * A single key and operator test. The key must name a KeyFunction or a key known to
     * FilterKeys, otherwise construction fails.
     */
    class FilterCondition extends FilterNode {
        private String key;
        /**
         * When set, the compared value is computed from the record by this function instead of
         * read from it by key.
         */
        private KeyFunction keyFunction;
        private String operator;
        private Set<String> values;
        /**
         * Compiled only for ~; left null for =.
         */
        private List<Pattern> patterns;

        FilterCondition(String key, String operator, Set<String> values, boolean negated) throws ParseException {
            super(negated);
            keyFunction = KeyFunction.forKey(key);
            // Offsets in these ParseExceptions are 0, since the constructor has no source
            // position.
            if(null == keyFunction && !FilterKeys.isKey(key)) {
                throw new ParseException("invalid key (" + key + ")", 0);                
            }
            this.key = key;
            this.operator = operator;
            this.values = values;
            // Patterns are compiled once here, so an invalid expression fails while parsing rather
            // than on each record.
            if("~".equals(this.operator)) {
                patterns = new ArrayList<>();
                for(String value : this.values) {
                    if(null != value) {
                        try {
                            patterns.add(Pattern.compile(value));
                        } catch(Exception e) {
                            throw new ParseException("invalid regular expression (" + value + ")", 0);                
                        }
                    }
                }
            }
        }

        /**
         * Nothing to do: the key and the patterns are checked in the constructor.
         */
        @Override
        void validate() throws ParseException {
            
        }

        /**
         * The value is compared as its toString text, so a numeric value 80 matches the value 80
         * written in the filter.
         */
        boolean matchesValue(Object humanValue) {
            String value = humanValue != null ? humanValue.toString() : null;
            if("=".equals(operator)) {
                // A missing value is compared as the text null, so key=null selects records
                // without it and key!=null selects those that have it.
                if(value == null) {
                    value = "null";
                }
                return values.contains(value) ? !negated : negated;
            }
            if ("~".equals(operator)) {
                if (value != null) {
                    for(Pattern p : patterns) {
                        if (p.matcher(value).matches()) {
                            return !negated;
                        }
                    }
                }
                // A missing value matches no pattern, so key!~x selects records without that
                // value.
                return negated;                
            }
            
            // Only = and ~ come from the parser; any other operator gives the negated result.
            return negated;
        }
        
        /**
         * A key that resolves to a KeyFunction is computed rather than looked up.
         */
        @Override
        boolean matches(FlowKeyStore record) {
            Object value;
            if(keyFunction != null) {
                value = keyFunction.evaluate(record);
            } else {
                value = record.get(key);
            }
            return matchesValue(value);
        }
        @Override
        void appendTo(StringBuilder sb, boolean expressionIsNegation) {
            // Prints the key, ! when negated, the operator and each value in single quotes
            // separated by commas, with a quote inside a value written as \'; the order of values
            // follows the set.
            sb.append(key);
            if(negated) sb.append('!');
            sb.append(operator);
            int index = 0;
            for(String value : values) {
                if(index++ == 0) {
                    
                } else {
                    sb.append(",");
                }
                sb.append('\'');
                sb.append(value.replace("'", "\\'"));
                sb.append('\'');
            }
        }
    }
    
    /**
     * Root of the compiled tree; stays null when the constructor is given a null expression.
     */
    FilterGroup compiled;
    
    /**
     * Sentinel returned by nextChar and peekChar past the end and classified as EOT; the same
     * character inside the source also classifies as EOT.
     */
    static final char EOF_CHAR = 3;
    
    private String source;
    /**
     * Index of the next character nextChar will return; setPosition moves it back for lookahead.
     */
    private int position;
    /**
     * Text and type of the most recent token, set by nextToken and read through getToken and
     * getTokenType.
     */
    private String token;
    private TokenType tokenType;

    /**
     * Instantiate a new FilterTokenizer and compile the expression
     * 
     * @param expression filter expression, may be null
     * @throws ParseException if the expression is invalid
     */
    FilterTokenizer(String expression) throws ParseException {
        // A null expression returns before parsing, leaving source null as well.
        compiled = null;
        if(expression == null) return;
        source = expression;
        reset();
        // Validation rewrites the tree in place, so the logged form may differ from the source in
        // grouping and order.
        compiled = parse();
        compiled.validate();
        // The guard keeps the tree from being printed unless FINE logging is enabled.
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "{0}->{1}", new Object[]{expression,compiled.toString()});
        }
    }

    public String getSource() {
        return source;
    }
    
    @Override
    public String  toString() {
        return "FilterTokenizer(source=\""+source+"\" compiled="+compiled+")";
    }

    boolean evaluate(FlowKeyStore record) {
        // Unlike an empty expression, which accepts every record, a null expression rejects every
        // record.
        if(compiled == null) return false;
        return compiled.matches(record);
    }
    
    /**
     * Reset tokenizer to start parsing from the beginning
     */
    final void reset() {
        // parse calls this first, so parsing starts from the beginning of the source.
        position = 0;
        token = null;
        tokenType = TokenType.NULL;
    }
    
    /**
     * Classify the provided character
     * @param next
     * @return TokenType
     */
    private static TokenType classify(char next) {
        TokenType nextType;
        switch(next) {
            case '(':
            case ')':
                nextType = TokenType.BRACK;
                break;
            case '&':
            case '|':
                nextType = TokenType.BOOL;
                break;
            case '~':
                nextType = TokenType.CMP;
                break;
            case '=':
                nextType = TokenType.CMP;
                break;
            case '!':
                nextType = TokenType.NOT;
                break;
            case ',':
                nextType = TokenType.SEP;
                break;
            case '\\':
                nextType = TokenType.ESC;
                break;
            case '\'':
            case '\"':
                nextType = TokenType.QUOT;
                break;
            case EOF_CHAR:
                nextType = TokenType.EOT;
                break;
            default:
                if(Character.isWhitespace(next)) {
                    nextType = TokenType.SPACE;
                } else {
                    nextType = TokenType.TOK;
                }
                break;
        }
        return nextType;
    }
    
    /**
     * Return the next character and advance the parsing position,
     * or EOF_CHAR once the end of the source is reached.
     * 
     * @return char
     */
    private char nextChar() {
        // position stops advancing at the end, so repeated calls there keep returning EOF_CHAR.
        return position < source.length() ? source.charAt(position++) : EOF_CHAR;
    }
    
    private char peekChar(int offset) {
        // Offset 0 looks at the character the next nextChar call would return, without consuming
        // it.
        int index = position + offset;
        return index < source.length() ? source.charAt(index) : EOF_CHAR;
    }

    /**
     * Reads one token from position into token and tokenType. Whitespace is skipped first,
     * brackets and operators become one-character tokens, and plain, quoted and escaped text
     * becomes TOK.
     */
    void nextToken() throws ParseException {
        char next = nextChar();
        TokenType nextType = classify(next);
        // Eat whitespace.
        while (TokenType.SPACE == nextType) {
            next = nextChar();
            nextType = classify(next);
        }
        // EOT
        if (TokenType.EOT == nextType) {
            tokenType = TokenType.EOT;
            return;
        }
        // ESC
        if (TokenType.ESC == nextType) {
            // The reported position is just after the backslash.
            int esctoki = getPosition();
            next = nextChar();
            // single escapes are permitted regardless of context
            if (classify(next) == TokenType.EOT) {
                // we are looking at the last character
                throw new ParseException("missing escaped character", esctoki);
            }
            // An escaped character starts plain text whatever its class, and the default branch
            // keeps collecting after it, so \(ab reads as the token (ab.
            nextType = TokenType.TOK;
        }
        token = Character.toString(next);
        switch (nextType) {
            case BRACK:
                tokenType = nextType;
                return;
            case NOT:
                tokenType = nextType;
                return;
            case SEP:
                tokenType = nextType;
                return;
            case BOOL:
                tokenType = nextType;
                return;
            case CMP:
                tokenType = nextType;
                return;
            case QUOT: {
                // Quoted text is a TOK, so keys as well as values may be quoted, and an empty pair
                // such as '' yields an empty string.
                tokenType = TokenType.TOK;
                // Only the opening quote character closes the string; the other quote character
                // and backslashes are kept as written.
                char type = next;
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int quotoki = getPosition();
                    next = nextChar();
                    TokenType valType = classify(next);
                    // Reaching the end inside quotes fails with the position at the end of the
                    // source.
                    if (valType == TokenType.EOT) {
                        throw new ParseException("missing close quote", quotoki);
                    }
                    if (valType == TokenType.QUOT && next == type) {
                        // a doubled quote stands for a literal quote
                        char peek = peekChar(0);
                        // A doubled closing quote adds one quote and continues: 'it''s' reads as
                        // it's.
                        if (peek == next) {
                            sb.append(nextChar());
                            continue;
                        }
                        token = sb.toString();
                        return;
                    }
                    sb.append(next);
                }
            }
            default: {
                tokenType = TokenType.TOK;
                // Collects characters while the next one is TOK and leaves the stopping character
                // unread; in port=80 the token ends at port, with = read by the next call.
                StringBuilder sb = new StringBuilder();
                sb.append(next);
                while (true) {
                    TokenType valType = classify(peekChar(0));
                    // ESC
                    if (valType == TokenType.ESC) {
                        // A backslash inside text is consumed and the character after it is added
                        // whatever its class, so a\ b reads as a b.
                        nextChar();
                        int esctoki = getPosition();
                        next = nextChar();
                        if (classify(next) != TokenType.EOT) {
                            // a single escape is permitted regardless of context
                            sb.append(next);
                            continue;
                        }
                        // this is the last character
                        throw new ParseException("missing escaped character", esctoki);
                    }
                    if (valType != TokenType.TOK) {
                        break;
                    }
                    sb.append(nextChar());
                }
                token = sb.toString();
                return;
            }
        }
    }

    String getToken() {
        return token;
    }

    TokenType getTokenType() {
        return tokenType;
    }
    
    /**
     * Get the current parsing position
     * @return int
     */
    int getPosition() {
        return position;
    }

    /**
     * Set the current parsing position
     * @param newPosition 
     */
    void setPosition(int newPosition) {
        // parseGroup saves the position before a token and restores it here so an enclosing level
        // reads that token again; token and tokenType keep the lookahead values until the next
        // read.
        this.position = newPosition;
    }

    /**
     * Return substring starting at start.
     * 
     * @param start
     * @return String
     */
    private String substringFrom(int start) {
        // Everything in the source from start onward.
        return source.substring(start);
    }
    
    /**
     * Parses conditions up to the end or a close bracket and appends exactly one FilterGroup to
     * group. depth 0 is the top level, where a close bracket is an error; deeper calls leave the )
     * unread for the caller to check.
     */
    private void parseGroup(List<FilterNode> group, boolean negated, int depth) throws ParseException {
        List<FilterNode> children = new ArrayList<>();
        // The first & or | fixes the operator; a group with no operator stays &.
        String operator = "&";
        boolean operatorSet = false;
        while (true) {
            // pos1 is taken before whitespace is skipped, so errors point at the whitespace before
            // a token: in a=1 & b=2 | c=3 the change of operator is reported at offset 9.
            int pos1 = getPosition();
            nextToken();
            if(TokenType.EOT == getTokenType()) break;
            if (TokenType.BOOL == getTokenType()) {
                if (children.isEmpty()) {
                    throw new ParseException("cannot start a chain with an operator", pos1);
                }
                String nextOp = getToken();
                if (operatorSet && !operator.equals(nextOp)) {
                    throw new ParseException("cannot change operators in chain", pos1);
                }
                operatorSet = true;
                operator = nextOp;
                continue;
            }
            // ! must be followed by a bracketed group, which is parsed negated; after it returns,
            // the next token must be the ) it left.
            if (TokenType.NOT == getTokenType()) {
                nextToken();
                if (TokenType.BRACK == getTokenType() && "(".equals(getToken())) {
                    parseGroup(children, true, depth + 1);
                    nextToken();
                    if(TokenType.BRACK != getTokenType() || !")".equals(getToken())) {
                        throw new ParseException("missing close bracket", pos1);
                    }
                } else {
                  throw new ParseException("missing open bracket", pos1);  
                }
                
            }
            else if (TokenType.BRACK == getTokenType()) {
                if ("(".equals(getToken())) {
                    parseGroup(children, false, depth + 1);
                    nextToken();
                    if(TokenType.BRACK != getTokenType() || !")".equals(getToken())) {
                        throw new ParseException("missing close bracket", pos1);
                    }
                    continue;
                }
                if (depth == 0) {
                    throw new ParseException("unexpected close bracket", pos1);
                }
                // leave the close bracket for the enclosing group
                setPosition(pos1);
                break;
            }
            else if (TokenType.TOK == getTokenType()) {
                // A condition is a key, an optional !, then = or ~, then one or more
                // comma-separated values; anything else here is an error.
                String key = getToken();
                int pos2 = getPosition();
                nextToken();
                boolean cmpNegated = false;
                if (TokenType.NOT == getTokenType()) {
                    cmpNegated = true;
                    nextToken();
                }
                if(TokenType.CMP == getTokenType()) {
                    String operation = getToken();
                    // Values are held in a HashSet, so a=1,1 keeps one value.
                    Set<String> opval = new HashSet<>();
                    boolean endedByBracket = false;
                    int pos3 = getPosition();
                    nextToken();
                    if (TokenType.TOK == getTokenType()) {
                        opval.add(getToken());
                        do {
                            int pos4 = getPosition();
                            nextToken();
                            if (TokenType.SEP == getTokenType()) {
                                int pos5 = getPosition();
                                nextToken();
                                if(TokenType.TOK != getTokenType()) {
                                    throw new ParseException("missing value", pos5);
                                }
                                opval.add(getToken());
                                continue;
                            }
                            if (TokenType.BOOL == getTokenType()) {
                                // Rewinding leaves the operator for the top of the loop, which
                                // checks it against the chain.
                                setPosition(pos4);
                                break;
                            }
                            // Inside brackets, a close bracket after a value also ends this group and is left for
                            // the caller. Any token other than a separator, an operator, a close
                            // bracket or the end is rejected, so conditions must be separated by &
                            // or |.
                            if (TokenType.BRACK == getTokenType() && ")".equals(getToken())) {
                                if (depth == 0) {
                                    throw new ParseException("unexpected close bracket", pos4);
                                }
                                setPosition(pos4);
                                endedByBracket = true;
                                break;
                            }
                            if (TokenType.EOT != getTokenType()) {
                                throw new ParseException("unexpected value", pos4);
                            }
                        } while (TokenType.EOT != getTokenType());
                        // Can throw for an unknown key or an invalid regular expression.
                        children.add(new FilterCondition(key, operation, opval, cmpNegated));
                        if (endedByBracket) break;
                        // After the end, continuing reads EOT again and leaves the loop.
                        continue;
                    } else {
                        throw new ParseException("missing value", pos3);
                    }
                } else {
                    throw new ParseException("expected comparison", pos2);
                }
            } else {
                throw new ParseException("unexpected token", pos1);
            }
            if(TokenType.EOT == getTokenType()) break;
        }
        // negated is set by the caller for !( ... ); (a=1) still nests a group inside the root,
        // which validate later splices in.
        FilterGroup child = new FilterGroup(operator.equals("|"), negated);
        for(FilterNode f : children) {
            child.children.add(f);
        }
        group.add(child);
    }
    
    final FilterGroup parse() throws ParseException {
        reset();
        List<FilterNode> l = new ArrayList<>();
        parseGroup(l, false, 0);
        // Each parseGroup call adds one group, so l holds the root group.
        return l.size() == 1 ? (FilterGroup)l.get(0) : new FilterGroup(false, false);
    }
}
