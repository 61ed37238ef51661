/*
 * Cuts the characters of a CharStream into Token objects for tag markup such as '<', '</', '<!',
 * '>' and '=', moving among the six lexical states named in lexStateNames. getNextToken is the
 * entry point. For the current state it first runs a literal switch on the first character
 * (jjMoveStringLiteralDfa0_N). It then keeps feeding characters to that state's NFA step
 * (jjMoveNfa_N) while any NFA state stays live, remembering the kind and position of the longest
 * accepted match. Characters read past that match go back to the stream, and the kind's bits in
 * jjtoToken and jjtoSpecial decide whether the match is returned, chained as a special token onto
 * the next returned token, or dropped. TokenLexicalActions and SkipLexicalActions then set
 * curLexState, so each call's state depends on the kind matched before it.
 */
package com.sun.server.http.pagecompile.sgmlparser;

import java.io.IOException;

public class SGMLTagsParserBaseTokenManager implements SGMLTagsParserBaseConstants
{
/**
 * Second-level character table for characters at or above 128 whose high byte is nonzero. The NFA
 * steps pick one of its four longs with (high byte >> 6) and test bit (high byte & 0x3f), so every
 * character sharing a high byte gets the same answer.
 */
static final long[] jjbitVec0 = {
   -2L, -1L, -1L, -1L
};

/**
 * Table for characters 128 to 255 (high byte 0): indexed by (low byte >> 6) and tested at bit (low
 * byte & 0x3f). Together with jjbitVec0 it is the only character data the NFA steps consult for
 * codes at or above 128.
 */
static final long[] jjbitVec2 = {
   1L, 0L, -1L, -1L
};

/**
 * The small int arrays that follow are NFA state sets. A firing transition copies one into the
 * next-state buffer through the merge loop in the jjMoveNfa_N methods; for example, states 1 and 2
 * of jjMoveNfa_4 lead to jjstates0 {2, 3, 6}. Several sets are named by more than one lexical
 * state's NFA or start table, so editing one changes each method that uses it.
 */
static final int[] jjstates0 = {
   2, 3, 6
};

static final int[] jjstates1 = {
   4, 5
};

static final int[] jjstates2 = {
   8, 9, 12
};

static final int[] jjstates3 = {
   10, 11
};

static final int[] jjstates4 = {
   13, 16
};

static final int[] jjstates5 = {
   14, 15
};

/**
 * Full start set of the ATTRVAL (index 4) NFA, used as entry 0 of jjinitStates_4 and for any first
 * character at or above 128.
 */
static final int[] jjallInitStates_4 = {
   0, 1, 7, 13, 16
};

static final int[] jjstates6 = {
   16
};

static final int[] jjstates7 = {
   0
};

static final int[] jjstates8 = {
   7
};

static final int[] jjstates9 = {
   1
};

static final int[] jjstates10 = {
   13
};

/**
 * ATTRVAL start states chosen by the first character's code (0 to 127), so jjMoveNfa_4 only steps
 * states able to take that character. Codes 9, 10, 13 and 32 start state 0, 34 starts 7, 39 starts
 * 1 and 96 starts 13, and most others start {16}. Entry 62, '>', is null because the literal
 * switch consumes that character before the table is read.
 */
static final int[][] jjinitStates_4 = {
   jjallInitStates_4, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates7, jjstates7, jjstates6, jjstates6, jjstates7, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates7,
   jjstates6, jjstates8, jjstates6, jjstates6, jjstates6, jjstates6, jjstates9, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, null, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates10,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
   jjstates6, jjstates6, jjstates6, jjstates6
};

static final int[] jjstates11 = {
   4, 0, 2
};

static final int[] jjstates12 = {
   5
};

static final int[] jjstates13 = {
   4, 0, 2, 5
};

/**
 * Full start set for DEFAULT (index 0), used as entry 0 of jjinitStates_0 and for first characters
 * at or above 128.
 */
static final int[] jjallInitStates_0 = {
   0, 2, 3
};

static final int[] jjstates14 = {
   3
};

static final int[] jjstates15 = {
   0, 2
};

/**
 * DEFAULT start states by first character code. Code 10 starts only state 0, code 13 starts {0,
 * 2}, and the remaining codes start state 3, so one character can feed two NFA paths at once.
 * Entry 60, '<', is null because jjMoveStringLiteralDfa0_0 handles '<' itself.
 */
static final int[][] jjinitStates_0 = {
   jjallInitStates_0, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates7, jjstates14, jjstates14, jjstates15,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, null, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
   jjstates14
};

static final int[] jjstates16 = {
   2
};

static final int[] jjallInitStates_5 = {
   0, 1
};

/**
 * ATTCOMM start states: {0} for each code except 0, which takes the full set, and 45, which takes
 * {1}. Code 45 is '-', which jjMoveStringLiteralDfa0_5 intercepts before this table is read.
 */
static final int[][] jjinitStates_5 = {
   jjallInitStates_5, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates9, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7
};

static final int[] jjstates17 = {
   1, 2
};

static final int[] jjstates19 = {
   1, 3, 6
};

static final int[] jjallInitStates_1 = {
   7, 8, 9
};

static final int[] jjstates21 = {
   8
};

static final int[] jjstates22 = {
   7, 8
};

static final int[] jjstates23 = {
   9
};

/**
 * MARKUP start states: {7, 8} for code 45, {9} for code 62, the full set for code 0 and {8} for
 * the rest. MARKUP has no literal switch, and this table has no null entry.
 */
static final int[][] jjinitStates_1 = {
   jjallInitStates_1, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates22,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates23, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
   jjstates21, jjstates21
};

static final int[] jjstates24 = {
   1, 3
};

static final int[] jjstates25 = {
   1, 2, 3
};

static final int[] jjallInitStates_3 = {
   0, 1, 3, 6
};

static final int[] jjstates26 = {
   6
};

static final int[] jjstates27 = {
   0, 6
};

/**
 * ATTLIST start states. Null entries (codes 48 to 57, 61 and 62) start no NFA state, so such a
 * first character matches only if the literal switch catches it, as it does for '=' (61) and '>'
 * (62). Codes 9, 10, 13 and 32 start {0, 6}.
 */
static final int[][] jjinitStates_3 = {
   jjallInitStates_3, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26,
   jjstates26, jjstates26, jjstates26, jjstates27, jjstates27, jjstates26, jjstates26, jjstates27,
   jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26,
   jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26,
   jjstates26, jjstates26, jjstates27, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26,
   jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26, jjstates9,
   jjstates9, jjstates26, null, null, null, null, null, null, null, null, null, null, jjstates26,
   jjstates26, jjstates26, null, null, jjstates26, jjstates26, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates26, jjstates26, jjstates26, jjstates26, jjstates9,
   jjstates14, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates26, jjstates26, jjstates26, jjstates26, jjstates26
};

/**
 * TAG (index 2) shares its full start set {0, 1} with ATTCOMM; both names refer to one array.
 */
static final int[] jjallInitStates_2 = jjallInitStates_5;

/**
 * TAG start states by first code. Apart from entry 0, each entry is either {1} or {0}, so the
 * first character alone decides which of jjMoveNfa_2's two self-looping states runs.
 */
static final int[][] jjinitStates_2 = {
   jjallInitStates_5, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates9, jjstates9,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
   jjstates9, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
   jjstates9, jjstates9, jjstates9, jjstates9, jjstates9
};

/**
 * Fixed images indexed by kind: kinds 1, 2, 3, 12 and 13 read '<!', '<', '</', '>' and '='. A null
 * entry means the image is taken from input_stream.GetImage(). There are 27 entries, one for each
 * kind from 0 to 26.
 */
public static final String[] jjstrLiteralImages = {
   null, "<!", "<", "</", null, null, null, null,
   null, null, null, null, ">", "=", null, null,
   null, null, null, null, null, null, null, null,
   null, null, null
};

/**
 * A position in this array is the value held in curLexState. The constructors, ReInit and SwitchTo
 * accept only 0 to 5, which matches its length.
 */
public static final String[] lexStateNames = {
   "DEFAULT", "MARKUP", "TAG", "ATTLIST", "ATTRVAL", "ATTCOMM"
};

/**
 * Bit set of kinds returned to the caller. Kind k is tested in word k >> 6 at bit k & 0x3f, so
 * kinds 0 to 26 all fall in this single word.
 */
static final long[] jjtoToken = {
   9974782L
};

/**
 * Bit set, read the same way, of kinds kept as special tokens and chained onto the next returned
 * token. A kind in neither set is discarded once SkipLexicalActions has run.
 */
static final long[] jjtoSpecial = {
   117443584L
};

/**
 * Supplies every character scanned; ReInit swaps in a new one.
 */
private CharStream input_stream;

/**
 * Literal kinds still possible after the first character of a literal in DEFAULT (_00), ATTCOMM
 * (_50) and ATTLIST (_30), one bit per kind. The second-character step tests these bits before
 * committing to a two-character literal.
 */
long jjoldActive_00;
long jjoldActive_50;
long jjoldActive_30;

/**
 * Advances the ATTRVAL NFA by one character. Each state in the first jjnewStateCnt entries of
 * jjstateSetS is tested against curChar, and survivors' successors go into jjnextStateS, with
 * jjnewStateCnt reset to their count. Accepting states lower jjcurKind, which the caller reads
 * afterwards. States 1 to 6 and 7 to 12 form two chains of the same shape that test different
 * characters, and states 13 to 16 form a third. State 0 alone yields kind 11, and kind 23 comes
 * from states 6, 12, 15 and 16.
 */
private final void jjMoveNfa_4(int[] jjstateSetS, int[] jjnextStateS)
{
   // Codes 0 to 63: each mask holds bit n for code n, so one AND with 1L << curChar tests
   // membership. The do-while needs at least one incoming state, and each caller passes a nonzero
   // count.
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         // A matching case either points jjnextStates at a shared set and breaks to the merge loop
         // below the switch, or writes its successors directly and continues. A state that does
         // not match just continues, so it drops out of the next set.
         switch (jjstateSetS[j]) {
            case 0:
               // jjcurKind only moves down, so when several accepting states are live at one
               // position the lowest kind number wins. Integer.MAX_VALUE means nothing has been
               // accepted yet in this step.
               if ((0x100002600L & l) != 0L && jjcurKind > 11)
                  jjcurKind = 11;
               continue;
            case 1:
               if ((0x8000000000L & l) != 0L) {
                  jjnextStates = jjstates0;
                  break;
               }
               continue;
            case 2:
               if ((~0x8000000000L & l) != 0L) {
                  jjnextStates = jjstates0;
                  break;
               }
               continue;
            case 4:
               // State 4 takes every code below 64 without a test and keeps itself and state 5
               // live.
               jjnextStateS[jjnewStateCnt] = 4;
               jjnextStateS[jjnewStateCnt + 1] = 5;
               jjnewStateCnt += 2;
               continue;
            case 6:
               if ((0x8000000000L & l) != 0L && jjcurKind > 23)
                  jjcurKind = 23;
               continue;
            case 7:
               if ((0x400000000L & l) != 0L) {
                  jjnextStates = jjstates2;
                  break;
               }
               continue;
            case 8:
               if ((~0x400000000L & l) != 0L) {
                  jjnextStates = jjstates2;
                  break;
               }
               continue;
            case 10:
               jjnextStateS[jjnewStateCnt] = 10;
               jjnextStateS[jjnewStateCnt + 1] = 11;
               jjnewStateCnt += 2;
               continue;
            case 12:
               if ((0x400000000L & l) != 0L && jjcurKind > 23)
                  jjcurKind = 23;
               continue;
            case 14:
               jjnextStateS[jjnewStateCnt] = 14;
               jjnextStateS[jjnewStateCnt + 1] = 15;
               jjnewStateCnt += 2;
               continue;
            case 16:
               // State 16 reports kind 23 and stays live through {13, 16}, so a run of accepted
               // characters extends the match by one character per step.
               if ((0xbfffff7affffd9ffL & l) != 0L) {
                  if (jjcurKind > 23)
                     jjcurKind = 23;
                  jjnextStateS[jjnewStateCnt] = 13;
                  jjnextStateS[jjnewStateCnt + 1] = 16;
                  jjnewStateCnt += 2;
               }
               continue;
            default:
               continue;
         }
         // Merge: a state enters the next set only if its jjrounds stamp is not this step's
         // jjround, so a state reached from two predecessors is listed once.
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   // Codes 64 to 127: the mask bit is the code minus 64, so 'A' (65) tests bit 1. States missing
   // from this switch (0, 1, 6, 7 and 12) cannot take any code in this range.
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << (curChar & 0x3f);
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 2:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates0;
                  break;
               }
               continue;
            case 3:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates1;
                  break;
               }
               continue;
            case 4:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates1;
                  break;
               }
               continue;
            case 5:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates0;
                  break;
               }
               continue;
            case 8:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates2;
                  break;
               }
               continue;
            case 9:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates3;
                  break;
               }
               continue;
            case 10:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates3;
                  break;
               }
               continue;
            case 11:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates2;
                  break;
               }
               continue;
            case 13:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates5;
                  break;
               }
               continue;
            case 14:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates5;
                  break;
               }
               continue;
            case 15:
               if ((0x100000000L & l) != 0L) {
                  if (jjcurKind > 23)
                     jjcurKind = 23;
                  jjnextStates = jjstates4;
                  break;
               }
               continue;
            case 16:
               if ((~0x100000000L & l) != 0L) {
                  if (jjcurKind > 23)
                     jjcurKind = 23;
                  jjnextStates = jjstates4;
                  break;
               }
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   // Codes 128 and up. Here firing states write their successors directly, and no jjrounds check
   // is made.
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   // Example: 0xE9 (233) has high byte 0, so bit 233 & 63 = 41 of jjbitVec2[233 >> 6 = 3] is
   // tested. 0x4E2D has high byte 0x4E (78), so bit 78 & 63 = 14 of jjbitVec0[78 >> 6 = 1] is
   // tested.
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 2:
            // High byte 0 tests the low byte against jjbitVec2. Any other high byte tests only the
            // high byte against jjbitVec0, whatever the low byte is.
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 2;
            jjnextStateS[jjnewStateCnt + 1] = 3;
            jjnextStateS[jjnewStateCnt + 2] = 6;
            jjnewStateCnt += 3;
            break;
         case 4:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 4;
            jjnextStateS[jjnewStateCnt + 1] = 5;
            jjnewStateCnt += 2;
            break;
         case 8:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 8;
            jjnextStateS[jjnewStateCnt + 1] = 9;
            jjnextStateS[jjnewStateCnt + 2] = 12;
            jjnewStateCnt += 3;
            break;
         case 10:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 10;
            jjnextStateS[jjnewStateCnt + 1] = 11;
            jjnewStateCnt += 2;
            break;
         case 14:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 14;
            jjnextStateS[jjnewStateCnt + 1] = 15;
            jjnewStateCnt += 2;
            break;
         case 16:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 23)
               jjcurKind = 23;
            jjnextStateS[jjnewStateCnt] = 13;
            jjnextStateS[jjnewStateCnt + 1] = 16;
            jjnewStateCnt += 2;
            break;
         default:
            break;
      }
   } while (j != 0);
}

/**
 * Gives no resume set for any position, so in ATTRVAL no literal prefix hands over to the NFA.
 */
int[] StopStringLiteralDfa_4(int pos, long active0){
   switch (pos)
   {
      default :
         return null;
   }
}
/**
 * Resumes the NFA from the set StopStringLiteralDfa_4 gives for a literal prefix of length pos. If
 * that pass accepts, its kind and jjmatchedPos = pos + 1 override the literal; with the null set
 * above nothing runs.
 */
void jjStartNfa_4(int pos, long active0){
   if ((jjstartStateSet = StopStringLiteralDfa_4(pos, active0)) != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_4(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         jjmatchedPos = pos + 1;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
}
/**
 * First-character step for ATTRVAL: '>' is the one-character literal kind 12, and any other
 * character seeds jjMoveNfa_4 from the start set its code selects.
 */
private final void jjMoveStringLiteralDfa0_4() throws IOException
{
   switch(curChar)
   {
      case '>':
         matchedToken.kind = 12;
         // curPos counts characters consumed by this attempt; one has been read.
         curPos = 1;
         return;
      default :
         curPos = 1;
         if (curChar < '\u0080') {
            // A null entry means no NFA state can begin with this character, so this step records
            // no match.
            if ((jjstartStateSet = jjinitStates_4[curChar]) == null)
               return;
         } else {
            jjstartStateSet = jjallInitStates_4;
         }
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_4(jjstartStateSet, jjstateSet2);
         // Commits the first-step kind with jjmatchedPos still 0, meaning a one-character match,
         // and clears jjcurKind for the next step.
         if (jjcurKind != Integer.MAX_VALUE) {
            matchedToken.kind = jjcurKind;
            jjcurKind = Integer.MAX_VALUE;
         }
         return;
   }
}

/**
 * Advances the DEFAULT NFA by one character, with the same calling rules as jjMoveNfa_4. Kind 4
 * comes only from states 0 and 1, and only on codes below 64. Kind 5 comes from states 3 and 5.
 * State 2 leads to state 1, and state 4 feeds {4, 0, 2} back into the set.
 */
private final void jjMoveNfa_0(int[] jjstateSetS, int[] jjnextStateS)
{
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               // Kind 4 outranks kind 5, so when state 0 or 1 accepts at the same position as
               // state 3 or 5, that position counts as kind 4.
               if ((0x2400L & l) != 0L && jjcurKind > 4)
                  jjcurKind = 4;
               continue;
            case 1:
               if ((0x400L & l) != 0L && jjcurKind > 4)
                  jjcurKind = 4;
               continue;
            case 2:
               if ((0x2000L & l) != 0L) {
                  jjnextStateS[jjnewStateCnt] = 1;
                  jjnewStateCnt++;
               }
               continue;
            case 3:
               // State 3 accepts kind 5 on the first character and keeps 4, 0, 2 and 5 live. A
               // longer run can then end as kind 5, or as kind 4 through states 0 to 2.
               if ((0xefffffffffffdbffL & l) != 0L) {
                  if (jjcurKind > 5)
                     jjcurKind = 5;
                  jjnextStates = jjstates13;
                  break;
               }
               continue;
            case 4:
               if ((0xefffffffffffdbffL & l) != 0L) {
                  jjnextStates = jjstates11;
                  break;
               }
               continue;
            case 5:
               if ((0xefffffffffffdbffL & l) != 0L) {
                  if (jjcurKind > 5)
                     jjcurKind = 5;
                  jjnextStates = jjstates12;
                  break;
               }
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   // Codes 64 to 127: states 3, 4 and 5 fire with no mask test, so every code in this range
   // continues them, while states 0 to 2 drop out.
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 3:
               if (jjcurKind > 5)
                  jjcurKind = 5;
               jjnextStates = jjstates13;
               break;
            case 4:
               jjnextStates = jjstates11;
               break;
            case 5:
               if (jjcurKind > 5)
                  jjcurKind = 5;
               jjnextStates = jjstates12;
               break;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   // Codes 128 and up: states 3, 4 and 5 pass through the jjbitVec tables as in jjMoveNfa_4.
   // Unlike that method, this branch still merges through jjrounds.
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 3:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 5)
               jjcurKind = 5;
            jjnextStates = jjstates13;
            break;
         case 4:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStates = jjstates11;
            break;
         case 5:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 5)
               jjcurKind = 5;
            jjnextStates = jjstates12;
            break;
         default:
            continue;
      }
      int jjstateSetSz = jjnextStates.length;
      do {
         int jjcurState;
         if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
            jjrounds[jjcurState] = jjround;
            jjnextStateS[jjnewStateCnt++] = jjcurState;
         }
      } while (jjstateSetSz != 0);
   } while (j != 0);
}

/**
 * No DEFAULT literal prefix has a resume set, so a '<' followed by anything but '!' or '/' stays
 * kind 2 without an NFA pass.
 */
int[] StopStringLiteralDfa_0(int pos, long active0){
   switch (pos)
   {
      default :
         return null;
   }
}
void jjStartNfa_0(int pos, long active0){
   if ((jjstartStateSet = StopStringLiteralDfa_0(pos, active0)) != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_0(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         jjmatchedPos = pos + 1;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
}
/**
 * First-character step for DEFAULT. '<' is recorded as kind 2 and may grow to '<!' or '</' after
 * one more read; every other character goes to jjMoveNfa_0.
 */
private final void jjMoveStringLiteralDfa0_0() throws IOException
{
   switch(curChar)
   {
      case '<':
         matchedToken.kind = 2;
         // 10 has bits 0x2 and 0x8 set, which jjMoveStringLiteralDfa1_0 tests for kinds 1 and 3,
         // so both longer literals are still possible.
         jjoldActive_00 = 10L;
         try {
            curChar = input_stream.readChar();
         } catch (IOException e) {
            StopStringLiteralDfa_0(0, jjoldActive_00);
            curPos = 1;
            throw e;
         }
         jjMoveStringLiteralDfa1_0();
         return;
      default :
         curPos = 1;
         if (curChar < '\u0080') {
            if ((jjstartStateSet = jjinitStates_0[curChar]) == null)
               return;
         } else {
            jjstartStateSet = jjallInitStates_0;
         }
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_0(jjstartStateSet, jjstateSet2);
         if (jjcurKind != Integer.MAX_VALUE) {
            matchedToken.kind = jjcurKind;
            jjcurKind = Integer.MAX_VALUE;
         }
         return;
   }
}
/**
 * Second-character step after '<': '!' yields kind 1 and '/' yields kind 3, each two characters
 * long (jjmatchedPos 1). Any other character keeps kind 2 from the first step.
 */
private final void jjMoveStringLiteralDfa1_0() throws IOException
{
   switch(curChar)
   {
      case '!':
         if ((jjoldActive_00 & 0x2L) != 0L)
          {
             matchedToken.kind = 1;
             jjmatchedPos = 1;
             curPos = 2;
             return;
          }
         break;
      case '/':
         if ((jjoldActive_00 & 0x8L) != 0L)
          {
             matchedToken.kind = 3;
             jjmatchedPos = 1;
             curPos = 2;
             return;
          }
         break;
      default :
         break;
   }
   // Worked case '<a': neither literal matches, so curPos becomes 2 while jjmatchedPos stays 0.
   // getNextToken then backs up 2 - 0 - 1 = 1 character, so 'a' starts the next token.
   jjStartNfa_0(0, jjoldActive_00);
   curPos = 2;
}

/**
 * Advances the ATTCOMM NFA. States 0 and 2 are self-loops reporting kinds 24 and 25, and state 1
 * leads to state 2 on the character its mask names. States 0 and 2 take codes 64 to 127 without a
 * test, and codes from 128 up through the jjbitVec tables.
 */
private final void jjMoveNfa_5(int[] jjstateSetS, int[] jjnextStateS)
{
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               if ((~0x200000000000L & l) != 0L) {
                  // Kind 24 outranks kind 25 when both loops accept at one position.
                  if (jjcurKind > 24)
                     jjcurKind = 24;
                  jjnextStateS[jjnewStateCnt] = 0;
                  jjnewStateCnt++;
               }
               break;
            case 1:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStates = jjstates16;
                  int jjstateSetSz = jjnextStates.length;
                  do {
                     int jjcurState;
                     if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
                        jjrounds[jjcurState] = jjround;
                        jjnextStateS[jjnewStateCnt++] = jjcurState;
                     }
                  } while (jjstateSetSz != 0);
                  // Returns as soon as state 2 is added, so states not yet visited in the current
                  // set are not stepped for this character.
                  return;
               }
               break;
            case 2:
               if ((~0x200000000000L & l) != 0L) {
                  if (jjcurKind > 25)
                     jjcurKind = 25;
                  jjnextStates = jjstates16;
                  int jjstateSetSz = jjnextStates.length;
                  do {
                     int jjcurState;
                     if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
                        jjrounds[jjcurState] = jjround;
                        jjnextStateS[jjnewStateCnt++] = jjcurState;
                     }
                  } while (jjstateSetSz != 0);
               }
               break;
            default:
               break;
         }
      } while (j != 0);
      return;
   }
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               if (jjcurKind > 24)
                  jjcurKind = 24;
               jjnextStateS[jjnewStateCnt] = 0;
               jjnewStateCnt++;
               break;
            case 2:
               if (jjcurKind > 25)
                  jjcurKind = 25;
               jjnextStateS[jjnewStateCnt] = 2;
               jjnewStateCnt++;
               break;
            default:
               break;
         }
      } while (j != 0);
      return;
   }
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 0:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 24)
               jjcurKind = 24;
            jjnextStateS[jjnewStateCnt] = 0;
            jjnewStateCnt++;
            break;
         case 2:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 25)
               jjcurKind = 25;
            jjnextStateS[jjnewStateCnt] = 2;
            jjnewStateCnt++;
            break;
         default:
            break;
      }
   } while (j != 0);
}

/**
 * Used when the first ATTCOMM character began literal kind 26 (bit 0x4000000) but the second did
 * not complete it. The NFA then resumes in state 2 on that second character.
 */
int[] StopStringLiteralDfa_5(int pos, long active0){
   switch (pos)
   {
      case 0 :
         if ((active0 & 0x4000000L) != 0L)
          {
             return jjstates16;
          }
         return null;
      default :
         return null;
   }
}
void jjStartNfa_5(int pos, long active0){
   if ((jjstartStateSet = StopStringLiteralDfa_5(pos, active0)) != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_5(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         jjmatchedPos = pos + 1;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
}
/**
 * First-character step for ATTCOMM: a '-' may begin the two-character literal kind 26, and other
 * characters seed jjMoveNfa_5. The first '-' records no kind by itself.
 */
private final void jjMoveStringLiteralDfa0_5() throws IOException
{
   switch(curChar)
   {
      case '-':
         // 67108864 is 0x4000000, the bit that jjMoveStringLiteralDfa1_5 and
         // StopStringLiteralDfa_5 test for kind 26.
         jjoldActive_50 = 67108864L;
         try {
            curChar = input_stream.readChar();
         } catch (IOException e) {
            StopStringLiteralDfa_5(0, jjoldActive_50);
            curPos = 1;
            throw e;
         }
         jjMoveStringLiteralDfa1_5();
         return;
      default :
         curPos = 1;
         if (curChar < '\u0080') {
            if ((jjstartStateSet = jjinitStates_5[curChar]) == null)
               return;
         } else {
            jjstartStateSet = jjallInitStates_5;
         }
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_5(jjstartStateSet, jjstateSet2);
         if (jjcurKind != Integer.MAX_VALUE) {
            matchedToken.kind = jjcurKind;
            jjcurKind = Integer.MAX_VALUE;
         }
         return;
   }
}
/**
 * A '-' after '-' gives kind 26 ('--', jjmatchedPos 1). Otherwise the NFA resumes in state 2 from
 * this second character, and any match found then covers both characters.
 */
private final void jjMoveStringLiteralDfa1_5() throws IOException
{
   switch(curChar)
   {
      case '-':
         if ((jjoldActive_50 & 0x4000000L) != 0L)
          {
             matchedToken.kind = 26;
             jjmatchedPos = 1;
             curPos = 2;
             return;
          }
         break;
      default :
         break;
   }
   jjStartNfa_5(0, jjoldActive_50);
   curPos = 2;
}

/**
 * Advances the MARKUP NFA. Kind 6 is reported only by state 5 and kind 7 only by state 9, each on
 * a single mask test below code 64; the other states lead toward them. State 8 loops through {8,
 * 9}, so each character it takes also lets state 9 try to end the match on the next one.
 */
private final void jjMoveNfa_1(int[] jjstateSetS, int[] jjnextStateS)
{
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStates = jjstates17;
                  break;
               }
               continue;
            case 1:
               if ((~0x200000000000L & l) != 0L) {
                  jjnextStates = jjstates17;
                  break;
               }
               continue;
            case 2:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStates = jjstates19;
                  break;
               }
               continue;
            case 3:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStateS[jjnewStateCnt] = 4;
                  jjnewStateCnt++;
               }
               continue;
            case 4:
               if ((0xbfffffffffffffffL & l) != 0L) {
                  jjnextStates = jjstates17;
                  break;
               }
               continue;
            case 5:
               // Kind 6 outranks kind 7 when both accept at one position.
               if ((0x4000000000000000L & l) != 0L && jjcurKind > 6)
                  jjcurKind = 6;
               continue;
            case 6:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStateS[jjnewStateCnt] = 5;
                  jjnewStateCnt++;
               }
               continue;
            case 7:
               if ((0x200000000000L & l) != 0L) {
                  jjnextStateS[jjnewStateCnt] = 0;
                  jjnewStateCnt++;
               }
               continue;
            case 8:
               if ((0xbfffffffffffffffL & l) != 0L) {
                  jjnextStateS[jjnewStateCnt] = 8;
                  jjnextStateS[jjnewStateCnt + 1] = 9;
                  jjnewStateCnt += 2;
               }
               continue;
            case 9:
               if ((0x4000000000000000L & l) != 0L && jjcurKind > 7)
                  jjcurKind = 7;
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   // From here on no state sets jjcurKind, so a MARKUP match ends on a character below code 64.
   // States 1, 4 and 8 carry the match across higher codes.
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 1:
               jjnextStates = jjstates17;
               break;
            case 4:
               jjnextStates = jjstates17;
               break;
            case 8:
               jjnextStateS[jjnewStateCnt] = 8;
               jjnextStateS[jjnewStateCnt + 1] = 9;
               jjnewStateCnt += 2;
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 1:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStates = jjstates17;
            break;
         case 4:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStates = jjstates17;
            break;
         case 8:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 8;
            jjnextStateS[jjnewStateCnt + 1] = 9;
            jjnewStateCnt += 2;
            // Uses continue rather than break because state 8 wrote its successors directly and
            // must skip the merge loop.
            continue;
         default:
            continue;
      }
      int jjstateSetSz = jjnextStates.length;
      do {
         int jjcurState;
         if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
            jjrounds[jjcurState] = jjround;
            jjnextStateS[jjnewStateCnt++] = jjcurState;
         }
      } while (jjstateSetSz != 0);
   } while (j != 0);
}

/**
 * MARKUP has no literals, so the first character goes straight to jjMoveNfa_1 from the start set
 * its code picks.
 */
private final void jjMoveStringLiteralDfa0_1() throws IOException
{
   if (curChar < '\u0080')
      jjstartStateSet = jjinitStates_1[curChar];
   else
      jjstartStateSet = jjallInitStates_1;
   if (jjstartStateSet != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_1(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         // A match on the first step is one character long, hence jjmatchedPos 0.
         jjmatchedPos = 0;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
   curPos = 1;
}

/**
 * Advances the ATTLIST NFA. State 0 gives kind 11 and state 6 gives kind 20, both on one character
 * with no successor. States 1 and 2 loop through {1, 2, 3} reporting kind 19. States 3 to 5 form a
 * side path that rejoins through state 5's {1, 3}.
 */
private final void jjMoveNfa_3(int[] jjstateSetS, int[] jjnextStateS)
{
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               // Kind 11 outranks kinds 19 and 20 where they accept at the same position.
               if ((0x100002600L & l) != 0L && jjcurKind > 11)
                  jjcurKind = 11;
               continue;
            case 1:
               if ((0x600000000000L & l) != 0L) {
                  if (jjcurKind > 19)
                     jjcurKind = 19;
                  jjnextStates = jjstates25;
                  break;
               }
               continue;
            case 2:
               if ((0x3ff600000000000L & l) != 0L) {
                  if (jjcurKind > 19)
                     jjcurKind = 19;
                  jjnextStates = jjstates25;
                  break;
               }
               continue;
            case 4:
               jjnextStateS[jjnewStateCnt] = 4;
               jjnextStateS[jjnewStateCnt + 1] = 5;
               jjnewStateCnt += 2;
               continue;
            case 6:
               // Kind 20 has no successor state, so it ends the match after one character unless
               // another state stays live.
               if ((0x9c009fffffffffffL & l) != 0L && jjcurKind > 20)
                  jjcurKind = 20;
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << (curChar & 0x3f);
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 1:
               // States 1 and 2 test the same mask in this range, so once a kind 19 run has
               // started, both continue on the same characters.
               if ((0x7fffffe87fffffeL & l) != 0L) {
                  if (jjcurKind > 19)
                     jjcurKind = 19;
                  jjnextStates = jjstates25;
                  break;
               }
               continue;
            case 2:
               if ((0x7fffffe87fffffeL & l) != 0L) {
                  if (jjcurKind > 19)
                     jjcurKind = 19;
                  jjnextStates = jjstates25;
                  break;
               }
               continue;
            case 3:
               if ((0x100000000L & l) != 0L) {
                  jjnextStates = jjstates1;
                  break;
               }
               continue;
            case 4:
               if ((~0x100000000L & l) != 0L) {
                  jjnextStates = jjstates1;
                  break;
               }
               continue;
            case 5:
               if ((0x100000000L & l) != 0L) {
                  if (jjcurKind > 19)
                     jjcurKind = 19;
                  jjnextStates = jjstates24;
                  break;
               }
               continue;
            case 6:
               if ((0xf800000078000001L & l) != 0L && jjcurKind > 20)
                  jjcurKind = 20;
               continue;
            default:
               continue;
         }
         int jjstateSetSz = jjnextStates.length;
         do {
            int jjcurState;
            if (jjrounds[jjcurState = jjnextStates[--jjstateSetSz]] != jjround) {
               jjrounds[jjcurState] = jjround;
               jjnextStateS[jjnewStateCnt++] = jjcurState;
            }
         } while (jjstateSetSz != 0);
      } while (j != 0);
      return;
   }
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 4:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            jjnextStateS[jjnewStateCnt] = 4;
            jjnextStateS[jjnewStateCnt + 1] = 5;
            jjnewStateCnt += 2;
            break;
         case 6:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 20)
               jjcurKind = 20;
            break;
         default:
            break;
      }
   } while (j != 0);
}

/**
 * Resume sets for the ATTLIST literal kind 10 ('--', bit 0x400). At pos 0 the single '-' is also
 * given kind 19 at once. If input ends right after one '-', getNextToken's IOException handler can
 * therefore still finish kind 19.
 */
int[] StopStringLiteralDfa_3(int pos, long active0){
   switch (pos)
   {
      case 0 :
         if ((active0 & 0x400L) != 0L)
          {
             matchedToken.kind = 19;
             return jjstates25;
          }
         return null;
      case 1 :
         if ((active0 & 0x400L) != 0L)
          {
             return jjstates25;
          }
         return null;
      default :
         return null;
   }
}
/**
 * Called after a '-' that is not followed by another. The NFA restarts from {1, 2, 3} on the
 * second character, with kind 19 already recorded for the first.
 */
void jjStartNfa_3(int pos, long active0){
   if ((jjstartStateSet = StopStringLiteralDfa_3(pos, active0)) != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_3(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         jjmatchedPos = pos + 1;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
}
/**
 * First-character step for ATTLIST. '-' may start literal kind 10. '=' and '>' are one-character
 * literals 13 and 12 that seed no NFA state. Everything else goes to jjMoveNfa_3.
 */
private final void jjMoveStringLiteralDfa0_3() throws IOException
{
   switch(curChar)
   {
      case '-':
         jjoldActive_30 = 1024L;
         try {
            curChar = input_stream.readChar();
         } catch (IOException e) {
            StopStringLiteralDfa_3(0, jjoldActive_30);
            curPos = 1;
            throw e;
         }
         jjMoveStringLiteralDfa1_3();
         return;
      case '=':
         matchedToken.kind = 13;
         break;
      case '>':
         matchedToken.kind = 12;
         break;
      default :
         curPos = 1;
         if (curChar < '\u0080') {
            if ((jjstartStateSet = jjinitStates_3[curChar]) == null)
               return;
         } else {
            jjstartStateSet = jjallInitStates_3;
         }
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_3(jjstartStateSet, jjstateSet2);
         if (jjcurKind != Integer.MAX_VALUE) {
            matchedToken.kind = jjcurKind;
            jjcurKind = Integer.MAX_VALUE;
         }
         return;
   }
   // Reached only by '=' and '>': one character consumed.
   curPos = 1;
}
/**
 * After '-', a second '-' gives kind 10 and the NFA gets the third character from {1, 2, 3}. If
 * the NFA accepts, kind 19 with jjmatchedPos 2 replaces kind 10, so the text stays in ATTLIST
 * instead of entering ATTCOMM. If input ends after '--', the IOException reaches getNextToken with
 * kind 10 and curPos 2 already set.
 */
private final void jjMoveStringLiteralDfa1_3() throws IOException
{
   switch(curChar)
   {
      case '-':
         if ((jjoldActive_30 & 0x400L) != 0L)
          {
             matchedToken.kind = 10;
             jjstartStateSet = jjstates25;
             jjmatchedPos = 1;
             curPos = 2;
             curChar = input_stream.readChar();
             jjnewStateCnt = jjstartStateSet.length;
             jjMoveNfa_3(jjstartStateSet, jjstateSet2);
             if (jjcurKind != Integer.MAX_VALUE) {
                matchedToken.kind = jjcurKind;
                jjmatchedPos = 2;
                jjcurKind = Integer.MAX_VALUE;
             }
             curPos = 3;
             return;
          }
         break;
      default :
         break;
   }
   jjStartNfa_3(0, jjoldActive_30);
   curPos = 2;
}

/**
 * Advances the TAG NFA, which has two self-looping states: state 0 for kind 8 and state 1 for kind
 * 9. Only state 1 also takes characters from 128 up, through the jjbitVec tables. The branches
 * below 128 return as soon as one state accepts.
 */
private final void jjMoveNfa_2(int[] jjstateSetS, int[] jjnextStateS)
{
   if (curChar < '@') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << curChar;
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               if ((0x3ff000000000000L & l) != 0L) {
                  if (jjcurKind > 8)
                     jjcurKind = 8;
                  jjnextStateS[jjnewStateCnt] = 0;
                  jjnewStateCnt++;
                  return;
               }
               break;
            case 1:
               if ((0xfc00ffffffffffffL & l) != 0L) {
                  if (jjcurKind > 9)
                     jjcurKind = 9;
                  jjnextStateS[jjnewStateCnt] = 1;
                  jjnewStateCnt++;
                  return;
               }
               break;
            default:
               break;
         }
      } while (j != 0);
      return;
   }
   if (curChar < '\u0080') {
      int j = jjnewStateCnt;
      jjnewStateCnt = 0;
      jjround++;
      long l = 1L << (curChar & 0x3f);
      do {
         j--;
         switch (jjstateSetS[j]) {
            case 0:
               if ((0x7fffffe07fffffeL & l) != 0L) {
                  if (jjcurKind > 8)
                     jjcurKind = 8;
                  jjnextStateS[jjnewStateCnt] = 0;
                  jjnewStateCnt++;
                  return;
               }
               break;
            case 1:
               if ((0xf8000001f8000001L & l) != 0L) {
                  if (jjcurKind > 9)
                     jjcurKind = 9;
                  jjnextStateS[jjnewStateCnt] = 1;
                  jjnewStateCnt++;
                  return;
               }
               break;
            default:
               break;
         }
      } while (j != 0);
      return;
   }
   int j = jjnewStateCnt;
   jjnewStateCnt = 0;
   jjround++;
   int i2 = (curChar & 0xff) >> 6;
   int i1 = (curChar >> 8 & 0xff) >> 6;
   long l2 = 1L << (curChar & 0x3f);
   long l1 = 1L << (curChar >> 8 & 0x3f);
   do {
      j--;
      switch (jjstateSetS[j]) {
         case 1:
            switch (curChar >> 8) {
               case 0:
                  if ((jjbitVec2[i2] & l2) == 0L)
                     continue;
                  break;
               default:
                  if ((jjbitVec0[i1] & l1) != 0L)
                     break;
                  continue;
            }
            if (jjcurKind > 9)
               jjcurKind = 9;
            jjnextStateS[jjnewStateCnt] = 1;
            jjnewStateCnt++;
            break;
         default:
            break;
      }
   } while (j != 0);
}

/**
 * TAG has no literals. The first character's code picks state 0 or state 1; codes from 128 up
 * start both, but only state 1 can take them. That choice fixes whether the match can be kind 8 or
 * kind 9.
 */
private final void jjMoveStringLiteralDfa0_2() throws IOException
{
   if (curChar < '\u0080')
      jjstartStateSet = jjinitStates_2[curChar];
   else
      jjstartStateSet = jjallInitStates_2;
   if (jjstartStateSet != null) {
      jjnewStateCnt = jjstartStateSet.length;
      jjMoveNfa_2(jjstartStateSet, jjstateSet2);
      if (jjcurKind != Integer.MAX_VALUE) {
         matchedToken.kind = jjcurKind;
         jjmatchedPos = 0;
         jjcurKind = Integer.MAX_VALUE;
      }
   }
   curPos = 1;
}

/**
 * Per-state stamp of the step that last added the state, compared with jjround to skip duplicates.
 * Seventeen slots cover state numbers 0 to 16, the highest used (by jjMoveNfa_4).
 */
private int[] jjrounds = new int[17];
/**
 * Two state-set buffers that the NFA steps alternate between: one holds the current set while the
 * other receives successors.
 */
private int[] jjstateSet1 = new int[17];
private int[] jjstateSet2 = new int[17];
/**
 * Set chosen by the last firing transition; the merge loop reads it right away.
 */
private int[] jjnextStates;
/**
 * Characters consumed by the current attempt. Together with jjmatchedPos it fixes how many
 * characters are pushed back.
 */
int curPos;
StringBuffer image;
int jjimageLen;
int lengthOfMatch;
protected char curChar;
/**
 * Lowest kind accepted during the current NFA step, or Integer.MAX_VALUE when none. The code after
 * each step copies it into matchedToken.kind and resets it.
 */
int jjcurKind = Integer.MAX_VALUE;
/**
 * Refers to this instance; error details are written through it before LexicalError runs.
 */
SGMLTagsParserBaseTokenManager jjme;
/**
 * Index into lexStateNames that selects which literal step and NFA pair getNextToken runs.
 */
int curLexState;
int defaultLexState;
/**
 * On entry to an NFA step, the number of states in the current set; on exit, the number of
 * successors. Zero ends the match loop in getNextToken.
 */
int jjnewStateCnt;
/**
 * Step counter paired with jjrounds. It rises once per NFA step, so earlier stamps no longer
 * match.
 */
int jjround;

/**
 * curLexState is not assigned here, so it keeps its int default 0, DEFAULT.
 */
public SGMLTagsParserBaseTokenManager(CharStream stream)
{
   input_stream = stream;
   jjme = this;
}

/**
 * An out-of-range state is reported on standard output and replaced by defaultLexState rather than
 * rejected.
 */
public SGMLTagsParserBaseTokenManager(CharStream stream, int lexState)
{
   this(stream);
   if (lexState >= 6 || lexState < 0) {
      System.out.println("Error: Ignoring invalid lexical state : " + lexState + ". Starting lexer in DEFAULT state.");
      curLexState = defaultLexState;
   }
   else
      curLexState = lexState;
}

public void ReInit(CharStream stream)
{
   jjcurKind = Integer.MAX_VALUE;
   jjround = 0;
   jjnewStateCnt = 0;
   jjmatchedPos = 0;
   curPos = 0;
   jjstartStateSet = null;
   curChar = 0;
   jjEOFSeen = false;
   curLexState = defaultLexState;
   input_stream = stream;
   // jjround restarts at 0, so stamps left from the old stream must be cleared, or a state could
   // be taken as already added in a new step.
   int i; for (i = 17; i-- > 0;)
      jjrounds[i] = 0;
   }

/**
 * ReInit(stream) has already set defaultLexState, so an invalid lexState just leaves that value in
 * place.
 */
public void ReInit(CharStream stream, int lexState)
{
   ReInit(stream);
   if (lexState >= 6 || lexState < 0)
      System.out.println("Error: Ignoring invalid lexical state : " + lexState + ". Reinitialzing lexer in DEFAULT state.");
   else
      curLexState = lexState;
}

/**
 * Takes effect from the next getNextToken pass; an out-of-range value is only reported.
 */
public void SwitchTo(int lexState)
{
   if (lexState >= 6 || lexState < 0)
      System.out.println("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.");
   else
      curLexState = lexState;
}

/**
 * Set when input ends inside an attempt that matched nothing, so LexicalError prints <EOF> instead
 * of the offending character.
 */
private boolean jjEOFSeen = false;

/**
 * Initialised from jjstateSet1, which is declared earlier and so already exists; getNextToken uses
 * it to swap the two buffers.
 */
int[] jjtmpStates = jjstateSet1;
/**
 * Offset, within the current attempt, of the last character of the longest match so far; 0 means a
 * one-character match.
 */
int jjmatchedPos;
/**
 * Token being built. getNextToken starts a fresh one on each call and after each special token is
 * chained.
 */
Token matchedToken;
/**
 * Newest special token not yet attached to a returned token; earlier ones are reachable through
 * its specialToken links.
 */
Token jjspecialToken;
private int[] jjstartStateSet;

/**
 * Returns the next token whose kind is in jjtoToken, passing over special and skipped kinds. Each
 * pass marks a token start, runs the current state's literal step and then NFA steps until no
 * state is live, and keeps the longest match. A pass with no match sets the error fields, calls
 * LexicalError and throws ParseError. Input that ends before any character yields kind 0 with an
 * empty image.
 */
public Token getNextToken() throws ParseError
{
  matchedToken = new Token();
  for (;;)
  {
    try {
      // No more input: return an end token of kind 0 at the mark position, carrying any special
      // tokens collected before it.
      curChar = input_stream.BeginToken();
    }
    catch (IOException e)
    {
      matchedToken.endLine = matchedToken.beginLine = input_stream.getBeginLine();
      matchedToken.endColumn = matchedToken.beginColumn = input_stream.getBeginColumn();
      matchedToken.kind = 0;
      matchedToken.image = "";
      matchedToken.specialToken = jjspecialToken;
      jjspecialToken = null;
      return matchedToken;
    }
    image = null;
    jjimageLen = 0;

    try {
      switch (curLexState)
      {
        case 0:
          // Integer.MAX_VALUE means no match yet; if it survives the loop, the pass is a lexical
          // error.
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_0();
          // Longest-match loop. Example in TAG with a three-character name that state 0 accepts:
          // the first step records kind 8 with curPos 1, the next two set jjmatchedPos to 1 and
          // then 2, and the fourth character kills state 0 with curPos at 4. The stream then backs
          // up 4 - 2 - 1 = 1 character.
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            // Swap buffers: the set just written (jjstateSet2) becomes the input, the older buffer
            // takes the output, and jjtmpStates keeps the input for the next swap.
            jjMoveNfa_0(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        case 1:
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_1();
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            jjMoveNfa_1(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        case 2:
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_2();
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            jjMoveNfa_2(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        case 3:
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_3();
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            jjMoveNfa_3(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        case 4:
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_4();
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            jjMoveNfa_4(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        case 5:
          matchedToken.kind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          jjMoveStringLiteralDfa0_5();
          while (jjnewStateCnt != 0) {
            curChar = input_stream.readChar();
            jjMoveNfa_5(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
            jjtmpStates = jjstateSet1;
            if (jjcurKind != Integer.MAX_VALUE) {
              matchedToken.kind = jjcurKind;
              jjcurKind = Integer.MAX_VALUE;
              jjmatchedPos = curPos++;
              continue;
            }
            curPos++;
          }
          break;
        default:
          break;
      }
      if (matchedToken.kind != Integer.MAX_VALUE)
      {
        // Pushes back the curPos - jjmatchedPos - 1 characters read past the match; none when the
        // match used every character read.
        if (jjmatchedPos + 1 < curPos)
          input_stream.backup(curPos - jjmatchedPos - 1);
        // Kind k is found in word k >> 6 at bit k & 0x3f; for '>' (kind 12) that is word 0, bit
        // 12.
        if ((jjtoToken[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 0x3f))) != 0L)
        {
          TokenLexicalActions();
          matchedToken.specialToken = jjspecialToken;
          jjspecialToken = null;
          return matchedToken;
        }
        // The kind is not returned. SkipLexicalActions may still change state (kinds 10 and 26),
        // and the kind is then either chained as a special token or dropped.
        SkipLexicalActions();
        if ((jjtoSpecial[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 0x3f))) != 0L)
        {
          // Special tokens get their image and positions here because TokenLexicalActions, which
          // sets them for returned tokens, is not called for them.
          if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
            matchedToken.image = input_stream.GetImage();
          matchedToken.beginLine = input_stream.getBeginLine();
          matchedToken.beginColumn = input_stream.getBeginColumn();
          matchedToken.endLine = input_stream.getEndLine();
          matchedToken.endColumn = input_stream.getEndColumn();
          // chain special tokens so they are attached to the next real token
          if (jjspecialToken == null)
            jjspecialToken = matchedToken;
          else {
            matchedToken.specialToken = jjspecialToken;
            jjspecialToken = jjspecialToken.next = matchedToken;
          }
          // A fresh Token is needed because the chained one now belongs to the special-token list.
          matchedToken = new Token();
        }
        // Scans again from the current stream position, in whatever lexical state the actions
        // left.
        continue;
      }
      // No kind matched: record where scanning stopped and the text read before the failing
      // character.
      jjme.error_line = input_stream.getEndLine();
      jjme.error_column = input_stream.getEndColumn();
      input_stream.backup(1);
      // error_after is empty when only the failing character was read (curPos 1).
      jjme.error_after = (curPos <= 1) ? "" : jjadd_escapes(input_stream.GetImage());
      jjme.LexicalError();
      throw new ParseError();
    }
    catch (IOException e)
    {
      // Input ended during an attempt, when a readChar inside the literal or NFA steps failed. A
      // match already recorded, other than kind 0, is finished exactly as on the normal path.
      switch (curLexState)
      {
        default:
          if (matchedToken.kind != Integer.MAX_VALUE && matchedToken.kind != 0)
          {
            if (jjmatchedPos + 1 < curPos)
              input_stream.backup(curPos - jjmatchedPos - 1);
            if ((jjtoToken[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 0x3f))) != 0L)
            {
              TokenLexicalActions();
              matchedToken.specialToken = jjspecialToken;
              jjspecialToken = null;
              return matchedToken;
            }
            SkipLexicalActions();
            if ((jjtoSpecial[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 0x3f))) != 0L)
            {
              if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
                matchedToken.image = input_stream.GetImage();
              matchedToken.beginLine = input_stream.getBeginLine();
              matchedToken.beginColumn = input_stream.getBeginColumn();
              matchedToken.endLine = input_stream.getEndLine();
              matchedToken.endColumn = input_stream.getEndColumn();
              if (jjspecialToken == null)
                jjspecialToken = matchedToken;
              else {
                matchedToken.specialToken = jjspecialToken;
                jjspecialToken = jjspecialToken.next = matchedToken;
              }
              matchedToken = new Token();
            }
            continue;
          }
          jjme.error_line = input_stream.getEndLine();
          jjme.error_column = input_stream.getEndColumn();
          input_stream.backup(1);
          // Marks end of input so LexicalError prints <EOF>.
          jjEOFSeen = true;
          jjme.error_after = (curPos <= 1) ? "" : jjadd_escapes(input_stream.GetImage());
          jjme.LexicalError();
          throw new ParseError();
      }
    }
  }
}
/**
 * Actions for kinds that are not returned: kind 10 enters ATTCOMM (5) and kind 26 returns to
 * ATTLIST (3); other kinds leave the state unchanged.
 */
final void SkipLexicalActions(){
   switch(matchedToken.kind)
   {
      case 10 :
         curLexState = 5;
         return;
      case 26 :
         curLexState = 3;
         return;
      default :
         return;
   }
}
/**
 * Finishes a returned token. Its image comes from jjstrLiteralImages, or from GetImage for kinds
 * with no fixed image. Begin and end positions come from the stream, and the kind then picks the
 * next lexical state.
 */
final void TokenLexicalActions(){
   if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
      matchedToken.image = input_stream.GetImage();
   matchedToken.beginLine = input_stream.getBeginLine();
   matchedToken.beginColumn = input_stream.getBeginColumn();
   matchedToken.endLine = input_stream.getEndLine();
   matchedToken.endColumn = input_stream.getEndColumn();
   // '<!' (1) enters MARKUP, '<' and '</' (2, 3) enter TAG, kind 8 from TAG and kind 23 from
   // ATTRVAL enter ATTLIST, and '=' (13) enters ATTRVAL. Kinds 6, 7, 9, 20 and '>' (12) return to
   // DEFAULT, and other kinds keep the current state.
   switch(matchedToken.kind)
   {
      case 1 :
         curLexState = 1;
         return;
      case 2 :
         curLexState = 2;
         return;
      case 3 :
         curLexState = 2;
         return;
      case 6 :
         curLexState = 0;
         return;
      case 7 :
         curLexState = 0;
         return;
      case 8 :
         curLexState = 3;
         return;
      case 9 :
         curLexState = 0;
         return;
      case 12 :
         curLexState = 0;
         return;
      case 13 :
         curLexState = 4;
         return;
      case 20 :
         curLexState = 0;
         return;
      case 23 :
         curLexState = 3;
         return;
      default :
         return;
   }
}
/**
 * Prints to standard error the position, then the failing character escaped and followed by its
 * code (or <EOF>), then the text read before it. getNextToken throws ParseError right after.
 */
protected void LexicalError()
   {
   System.err.println("Lexical error at line " + error_line + ", column " + error_column + ".  Encountered: " + (jjEOFSeen ? "<EOF>" : "\"" + jjadd_escapes(String.valueOf(curChar)) + "\"" + " (" + (int)curChar + "), ") + "after : \"" + jjme.error_after + "\"");

   }
/**
 * Filled in by getNextToken just before LexicalError is called.
 */
protected int error_line;
protected int error_column;
protected String error_after;

/**
 * Escapes a string for error messages. Backspace, tab, newline, form feed, carriage return, both
 * quote characters and backslash get two-character backslash escapes. Other characters outside
 * 0x20 to 0x7e become a backslash, the letter u and four hex digits.
 */
protected static final String jjadd_escapes(String str)
{
   String retval = "";
   char ch;
   int i;
   for (i = 0; i < str.length(); i++)
   {
      switch ((ch = str.charAt(i)))
      {
         // NUL characters are dropped rather than escaped.
         case 0 :
            continue;
         case '\b':
            retval += "\\b";
            continue;
         case '\t':
            retval += "\\t";
            continue;
         case '\n':
            retval += "\\n";
            continue;
         case '\f':
            retval += "\\f";
            continue;
         case '\r':
            retval += "\\r";
            continue;
         case '\"':
            retval += "\\\"";
            continue;
         case '\'':
            retval += "\\\'";
            continue;
         case '\\':
            retval += "\\\\";
            continue;
         default:
            // Example: 0xE9 gives Integer.toString = "e9", padded to "0000e9", and the last four
            // characters "00e9" follow the backslash-u prefix; 0x1F gives "001f".
            if ((ch < 0x20) || (ch > 0x7e))
            {
               String s = "0000" + Integer.toString(ch, 16);
               retval += "\\u" + s.substring(s.length() - 4, s.length());
            }
            else
            {
               retval += ch;
            }
            continue;
      }
   }
   return retval;
}

}
