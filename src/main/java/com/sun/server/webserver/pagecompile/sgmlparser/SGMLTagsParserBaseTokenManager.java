/*
 * Splits a character stream of SGML-style markup into tokens for a parser, using six lexical
 * states whose names are in lexStateNames: text between tags, "<!" declarations and comments, the
 * tag name after "<" or "</", the attribute list, an attribute value, and a "--" comment inside
 * the attribute list. getNextToken switches on curLexState to a per-state entry routine, which
 * first tries the fixed literal tokens and then steps a per-state automaton (a jjMoveNfa_ method)
 * one character at a time. The scan keeps the longest match, and on equal length the lowest token
 * kind. The steps share the jjstateSet1/jjstateSet2 buffers, the jjrounds marks and the jjcurKind,
 * jjmatchedPos and curPos counters, which getNextToken and the entry routines reset for each
 * token. After a match, surplus characters are pushed back to the CharStream, jjtoToken and
 * jjtoSpecial decide whether the token is returned or chained as a special token, and
 * TokenLexicalActions or SkipLexicalActions move curLexState.
 */
package com.sun.server.webserver.pagecompile.sgmlparser;

import java.io.IOException;

/** Token Manager. */
public class SGMLTagsParserBaseTokenManager implements SGMLTagsParserBaseConstants
{
   /** Escapes control, quote and non-printable characters for error messages. */
   protected static final String jjadd_escapes(String str)
   {
      String result = "";
      for (int i = 0; i < str.length(); i++)
      {
         char ch;
         // A '\0' character is dropped rather than escaped, so the input "a\0b" yields "ab".
         if ((ch = str.charAt(i)) != '\0')
         {
            if (ch == '\b')
               result = result + "\\b";
            else if (ch == '\t')
               result = result + "\\t";
            else if (ch == '\n')
               result = result + "\\n";
            else if (ch == '\f')
               result = result + "\\f";
            else if (ch == '\r')
               result = result + "\\r";
            else if (ch == '"')
               result = result + "\\\"";
            else if (ch == '\'')
               result = result + "\\'";
            else if (ch == '\\')
               result = result + "\\\\";
            else if (ch >= ' ' && ch <= '~')
               result = result + ch;
            else
            {
               String hex = "0000" + Integer.toString(ch, 16);
               result = result + "\\u" + hex.substring(hex.length() - 4, hex.length());
            }
         }
      }
      return result;
   }

   /**
    * Bit table for characters whose high byte is nonzero, indexed by (high byte >> 6) and tested
    * with bit (high byte & 63). Only the bit for high byte 0 is clear, and that case never uses
    * this table, so every character from 256 upward passes.
    */
   static final long[] jjbitVec0;
   /**
    * Bit table for characters 128 to 255, indexed by (low byte >> 6). Entries 2 and 3 are all
    * ones, so every character in that range passes. Entries 0 and 1 would cover codes below 128,
    * which return before this lookup.
    */
   static final long[] jjbitVec2;
   long jjnewActive_40;
   long jjoldActive_40;
   /**
    * Follow-on state lists: an automaton state that accepts a character names one of these, and
    * the shared loop after the switch adds its states to the next set. Several are reused across
    * lexical states, for example jjstates1 in both the ATTRVAL and ATTLIST automata and jjstates7,
    * jjstates9 and jjstates14 in more than one start table.
    */
   static final int[] jjstates0;
   static final int[] jjstates1;
   static final int[] jjstates2;
   static final int[] jjstates3;
   static final int[] jjstates4;
   static final int[] jjstates5;
   /**
    * Full start set of the ATTRVAL automaton: 0 is whitespace, 1 a single-quoted value, 7 a
    * double-quoted value, 13 and 16 an unquoted value.
    */
   static final int[] jjallInitStates_4;
   static final int[] jjstates6;
   static final int[] jjstates7;
   static final int[] jjstates8;
   static final int[] jjstates9;
   static final int[] jjstates10;
   /**
    * Start states per character code 0 to 127. Entry 0 holds the full start set, and a null entry
    * marks a character that cannot begin an ATTRVAL token.
    */
   static final int[][] jjinitStates_4;
   long jjnewActive_00;
   /**
    * Bit set of literal kinds still possible after the first character in DEFAULT, bit k standing
    * for kind k. The value 10 (0x2 | 0x8) keeps kinds 1 and 3 alive after '<'.
    */
   long jjoldActive_00;
   static final int[] jjstates11;
   static final int[] jjstates12;
   static final int[] jjstates13;
   /**
    * Full start set of DEFAULT: 0 is a lone line break, 2 a CR that may be followed by LF, 3 the
    * first text character.
    */
   static final int[] jjallInitStates_0;
   static final int[] jjstates14;
   static final int[] jjstates15;
   /**
    * Start states per character code for DEFAULT, laid out like jjinitStates_4.
    */
   static final int[][] jjinitStates_0;
   long jjnewActive_50;
   /**
    * Set to bit 26 after a '-' in ATTCOMM, meaning a second '-' would complete kind 26.
    */
   long jjoldActive_50;
   static final int[] jjstates16;
   /**
    * Full start set of ATTCOMM (0 text without '-', 1 a '-'). It is also used as the TAG start
    * set, where the same state numbers mean an alphanumeric and any other character.
    */
   static final int[] jjallInitStates_5;
   static final int[][] jjinitStates_5;
   static final int[] jjstates17;
   static final int[] jjstates18;
   static final int[] jjstates19;
   static final int[] jjstates20;
   /**
    * Full start set of MARKUP: 7 is the first '-' of a comment opener, 8 and 9 are a declaration
    * body and its closing '>'.
    */
   static final int[] jjallInitStates_1;
   static final int[] jjstates21;
   static final int[] jjstates22;
   static final int[] jjstates23;
   static final int[][] jjinitStates_1;
   long jjnewActive_30;
   /**
    * Set to bit 10 after a '-' in ATTLIST, meaning a second '-' would complete kind 10.
    */
   long jjoldActive_30;
   static final int[] jjstates24;
   static final int[] jjstates25;
   /**
    * Full start set of ATTLIST: 0 is whitespace, 1 a name start, 3 a backtick-quoted name part, 6
    * a single other character.
    */
   static final int[] jjallInitStates_3;
   static final int[] jjstates26;
   static final int[] jjstates27;
   static final int[][] jjinitStates_3;
   static final int[] jjallInitStates_2;
   static final int[][] jjinitStates_2;
   /** Token literal values. */
   public static final String[] jjstrLiteralImages;
   /** Lexer state names. */
   public static final String[] lexStateNames;
   /**
    * Bit set over token kinds (word kind >> 6, bit kind & 63) marking the kinds returned to the
    * caller. 0x9833fe selects kinds 1 to 9, 12, 13, 19, 20 and 23.
    */
   static final long[] jjtoToken;
   /**
    * Kinds not returned but kept as special tokens and attached to the next returned token.
    * 0x7000c00 selects kinds 10, 11, 24, 25 and 26. A matched kind in neither set goes through
    * SkipLexicalActions and is then discarded.
    */
   static final long[] jjtoSpecial;
   /**
    * getNextToken calls BeginToken for the first character of each token and readChar for the
    * rest. Once a match is settled, it uses backup, GetImage and the line and column getters.
    */
   private CharStream input_stream;

   /**
    * Advances the ATTRVAL automaton by one character. It reads the jjnewStateCnt live states from
    * startStates, writes the states that accept curChar into nextSet, and lowers jjcurKind to any
    * kind this character completes. Kind 11 is whitespace. Kind 23 is a value: quoted with ' or ",
    * or unquoted up to whitespace, a quote or '>'. In any of these, a backtick pair may enclose
    * any characters, including the closing quote.
    */
   private final void jjMoveNfa_4(int[] startStates, int[] nextSet)
   {
      // Characters 0 to 63 are tested against a 64-bit mask with bit curChar set. 0x100002600 has
      // bits 9, 10, 13 and 32, so tab, LF, CR and space match in state 0.
      if (curChar < 64)
      {
         // The live count is saved and jjnewStateCnt cleared, so nextSet is refilled from index 0
         // during this step.
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         // A fresh round number lets the jjrounds test below add each follow-on state at most once
         // for this character.
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            // States are visited from the end of the list. A case either continues to the next
            // live state or breaks with jjnextStates chosen, and the loop after the switch appends
            // that list.
            switch (startStates[stateCnt])
            {
               case 0:
                  if ((0x100002600L & mask) != 0L && jjcurKind > 11)
                     jjcurKind = 11;
                  continue;
               // State 1 opens a single-quoted value on '\'' (bit 39).
               case 1:
                  if ((0x8000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates0;
                     break;
                  }
                  continue;
               // Inside a single-quoted value, any character below 64 except '\'' keeps the value
               // open (states 2, 3 and 6).
               case 2:
                  if ((~0x8000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates0;
                     break;
                  }
                  continue;
               // State 4 is inside a backtick region of a single-quoted value. Every character
               // below 64 is accepted, and state 5 waits for the closing backtick.
               case 4:
                  nextSet[this.jjnewStateCnt] = 4;
                  nextSet[this.jjnewStateCnt + 1] = 5;
                  this.jjnewStateCnt += 2;
                  continue;
               // A '\'' reaching state 6 closes the single-quoted value and completes kind 23.
               case 6:
                  if ((0x8000000000L & mask) != 0L && jjcurKind > 23)
                     jjcurKind = 23;
                  continue;
               // States 7 to 12 mirror states 1 to 6 for double quotes, bit 34 being '"'.
               case 7:
                  if ((0x400000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates2;
                     break;
                  }
                  continue;
               case 8:
                  if ((~0x400000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates2;
                     break;
                  }
                  continue;
               case 10:
                  nextSet[this.jjnewStateCnt] = 10;
                  nextSet[this.jjnewStateCnt + 1] = 11;
                  this.jjnewStateCnt += 2;
                  continue;
               case 12:
                  if ((0x400000000L & mask) != 0L && jjcurKind > 23)
                     jjcurKind = 23;
                  continue;
               case 14:
                  nextSet[this.jjnewStateCnt] = 14;
                  nextSet[this.jjnewStateCnt + 1] = 15;
                  this.jjnewStateCnt += 2;
                  continue;
               // Unquoted value character: the mask 0xbfffff7affffd9ff clears bits 9, 10, 13, 32,
               // 34, 39 and 62, so whitespace, both quotes and '>' end the value. Each accepted
               // character completes kind 23 and keeps states 13 and 16 live.
               case 16:
                  if ((0xbfffff7affffd9ffL & mask) != 0L)
                  {
                     if (jjcurKind > 23)
                        jjcurKind = 23;
                     nextSet[this.jjnewStateCnt] = 13;
                     nextSet[this.jjnewStateCnt + 1] = 16;
                     this.jjnewStateCnt += 2;
                  }
                  continue;
               default :
                  continue;
            }
            // Appends the chosen list, skipping states already added in this round. If two live
            // states both lead to jjstates0, then 2, 3 and 6 are still added only once.
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      // Characters 64 to 127 reuse the 64-bit masks on curChar & 63. Here bit 32 stands for 96,
      // the backtick, not the space it means in the branch above.
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << (curChar & 077);
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 2:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates0;
                     break;
                  }
                  continue;
               // State 3 opens a backtick region inside a single-quoted value. States 9 to 11 do
               // the same for double quotes, and 13 to 15 for unquoted values.
               case 3:
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates1;
                     break;
                  }
                  continue;
               case 4:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates1;
                     break;
                  }
                  continue;
               case 5:
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates0;
                     break;
                  }
                  continue;
               case 8:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates2;
                     break;
                  }
                  continue;
               case 9:
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates3;
                     break;
                  }
                  continue;
               case 10:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates3;
                     break;
                  }
                  continue;
               case 11:
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates2;
                     break;
                  }
                  continue;
               case 13:
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates5;
                     break;
                  }
                  continue;
               case 14:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates5;
                     break;
                  }
                  continue;
               // The closing backtick of an unquoted value completes kind 23 itself, so a value
               // may end right after it, as in `a b` followed by '>'.
               case 15:
                  if ((0x100000000L & mask) != 0L)
                  {
                     if (jjcurKind > 23)
                        jjcurKind = 23;
                     jjnextStates = jjstates4;
                     break;
                  }
                  continue;
               case 16:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     if (jjcurKind > 23)
                        jjcurKind = 23;
                     jjnextStates = jjstates4;
                     break;
                  }
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      // Characters from 128 upward go through the two bit tables. The switch on curChar >> 8 picks
      // jjbitVec2 for 128 to 255 and jjbitVec0 for everything above.
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      // For curChar 0x00e9, lowIndex is 0xe9 >> 6 = 3 and mask is bit 41. For 0x4e2d, hiIndex is
      // 0x4e >> 6 = 1 and hiMask is bit 14. Both table entries are all ones, so both characters
      // pass.
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 2:
               // A failed test continues with the next live state; a passing one falls out of the
               // inner switch into the writes below.
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               // In this branch the follow-on states are written directly, without the jjrounds
               // test used in the lower branches.
               nextSet[this.jjnewStateCnt] = 2;
               nextSet[this.jjnewStateCnt + 1] = 3;
               nextSet[this.jjnewStateCnt + 2] = 6;
               this.jjnewStateCnt += 3;
               break;
            case 4:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 4;
               nextSet[this.jjnewStateCnt + 1] = 5;
               this.jjnewStateCnt += 2;
               break;
            case 8:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 8;
               nextSet[this.jjnewStateCnt + 1] = 9;
               nextSet[this.jjnewStateCnt + 2] = 12;
               this.jjnewStateCnt += 3;
               break;
            case 10:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 10;
               nextSet[this.jjnewStateCnt + 1] = 11;
               this.jjnewStateCnt += 2;
               break;
            case 14:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 14;
               nextSet[this.jjnewStateCnt + 1] = 15;
               this.jjnewStateCnt += 2;
               break;
            case 16:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               // A non-ASCII character in an unquoted value completes kind 23, just as a plain
               // ASCII one does.
               if (jjcurKind > 23)
                  jjcurKind = 23;
               nextSet[this.jjnewStateCnt] = 13;
               nextSet[this.jjnewStateCnt + 1] = 16;
               this.jjnewStateCnt += 2;
               break;
            default :
               break;
         }
      } while (stateCnt != 0);
   }

   /**
    * Returns null for every position, so jjStartNfa_4 never restarts the automaton.
    */
   int[] StopStringLiteralDfa_4(int pos, long active0)
   {
      switch (pos)
      {
         default :
            return null;
      }
   }

   /**
    * Restarts the automaton after a partly matched literal. If a start set exists for the
    * abandoned prefix, it runs one step on curChar and records any completed kind with
    * jjmatchedPos one past pos.
    */
   void jjStartNfa_4(int pos, long active0)
   {
      if ((jjstartStateSet = StopStringLiteralDfa_4(pos, active0)) != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_4(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            jjmatchedPos = pos + 1;
            jjcurKind = 0x7fffffff;
         }
      }
   }

   /**
    * Handles the first character of an ATTRVAL token: '>' (62) becomes the one-character kind 12
    * without the automaton, and anything else starts the automaton.
    */
   private final void jjMoveStringLiteralDfa0_4() throws IOException
   {
      switch (curChar)
      {
         case 62:
            // jjnewStateCnt is not touched. The scan loop in getNextToken leaves it at 0 when it
            // ends, so the loop does not run and the token stays this single character.
            matchedToken.kind = 12;
            // curPos counts the characters consumed for this token. getNextToken compares it with
            // jjmatchedPos to decide how many to push back.
            curPos = 1;
            return;
         default :
            curPos = 1;
            if (curChar < 128)
            {
               // The per-character table only decides whether the character can start a token. A
               // null entry returns with no kind set, which getNextToken reports as a lexical
               // error; otherwise the full start set is run.
               if ((jjstartStateSet = jjinitStates_4[curChar]) == null)
                  return;
               jjstartStateSet = jjallInitStates_4;
            }
            else
               jjstartStateSet = jjallInitStates_4;
            jjnewStateCnt = jjstartStateSet.length;
            jjMoveNfa_4(jjstartStateSet, jjstateSet2);
            // jjcurKind uses 0x7fffffff for no match. It is reset right after copying so the next
            // step starts from no match.
            if (jjcurKind != 0x7fffffff)
            {
               matchedToken.kind = jjcurKind;
               jjcurKind = 0x7fffffff;
            }
            return;
      }
   }

   /**
    * One step of the DEFAULT automaton. Text characters are anything but CR, LF and '<'. Kind 5 is
    * a run of text, and kind 4 is a line break, alone or ending a text run, with CRLF counting as
    * one break. For "ab\n", 'a' and 'b' record kind 5 and '\n' records kind 4 with no live state
    * left, so the scan stops and the token is "ab\n" of kind 4.
    */
   private final void jjMoveNfa_0(int[] startStates, int[] nextSet)
   {
      if (curChar < 64)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               // A lone LF or CR (bits 10 and 13) completes kind 4.
               case 0:
                  if ((0x2400L & mask) != 0L && jjcurKind > 4)
                     jjcurKind = 4;
                  continue;
               case 1:
                  if ((0x400L & mask) != 0L && jjcurKind > 4)
                     jjcurKind = 4;
                  continue;
               // A CR also moves to state 1, so a following LF extends the same kind 4 match to
               // CRLF.
               case 2:
                  if ((0x2000L & mask) != 0L)
                  {
                     nextSet[this.jjnewStateCnt] = 1;
                     this.jjnewStateCnt++;
                  }
                  continue;
               // State 3 begins text. The mask 0xefffffffffffdbff clears bits 10, 13 and 60 (LF,
               // CR and '<'). It completes kind 5 and enables more text (4, 5) or a line break (0,
               // 2). Tab, bit 9, counts as text.
               case 3:
                  if ((0xefffffffffffdbffL & mask) != 0L)
                  {
                     if (jjcurKind > 5)
                        jjcurKind = 5;
                     jjnextStates = jjstates13;
                     break;
                  }
                  continue;
               // State 4 continues text without completing a kind, keeping the line-break states
               // live. State 5 completes kind 5 but leads only to more text.
               case 4:
                  if ((0xefffffffffffdbffL & mask) != 0L)
                  {
                     jjnextStates = jjstates11;
                     break;
                  }
                  continue;
               case 5:
                  if ((0xefffffffffffdbffL & mask) != 0L)
                  {
                     if (jjcurKind > 5)
                        jjcurKind = 5;
                     jjnextStates = jjstates12;
                     break;
                  }
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         // No character from 64 to 127 is excluded from text, so the three text states accept
         // without a mask.
         jjround++;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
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
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      // From 128 upward, every character passes the table test, so these characters are text as
      // well.
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 3:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 5)
                  jjcurKind = 5;
               jjnextStates = jjstates13;
               break;
            case 4:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               jjnextStates = jjstates11;
               break;
            case 5:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 5)
                  jjcurKind = 5;
               jjnextStates = jjstates12;
               break;
            default :
               continue;
         }
         int length = jjnextStates.length;
         do
         {
            int state;
            if (jjrounds[state = jjnextStates[--length]] != jjround)
            {
               jjrounds[state] = jjround;
               nextSet[this.jjnewStateCnt++] = state;
            }
         } while (length != 0);
      } while (stateCnt != 0);
   }

   /**
    * Returns null for every position. After a '<' not followed by '!' or '/', the automaton is
    * therefore not restarted and the token stays the one-character kind 2.
    */
   int[] StopStringLiteralDfa_0(int pos, long active0)
   {
      switch (pos)
      {
         default :
            return null;
      }
   }

   void jjStartNfa_0(int pos, long active0)
   {
      if ((jjstartStateSet = StopStringLiteralDfa_0(pos, active0)) != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_0(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            jjmatchedPos = pos + 1;
            jjcurKind = 0x7fffffff;
         }
      }
   }

   /**
    * First character of a DEFAULT token. A '<' (60) is recorded as kind 2 at once, and one more
    * character is read to look for the two-character literals. Anything else goes to the
    * automaton.
    */
   private final void jjMoveStringLiteralDfa0_0() throws IOException
   {
      switch (curChar)
      {
         case 60:
            matchedToken.kind = 2;
            // Bits 1 and 3 of 10: after '<', only kinds 1 and 3 can still be extended.
            jjoldActive_00 = 10L;
            try
            {
               // If this read fails, curPos becomes 1 and the exception reaches getNextToken. Its
               // handler emits the already recorded kind 2 for the lone '<'.
               curChar = input_stream.readChar();
            }
            catch (IOException e)
            {
               StopStringLiteralDfa_0(0, jjoldActive_00);
               curPos = 1;
               throw e;
            }
            jjMoveStringLiteralDfa1_0();
            return;
         default :
            curPos = 1;
            if (curChar < 128)
            {
               if ((jjstartStateSet = jjinitStates_0[curChar]) == null)
                  return;
               jjstartStateSet = jjallInitStates_0;
            }
            else
               jjstartStateSet = jjallInitStates_0;
            jjnewStateCnt = jjstartStateSet.length;
            jjMoveNfa_0(jjstartStateSet, jjstateSet2);
            if (jjcurKind != 0x7fffffff)
            {
               matchedToken.kind = jjcurKind;
               jjcurKind = 0x7fffffff;
            }
            return;
      }
   }

   /**
    * Second character after '<': '!' (33) upgrades the match to kind 1 and '/' (47) to kind 3,
    * each two characters long, once jjoldActive_00 confirms the kind is still possible.
    */
   private final void jjMoveStringLiteralDfa1_0() throws IOException
   {
      switch (curChar)
      {
         case 33:
            if ((jjoldActive_00 & 0x2L) != 0L)
            {
               matchedToken.kind = 1;
               jjmatchedPos = 1;
               curPos = 2;
               return;
            }
            break;
         case 47:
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
      // Otherwise kind 2 stands with jjmatchedPos 0. curPos = 2 makes getNextToken push the second
      // character back (2 - 0 - 1 = 1).
      jjStartNfa_0(0, jjoldActive_00);
      curPos = 2;
   }

   /**
    * One step of the ATTCOMM automaton. Kind 24 is a run of characters other than '-', and kind 25
    * is a '-' followed by such a run, reached through state 2. For "x-y--", "x" is kind 24, "-y"
    * is kind 25 and "--" is the literal kind 26.
    */
   private final void jjMoveNfa_5(int[] startStates, int[] nextSet)
   {
      if (curChar < 64)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 0:
                  // ~0x200000000000 covers every character below 64 except '-' (bit 45).
                  if ((~0x200000000000L & mask) != 0L)
                  {
                     if (jjcurKind > 24)
                        jjcurKind = 24;
                     nextSet[this.jjnewStateCnt] = 0;
                     this.jjnewStateCnt++;
                  }
                  break;
               // This case adds state 2 and returns at once, without visiting the live states
               // still left in this step.
               case 1:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates16;
                     int length = jjnextStates.length;
                     do
                     {
                        int state;
                        if (jjrounds[state = jjnextStates[--length]] != jjround)
                        {
                           jjrounds[state] = jjround;
                           nextSet[this.jjnewStateCnt++] = state;
                        }
                     } while (length != 0);
                     return;
                  }
                  break;
               case 2:
                  if ((~0x200000000000L & mask) != 0L)
                  {
                     if (jjcurKind > 25)
                        jjcurKind = 25;
                     jjnextStates = jjstates16;
                     int length = jjnextStates.length;
                     do
                     {
                        int state;
                        if (jjrounds[state = jjnextStates[--length]] != jjround)
                        {
                           jjrounds[state] = jjround;
                           nextSet[this.jjnewStateCnt++] = state;
                        }
                     } while (length != 0);
                  }
                  break;
               default :
                  break;
            }
         } while (stateCnt != 0);
         return;
      }
      // No character from 64 to 127 is a '-', so both text states accept without a mask.
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 0:
                  if (jjcurKind > 24)
                     jjcurKind = 24;
                  nextSet[this.jjnewStateCnt] = 0;
                  this.jjnewStateCnt++;
                  break;
               case 2:
                  if (jjcurKind > 25)
                     jjcurKind = 25;
                  nextSet[this.jjnewStateCnt] = 2;
                  this.jjnewStateCnt++;
                  break;
               default :
                  break;
            }
         } while (stateCnt != 0);
         return;
      }
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 0:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 24)
                  jjcurKind = 24;
               nextSet[this.jjnewStateCnt] = 0;
               this.jjnewStateCnt++;
               break;
            case 2:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 25)
                  jjcurKind = 25;
               nextSet[this.jjnewStateCnt] = 2;
               this.jjnewStateCnt++;
               break;
            default :
               break;
         }
      } while (stateCnt != 0);
   }

   /**
    * After a single '-' not followed by another, bit 26 in active0 gives state 2 as the restart
    * set. The second character is then read as the start of kind 25 text.
    */
   int[] StopStringLiteralDfa_5(int pos, long active0)
   {
      switch (pos)
      {
         case 0:
            if ((active0 & 0x4000000L) != 0L)
               return jjstates16;
            return null;
         default :
            return null;
      }
   }

   void jjStartNfa_5(int pos, long active0)
   {
      if ((jjstartStateSet = StopStringLiteralDfa_5(pos, active0)) != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_5(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            jjmatchedPos = pos + 1;
            jjcurKind = 0x7fffffff;
         }
      }
   }

   /**
    * First character of an ATTCOMM token: '-' (45) may begin the "--" terminator, so one more
    * character is read. Anything else starts the automaton.
    */
   private final void jjMoveStringLiteralDfa0_5() throws IOException
   {
      switch (curChar)
      {
         case 45:
            jjoldActive_50 = 0x4000000L;
            try
            {
               curChar = input_stream.readChar();
            }
            catch (IOException e)
            {
               // The returned set is discarded. With curPos 1 and no kind recorded, a read failure
               // here ends in the lexical error path of getNextToken.
               StopStringLiteralDfa_5(0, jjoldActive_50);
               curPos = 1;
               throw e;
            }
            jjMoveStringLiteralDfa1_5();
            return;
         default :
            curPos = 1;
            if (curChar < 128)
            {
               if ((jjstartStateSet = jjinitStates_5[curChar]) == null)
                  return;
               jjstartStateSet = jjallInitStates_5;
            }
            else
               jjstartStateSet = jjallInitStates_5;
            jjnewStateCnt = jjstartStateSet.length;
            jjMoveNfa_5(jjstartStateSet, jjstateSet2);
            if (jjcurKind != 0x7fffffff)
            {
               matchedToken.kind = jjcurKind;
               jjcurKind = 0x7fffffff;
            }
            return;
      }
   }

   /**
    * Second character after '-': another '-' completes kind 26, which is two characters long.
    * Otherwise jjStartNfa_5 restarts the text states on this character.
    */
   private final void jjMoveStringLiteralDfa1_5() throws IOException
   {
      switch (curChar)
      {
         case 45:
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
    * One step of the MARKUP automaton after "<!". States 7, 0, 1, 2, 3, 4, 6 and 5 follow a
    * comment of the form "--" body "--" '>' to kind 6. States 8 and 9 follow any run of characters
    * up to '>' to kind 7.
    */
   private final void jjMoveNfa_1(int[] startStates, int[] nextSet)
   {
      if (curChar < 64)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               // A second '-' after the first opens the comment body, enabling state 1 (body) and
               // state 2 (a '-' inside the body).
               case 0:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates17;
                     break;
                  }
                  continue;
               // The body takes any character below 64 except '-'.
               case 1:
                  if ((~0x200000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates17;
                     break;
                  }
                  continue;
               // A '-' in the body enables the body again (1), a second '-' (3) and a second '-'
               // that must precede the closing '>' (6).
               case 2:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates19;
                     break;
                  }
                  continue;
               // After "--", state 4 takes any character but '>' and goes back into the body, so a
               // "--" not followed by '>' does not end the comment.
               case 3:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     nextSet[this.jjnewStateCnt] = 4;
                     this.jjnewStateCnt++;
                  }
                  continue;
               case 4:
                  if ((0xbfffffffffffffffL & mask) != 0L)
                  {
                     jjnextStates = jjstates17;
                     break;
                  }
                  continue;
               case 5:
                  // A '>' (bit 62) after "--" completes kind 6.
                  if ((0x4000000000000000L & mask) != 0L && jjcurKind > 6)
                     jjcurKind = 6;
                  continue;
               case 6:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     nextSet[this.jjnewStateCnt] = 5;
                     this.jjnewStateCnt++;
                  }
                  continue;
               case 7:
                  if ((0x200000000000L & mask) != 0L)
                  {
                     nextSet[this.jjnewStateCnt] = 0;
                     this.jjnewStateCnt++;
                  }
                  continue;
               // 0xbfffffffffffffff clears only bit 62, so every character below 64 except '>'
               // stays in the declaration body.
               case 8:
                  if ((0xbfffffffffffffffL & mask) != 0L)
                  {
                     nextSet[this.jjnewStateCnt] = 8;
                     nextSet[this.jjnewStateCnt + 1] = 9;
                     this.jjnewStateCnt += 2;
                  }
                  continue;
               // A '>' here completes kind 7. For "<!-- a > b -->", kind 7 is recorded at the
               // first '>', but the comment states stay live, so the longer kind 6 match replaces
               // it at "-->".
               case 9:
                  if ((0x4000000000000000L & mask) != 0L && jjcurKind > 7)
                     jjcurKind = 7;
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      // Codes 64 to 127 contain neither '-' nor '>', so the body states accept without a mask.
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 1:
                  jjnextStates = jjstates17;
                  break;
               case 4:
                  jjnextStates = jjstates17;
                  break;
               case 8:
                  nextSet[this.jjnewStateCnt] = 8;
                  nextSet[this.jjnewStateCnt + 1] = 9;
                  this.jjnewStateCnt += 2;
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 1:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               jjnextStates = jjstates17;
               break;
            case 4:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               jjnextStates = jjstates17;
               break;
            case 8:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 8;
               nextSet[this.jjnewStateCnt + 1] = 9;
               this.jjnewStateCnt += 2;
               continue;
            default :
               continue;
         }
         int length = jjnextStates.length;
         do
         {
            int state;
            if (jjrounds[state = jjnextStates[--length]] != jjround)
            {
               jjrounds[state] = jjround;
               nextSet[this.jjnewStateCnt++] = state;
            }
         } while (length != 0);
      } while (stateCnt != 0);
   }

   /**
    * MARKUP has no literal tokens, so the first character takes its start set straight from
    * jjinitStates_1: '-' (45) gives {7, 8}, '>' (62) gives {9}, other ASCII gives {8}, and code 0
    * or anything from 128 gives the full set. Unlike the other entry routines, the table entry
    * itself is used.
    */
   private final void jjMoveStringLiteralDfa0_1() throws IOException
   {
      if (curChar < 128)
         jjstartStateSet = jjinitStates_1[curChar];
      else
         jjstartStateSet = jjallInitStates_1;
      if (jjstartStateSet != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_1(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            // The match so far is the first character alone.
            jjmatchedPos = 0;
            jjcurKind = 0x7fffffff;
         }
      }
      curPos = 1;
   }

   /**
    * One step of the ATTLIST automaton. Kind 11 is whitespace, kind 19 a name and kind 20 a single
    * other character. For "a-b`x y`=", the letters, the '-' and the backtick region all continue
    * kind 19, and the '=' ends the name "a-b`x y`".
    */
   private final void jjMoveNfa_3(int[] startStates, int[] nextSet)
   {
      if (curChar < 64)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 0:
                  // Whitespace also satisfies state 6 (kind 20), but since only a lower kind
                  // replaces jjcurKind, kind 11 wins.
                  if ((0x100002600L & mask) != 0L && jjcurKind > 11)
                     jjcurKind = 11;
                  continue;
               case 1:
                  // Name start below 64: '-' and '.' (bits 45 and 46).
                  if ((0x600000000000L & mask) != 0L)
                  {
                     if (jjcurKind > 19)
                        jjcurKind = 19;
                     jjnextStates = jjstates25;
                     break;
                  }
                  continue;
               case 2:
                  // Name continuation adds digits: 0x3ff600000000000 sets bits 45, 46 and 48 to
                  // 57.
                  if ((0x3ff600000000000L & mask) != 0L)
                  {
                     if (jjcurKind > 19)
                        jjcurKind = 19;
                     jjnextStates = jjstates25;
                     break;
                  }
                  continue;
               case 4:
                  // Inside backticks every character below 64 is taken, and state 5 waits for the
                  // closing backtick.
                  nextSet[this.jjnewStateCnt] = 4;
                  nextSet[this.jjnewStateCnt + 1] = 5;
                  this.jjnewStateCnt += 2;
                  continue;
               case 6:
                  // 0x9c009fffffffffff sets bits 0 to 44, 47, 58, 59, 60 and 63. Any character
                  // below 64 except '-', '.', digits, '=' and '>' can be a one-character kind 20.
                  if ((0x9c009fffffffffffL & mask) != 0L && jjcurKind > 20)
                     jjcurKind = 20;
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << (curChar & 077);
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 1:
                  // 0x7fffffe87fffffe sets bits 1 to 26, 31 and 33 to 58, which are 'A' to 'Z',
                  // '_' and 'a' to 'z'.
                  if ((0x7fffffe87fffffeL & mask) != 0L)
                  {
                     if (jjcurKind > 19)
                        jjcurKind = 19;
                     jjnextStates = jjstates25;
                     break;
                  }
                  continue;
               case 2:
                  if ((0x7fffffe87fffffeL & mask) != 0L)
                  {
                     if (jjcurKind > 19)
                        jjcurKind = 19;
                     jjnextStates = jjstates25;
                     break;
                  }
                  continue;
               case 3:
                  // A backtick (bit 32 in this branch) opens a quoted name part, handled by states
                  // 4 and 5 through jjstates1.
                  if ((0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates1;
                     break;
                  }
                  continue;
               case 4:
                  if ((~0x100000000L & mask) != 0L)
                  {
                     jjnextStates = jjstates1;
                     break;
                  }
                  continue;
               case 5:
                  // The closing backtick completes kind 19. Through jjstates24 the name may
                  // continue with a name-start character or another backtick, but not directly
                  // with a digit.
                  if ((0x100000000L & mask) != 0L)
                  {
                     if (jjcurKind > 19)
                        jjcurKind = 19;
                     jjnextStates = jjstates24;
                     break;
                  }
                  continue;
               case 6:
                  // 0xf800000078000001 sets bit 0 and bits 27 to 30 and 59 to 63, which are '@',
                  // '[' to '^' and '{' to 127.
                  if ((0xf800000078000001L & mask) != 0L && jjcurKind > 20)
                     jjcurKind = 20;
                  continue;
               default :
                  continue;
            }
            int length = jjnextStates.length;
            do
            {
               int state;
               if (jjrounds[state = jjnextStates[--length]] != jjround)
               {
                  jjrounds[state] = jjround;
                  nextSet[this.jjnewStateCnt++] = state;
               }
            } while (length != 0);
         } while (stateCnt != 0);
         return;
      }
      // From 128 upward, only the backtick-region state 4 and state 6 accept. A non-ASCII
      // character outside backticks is therefore a kind 20 token rather than part of a name.
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 4:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               nextSet[this.jjnewStateCnt] = 4;
               nextSet[this.jjnewStateCnt + 1] = 5;
               this.jjnewStateCnt += 2;
               break;
            case 6:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 20)
                  jjcurKind = 20;
               break;
            default :
               break;
         }
      } while (stateCnt != 0);
   }

   /**
    * Used when "--" is not completed. At position 0, a lone '-' becomes a one-character name (kind
    * 19), and the name states are returned for restarting on the next character. At position 1,
    * the same set is returned without changing the kind.
    */
   int[] StopStringLiteralDfa_3(int pos, long active0)
   {
      switch (pos)
      {
         case 0:
            if ((active0 & 0x400L) != 0L)
            {
               matchedToken.kind = 19;
               return jjstates25;
            }
            return null;
         case 1:
            if ((active0 & 0x400L) != 0L)
               return jjstates25;
            return null;
         default :
            return null;
      }
   }

   void jjStartNfa_3(int pos, long active0)
   {
      if ((jjstartStateSet = StopStringLiteralDfa_3(pos, active0)) != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_3(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            jjmatchedPos = pos + 1;
            jjcurKind = 0x7fffffff;
         }
      }
   }

   /**
    * First character of an ATTLIST token: '-' (45) may begin the "--" literal, '=' (61) is kind 13
    * and '>' (62) is kind 12, both one character long. Other characters go to the automaton.
    */
   private final void jjMoveStringLiteralDfa0_3() throws IOException
   {
      switch (curChar)
      {
         case 45:
            jjoldActive_30 = 0x400L;
            try
            {
               curChar = input_stream.readChar();
            }
            catch (IOException e)
            {
               // Besides restarting, this call sets kind 19, so a '-' at the very end of input is
               // emitted as a one-character name by getNextToken's handler.
               StopStringLiteralDfa_3(0, jjoldActive_30);
               curPos = 1;
               throw e;
            }
            jjMoveStringLiteralDfa1_3();
            return;
         case 61:
            matchedToken.kind = 13;
            break;
         case 62:
            matchedToken.kind = 12;
            break;
         default :
            curPos = 1;
            if (curChar < 128)
            {
               if ((jjstartStateSet = jjinitStates_3[curChar]) == null)
                  return;
               jjstartStateSet = jjallInitStates_3;
            }
            else
               jjstartStateSet = jjallInitStates_3;
            jjnewStateCnt = jjstartStateSet.length;
            jjMoveNfa_3(jjstartStateSet, jjstateSet2);
            if (jjcurKind != 0x7fffffff)
            {
               matchedToken.kind = jjcurKind;
               jjcurKind = 0x7fffffff;
            }
            return;
      }
      // Reached only from the '=' and '>' cases. jjnewStateCnt is left as the last scan loop left
      // it, so these tokens stay one character long.
      curPos = 1;
   }

   /**
    * Second character after '-'. On "--", kind 10 is recorded at position 1, a third character is
    * read and the name states run on it, so "--x" becomes a kind 19 name. If the third character
    * cannot extend a name, kind 10 stands with jjmatchedPos 1 and curPos 3, and getNextToken
    * pushes one character back.
    */
   private final void jjMoveStringLiteralDfa1_3() throws IOException
   {
      switch (curChar)
      {
         case 45:
            if ((jjoldActive_30 & 0x400L) != 0L)
            {
               matchedToken.kind = 10;
               jjstartStateSet = jjstates25;
               jjmatchedPos = 1;
               curPos = 2;
               // This read has no local handler. An IOException goes to getNextToken's catch,
               // which then emits the recorded kind 10.
               curChar = input_stream.readChar();
               jjnewStateCnt = jjstartStateSet.length;
               jjMoveNfa_3(jjstartStateSet, jjstateSet2);
               if (jjcurKind != 0x7fffffff)
               {
                  matchedToken.kind = jjcurKind;
                  jjmatchedPos = 2;
                  jjcurKind = 0x7fffffff;
               }
               curPos = 3;
               return;
            }
            break;
         default :
            break;
      }
      // Any other second character falls back to a one-character '-' name, restarted on this
      // character.
      jjStartNfa_3(0, jjoldActive_30);
      curPos = 2;
   }

   /**
    * One step of the TAG automaton. State 0 takes letters and digits for kind 8, which leads to
    * ATTLIST. State 1 takes every other character for kind 9, which leads back to DEFAULT. After
    * "<", the input "a1 x" gives the kind 8 token "a1", and the space ends it.
    */
   private final void jjMoveNfa_2(int[] startStates, int[] nextSet)
   {
      if (curChar < 64)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << curChar;
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 0:
                  // 0x3ff000000000000 sets bits 48 to 57, the digits.
                  if ((0x3ff000000000000L & mask) != 0L)
                  {
                     if (jjcurKind > 8)
                        jjcurKind = 8;
                     nextSet[this.jjnewStateCnt] = 0;
                     this.jjnewStateCnt++;
                     // Returns right after adding the state, without visiting the remaining live
                     // states.
                     return;
                  }
                  break;
               case 1:
                  // 0xfc00ffffffffffff clears only bits 48 to 57, so state 1 takes every character
                  // below 64 except a digit.
                  if ((0xfc00ffffffffffffL & mask) != 0L)
                  {
                     if (jjcurKind > 9)
                        jjcurKind = 9;
                     nextSet[this.jjnewStateCnt] = 1;
                     this.jjnewStateCnt++;
                     return;
                  }
                  break;
               default :
                  break;
            }
         } while (stateCnt != 0);
         return;
      }
      if (curChar < 128)
      {
         int stateCnt = this.jjnewStateCnt;
         this.jjnewStateCnt = 0;
         jjround++;
         long mask = 1L << (curChar & 077);
         do
         {
            stateCnt--;
            switch (startStates[stateCnt])
            {
               case 0:
                  // 0x7fffffe07fffffe sets bits 1 to 26 and 33 to 58, letters only; '_' is not
                  // included here.
                  if ((0x7fffffe07fffffeL & mask) != 0L)
                  {
                     if (jjcurKind > 8)
                        jjcurKind = 8;
                     nextSet[this.jjnewStateCnt] = 0;
                     this.jjnewStateCnt++;
                     return;
                  }
                  break;
               case 1:
                  // 0xf8000001f8000001 sets bits 0, 27 to 32 and 59 to 63, which are '@', '[' to
                  // '`' and '{' to 127.
                  if ((0xf8000001f8000001L & mask) != 0L)
                  {
                     if (jjcurKind > 9)
                        jjcurKind = 9;
                     nextSet[this.jjnewStateCnt] = 1;
                     this.jjnewStateCnt++;
                     return;
                  }
                  break;
               default :
                  break;
            }
         } while (stateCnt != 0);
         return;
      }
      // Only state 1 handles characters from 128, so in TAG they can only form kind 9.
      int stateCnt = this.jjnewStateCnt;
      this.jjnewStateCnt = 0;
      jjround++;
      int lowIndex = (curChar & 0xff) >> 6;
      int hiIndex = (curChar >> 8 & 0xff) >> 6;
      long mask = 1L << (curChar & 077);
      long hiMask = 1L << (curChar >> 8 & 077);
      do
      {
         stateCnt--;
         switch (startStates[stateCnt])
         {
            case 1:
               switch (curChar >> 8)
               {
                  case 0:
                     if ((jjbitVec2[lowIndex] & mask) == 0L)
                        continue;
                     break;
                  default :
                     if ((jjbitVec0[hiIndex] & hiMask) != 0L)
                        break;
                     continue;
               }
               if (jjcurKind > 9)
                  jjcurKind = 9;
               nextSet[this.jjnewStateCnt] = 1;
               this.jjnewStateCnt++;
               break;
            default :
               break;
         }
      } while (stateCnt != 0);
   }

   /**
    * TAG has no literal tokens. The first character picks its start set from jjinitStates_2: {0}
    * for digits and letters, {1} for other ASCII, and {0, 1} for code 0 and anything from 128.
    */
   private final void jjMoveStringLiteralDfa0_2() throws IOException
   {
      if (curChar < 128)
         jjstartStateSet = jjinitStates_2[curChar];
      else
         jjstartStateSet = jjallInitStates_2;
      if (jjstartStateSet != null)
      {
         jjnewStateCnt = jjstartStateSet.length;
         jjMoveNfa_2(jjstartStateSet, jjstateSet2);
         if (jjcurKind != 0x7fffffff)
         {
            matchedToken.kind = jjcurKind;
            jjmatchedPos = 0;
            jjcurKind = 0x7fffffff;
         }
      }
      curPos = 1;
   }

   /**
    * Round number in which each automaton state was last added, indexed by state number. The 17
    * entries cover states 0 to 16; ATTRVAL uses 16.
    */
   private int[] jjrounds = new int[17];
   /**
    * jjstateSet1 and jjstateSet2 alternate as the current and next state lists, sized for the same
    * 17 state numbers.
    */
   private int[] jjstateSet1 = new int[17];
   private int[] jjstateSet2 = new int[17];
   /**
    * Follow-on list chosen by the current case, consumed right after the switch.
    */
   private int[] jjnextStates;
   /**
    * Characters read for the current token, including the first. It is also the index of the next
    * character to be read.
    */
   int curPos;
   StringBuffer image;
   int jjimageLen;
   int lengthOfMatch;
   protected char curChar;
   /**
    * Lowest kind completed by the latest automaton step, 0x7fffffff meaning none. Each step only
    * lowers it, so between matches of equal length the lower kind number wins.
    */
   int jjcurKind = 0x7fffffff;
   /**
    * Receives the error position and text before LexicalError is called. Both constructors set it
    * to this instance.
    */
   SGMLTagsParserBaseTokenManager jjme;
   /**
    * Index into lexStateNames. It selects the branch in getNextToken and is changed by the lexical
    * actions, SwitchTo and ReInit.
    */
   int curLexState;
   /**
    * Used in place of an out-of-range state passed to a constructor or ReInit, and by the
    * one-argument ReInit. It is never assigned here, so it stays at the field default 0,
    * "DEFAULT".
    */
   int defaultLexState;
   /**
    * Number of live states in the current set. The scan loop in getNextToken runs only while it is
    * nonzero, so a step that leaves no states ends the token.
    */
   int jjnewStateCnt;
   /**
    * Incremented before every step. A state is added only if its jjrounds entry differs from the
    * current value.
    */
   int jjround;

   /** Constructor. */
   public SGMLTagsParserBaseTokenManager(CharStream stream)
   {
      input_stream = stream;
      jjme = this;
   }

   /** Constructor. */
   public SGMLTagsParserBaseTokenManager(CharStream stream, int lexState)
   {
      input_stream = stream;
      jjme = this;
      // Valid states are 0 to 5, the indices of lexStateNames.
      if (lexState < 6 && lexState >= 0)
      {
         curLexState = lexState;
         return;
      }
      // An invalid state is reported on standard output and replaced, not rejected.
      System.out.println("Error: Ignoring invalid lexical state : " + lexState
            + ". Starting lexer in DEFAULT state.");
      curLexState = defaultLexState;
   }

   /** Reinitialise parser. */
   public void ReInit(CharStream stream)
   {
      // Resets the scanner counters, the current character, the end-of-input flag and the lexical
      // state before switching to the new stream.
      jjcurKind = 0x7fffffff;
      jjround = 0;
      jjnewStateCnt = 0;
      jjmatchedPos = 0;
      curPos = 0;
      jjstartStateSet = null;
      curChar = '\0';
      jjEOFSeen = false;
      curLexState = defaultLexState;
      input_stream = stream;
      // jjrounds is zeroed because jjround restarts at 0 and is incremented before each step. A
      // zero mark then never equals a round in use, while an old mark could cause a new state to
      // be skipped.
      int i = 17;
      while (i-- > 0)
         jjrounds[i] = 0;
   }

   /** Reinitialise parser. */
   public void ReInit(CharStream stream, int lexState)
   {
      jjcurKind = 0x7fffffff;
      jjround = 0;
      jjnewStateCnt = 0;
      jjmatchedPos = 0;
      curPos = 0;
      jjstartStateSet = null;
      curChar = '\0';
      jjEOFSeen = false;
      // Same reset as ReInit(CharStream), except that a valid lexState is used instead of
      // defaultLexState.
      if (lexState < 6 && lexState >= 0)
         curLexState = lexState;
      else
      {
         System.out.println("Error: Ignoring invalid lexical state : " + lexState
               + ". Reinitialzing lexer in DEFAULT state.");
         curLexState = defaultLexState;
      }
      input_stream = stream;
      int i = 17;
      while (i-- > 0)
         jjrounds[i] = 0;
   }

   /** Switch to specified lex state. */
   public void SwitchTo(int lexState)
   {
      // Only 0 to 5 are accepted. An invalid value prints a message and leaves curLexState
      // unchanged.
      if (lexState < 6 && lexState >= 0)
      {
         curLexState = lexState;
         return;
      }
      System.out.println("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.");
   }

   /**
    * Set when input ends inside an unmatched token, so LexicalError prints <EOF> instead of the
    * current character.
    */
   private boolean jjEOFSeen = false;
   /**
    * Holds whichever of the two state buffers is free for the next step. getNextToken updates it
    * on each character.
    */
   int[] jjtmpStates = jjstateSet1;
   /**
    * Index within the token of the last character of the best match so far, so 0 means a
    * one-character match.
    */
   int jjmatchedPos;
   /**
    * Token being filled. A new one is created per call and again after a special token is stored,
    * so a stored special token is never overwritten.
    */
   Token matchedToken;
   /**
    * Most recent special token since the last returned token. Special tokens are linked forward
    * through next and backward through specialToken, and the chain is attached to the next
    * returned token.
    */
   Token jjspecialToken;
   /**
    * Start set chosen for the current automaton run by an entry routine or a StopStringLiteralDfa
    * method.
    */
   private int[] jjstartStateSet;
   /**
    * error_line, error_column and error_after are filled in getNextToken just before LexicalError
    * prints them.
    */
   protected int error_line;
   protected int error_column;
   protected String error_after;

   /**
    * Builds the tables once, when the class is initialised. The per-character start tables hold
    * references to the same small jjstates arrays.
    */
   static
   {
      // Only the first word differs from all ones, and only in bit 0.
      jjbitVec0 = new long[] {
         0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
      };
      // The first two words cover codes 0 to 127, which are handled by the other branches.
      jjbitVec2 = new long[] {
         0x1L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
      };
      jjstates0 = new int[] { 2, 3, 6 };
      jjstates1 = new int[] { 4, 5 };
      jjstates2 = new int[] { 8, 9, 12 };
      jjstates3 = new int[] { 10, 11 };
      jjstates4 = new int[] { 13, 16 };
      jjstates5 = new int[] { 14, 15 };
      jjallInitStates_4 = new int[] { 0, 1, 7, 13, 16 };
      jjstates6 = new int[] { 16 };
      jjstates7 = new int[] { 0 };
      jjstates8 = new int[] { 7 };
      jjstates9 = new int[] { 1 };
      jjstates10 = new int[] { 13 };
      // Codes 9, 10, 13 and 32 start at state 0, 34 at 7, 39 at 1 and 96 at 13. Code 62 is null
      // because '>' is handled as a literal, and every other code starts at 16.
      jjinitStates_4 = new int[][] {jjallInitStates_4, jjstates6, jjstates6, jjstates6, jjstates6, jjstates6,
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
            jjstates6, jjstates6, jjstates6, jjstates6};
      jjstates11 = new int[] { 4, 0, 2 };
      jjstates12 = new int[] { 5 };
      jjstates13 = new int[] { 4, 0, 2, 5 };
      jjallInitStates_0 = new int[] { 0, 2, 3 };
      jjstates14 = new int[] { 3 };
      jjstates15 = new int[] { 0, 2 };
      // LF (10) starts only at state 0, CR (13) at 0 and 2, and '<' (60) is null since it is a
      // literal. Every other code, including tab, starts at text state 3.
      jjinitStates_0 = new int[][] {jjallInitStates_0, jjstates14, jjstates14, jjstates14, jjstates14, jjstates14,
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
            jjstates14};
      jjstates16 = new int[] { 2 };
      jjallInitStates_5 = new int[] { 0, 1 };
      // '-' (45) starts at state 1; every other code starts at text state 0.
      jjinitStates_5 = new int[][] {jjallInitStates_5, jjstates7, jjstates7, jjstates7, jjstates7, jjstates7,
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
            jjstates7, jjstates7, jjstates7, jjstates7, jjstates7};
      jjstates17 = new int[] { 1, 2 };
      jjstates18 = new int[] { 4 };
      jjstates19 = new int[] { 1, 3, 6 };
      jjstates20 = new int[] { 8, 9 };
      jjallInitStates_1 = new int[] { 7, 8, 9 };
      jjstates21 = new int[] { 8 };
      jjstates22 = new int[] { 7, 8 };
      jjstates23 = new int[] { 9 };
      // '-' (45) starts at {7, 8}, '>' (62) at {9}, and every other code at {8}.
      jjinitStates_1 = new int[][] {jjallInitStates_1, jjstates21, jjstates21, jjstates21, jjstates21, jjstates21,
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
            jjstates21, jjstates21};
      jjstates24 = new int[] { 1, 3 };
      jjstates25 = new int[] { 1, 2, 3 };
      jjallInitStates_3 = new int[] { 0, 1, 3, 6 };
      jjstates26 = new int[] { 6 };
      jjstates27 = new int[] { 0, 6 };
      // Whitespace starts at {0, 6}; '-', '.', letters and '_' at {1}; the backtick at {3}; and
      // the remaining symbols at {6}. Digits, '=' and '>' are null: digits cannot start a token
      // here, and '=' and '>' are literals.
      jjinitStates_3 = new int[][] {jjallInitStates_3, jjstates26, jjstates26, jjstates26, jjstates26, jjstates26,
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
            jjstates26, jjstates26, jjstates26, jjstates26, jjstates26};
      // TAG reuses the two-element array {0, 1} as its full start set.
      jjallInitStates_2 = jjallInitStates_5;
      // Digits and letters start at state 0 and all other codes at state 1.
      jjinitStates_2 = new int[][] {jjallInitStates_5, jjstates9, jjstates9, jjstates9, jjstates9, jjstates9,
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
            jjstates9, jjstates9, jjstates9, jjstates9, jjstates9};
      // Indexed by token kind. The non-null entries, for kinds 1, 2, 3, 12 and 13, are the fixed
      // images of the literals matched by the string-literal routines, used instead of reading the
      // text back from the stream.
      jjstrLiteralImages = new String[] {
         null, "\74\41", "\74", "\74\57", null, null, null, null, null, null, null, null,
         "\76", "\75", null, null, null, null, null, null, null, null, null, null, null,
         null, null, };
      // Indexed by curLexState. The numbers used throughout are 0 DEFAULT, 1 MARKUP, 2 TAG, 3
      // ATTLIST, 4 ATTRVAL and 5 ATTCOMM.
      lexStateNames = new String[] {
         "DEFAULT",
         "MARKUP",
         "TAG",
         "ATTLIST",
         "ATTRVAL",
         "ATTCOMM",
      };
      // Kind 23, for example, is word 0 and bit 23, which 0x800000 sets.
      jjtoToken = new long[] {
         0x9833feL,
      };
      jjtoSpecial = new long[] {
         0x7000c00L,
      };
   }

   /** Get the next Token. */
   public Token getNextToken() throws ParseError
   {
      // Repeats until a token is returned: begin at the next character, scan the longest match in
      // the current lexical state, push back the surplus, then return the token or store or drop
      // it and loop.
      matchedToken = new Token();
      for (;;)
      {
         try
         {
            // A failure here means no character is left. The end of input is returned as kind 0
            // with an empty image, carrying any pending special tokens.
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
         // Resets the per-token image fields before the scan starts.
         image = null;
         jjimageLen = 0;
         try
         {
            // All six branches share one shape: mark no match, call the state's entry routine on
            // the first character, then keep stepping while states are live.
            switch (curLexState)
            {
               case 0:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_0();
                  // For "ab<" in DEFAULT, 'a' leaves curPos 1 and kind 5 at 0. 'b' records kind 5
                  // at jjmatchedPos 1 with curPos 2. '<' finds nothing, curPos becomes 3 and no
                  // states remain.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     // The buffer just written becomes the input of this step, the free one
                     // becomes the output, and jjtmpStates keeps the old input for the next swap.
                     jjMoveNfa_0(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        // The match ends at the character just read, whose index is curPos before
                        // the increment.
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               case 1:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_1();
                  // Same scan for MARKUP.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     jjMoveNfa_1(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               case 2:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_2();
                  // Same scan for TAG.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     jjMoveNfa_2(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               case 3:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_3();
                  // Same scan for ATTLIST.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     jjMoveNfa_3(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               case 4:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_4();
                  // Same scan for ATTRVAL.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     jjMoveNfa_4(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               case 5:
                  matchedToken.kind = 0x7fffffff;
                  jjmatchedPos = 0;
                  jjMoveStringLiteralDfa0_5();
                  // Same scan for ATTCOMM.
                  while (jjnewStateCnt != 0)
                  {
                     curChar = input_stream.readChar();
                     jjMoveNfa_5(jjstateSet1 = jjstateSet2, jjstateSet2 = jjtmpStates);
                     jjtmpStates = jjstateSet1;
                     if (jjcurKind != 0x7fffffff)
                     {
                        matchedToken.kind = jjcurKind;
                        jjcurKind = 0x7fffffff;
                        jjmatchedPos = curPos++;
                        continue;
                     }
                     curPos++;
                  }
                  break;
               default :
                  break;
            }
            // A kind other than 0x7fffffff means at least one match was recorded.
            if (matchedToken.kind != 0x7fffffff)
            {
               // Characters read past the match are returned to the stream. For "ab<", this is 3 -
               // 1 - 1 = 1, so '<' is read again as the next token.
               if (jjmatchedPos + 1 < curPos)
                  input_stream.backup(curPos - jjmatchedPos - 1);
               // Tests bit (kind & 63) of word kind >> 6 in jjtoToken.
               if ((jjtoToken[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 077))) != 0L)
               {
                  // Fills the image and position and may switch the lexical state before the token
                  // is returned.
                  TokenLexicalActions();
                  matchedToken.specialToken = jjspecialToken;
                  jjspecialToken = null;
                  return matchedToken;
               }
               // Kinds that are not returned may still change the lexical state.
               SkipLexicalActions();
               if ((jjtoSpecial[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 077))) != 0L)
               {
                  // A special token gets its image and position the same way as a returned token.
                  if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
                     matchedToken.image = input_stream.GetImage();
                  matchedToken.beginLine = input_stream.getBeginLine();
                  matchedToken.beginColumn = input_stream.getBeginColumn();
                  matchedToken.endLine = input_stream.getEndLine();
                  matchedToken.endColumn = input_stream.getEndColumn();
                  // The first special token starts the chain; later ones link both ways to the
                  // previous one.
                  if (jjspecialToken == null)
                     jjspecialToken = matchedToken;
                  else
                  {
                     matchedToken.specialToken = jjspecialToken;
                     jjspecialToken = (jjspecialToken.next = matchedToken);
                  }
                  matchedToken = new Token();
               }
               // Scans the next token in the state the actions may have just set.
               continue;
            }
            // No match at all: the error position is the end of what was read.
            jjme.error_line = input_stream.getEndLine();
            jjme.error_column = input_stream.getEndColumn();
            // Pushing back one character leaves the offending character out of the text reported
            // as error_after.
            input_stream.backup(1);
            // With one character or fewer read there is no preceding text, so error_after is
            // empty.
            jjme.error_after = curPos <= 1 ? "" : jjadd_escapes(input_stream.GetImage());
            jjme.LexicalError();
            throw new ParseError();
         }
         catch (IOException e)
         {
            // Input ended in the middle of a scan. A recorded match other than kind 0 is still
            // handled exactly like a normal match.
            if (matchedToken.kind != 0x7fffffff && matchedToken.kind != 0)
            {
               if (jjmatchedPos + 1 < curPos)
                  input_stream.backup(curPos - jjmatchedPos - 1);
               if ((jjtoToken[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 077))) != 0L)
               {
                  TokenLexicalActions();
                  matchedToken.specialToken = jjspecialToken;
                  jjspecialToken = null;
                  return matchedToken;
               }
               SkipLexicalActions();
               if ((jjtoSpecial[matchedToken.kind >> 6] & (1L << (matchedToken.kind & 077))) != 0L)
               {
                  if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
                     matchedToken.image = input_stream.GetImage();
                  matchedToken.beginLine = input_stream.getBeginLine();
                  matchedToken.beginColumn = input_stream.getBeginColumn();
                  matchedToken.endLine = input_stream.getEndLine();
                  matchedToken.endColumn = input_stream.getEndColumn();
                  if (jjspecialToken == null)
                     jjspecialToken = matchedToken;
                  else
                  {
                     matchedToken.specialToken = jjspecialToken;
                     jjspecialToken = (jjspecialToken.next = matchedToken);
                  }
                  matchedToken = new Token();
               }
               continue;
            }
            jjme.error_line = input_stream.getEndLine();
            jjme.error_column = input_stream.getEndColumn();
            input_stream.backup(1);
            // Marks the end of input so LexicalError prints <EOF> for the unmatched token.
            jjEOFSeen = true;
            jjme.error_after = curPos <= 1 ? "" : jjadd_escapes(input_stream.GetImage());
            jjme.LexicalError();
            throw new ParseError();
         }
      }
   }

   /**
    * Prints the error line and column, the offending character escaped and as a number (or <EOF>),
    * and the preceding text, to standard error. getNextToken throws ParseError right after.
    */
   protected void LexicalError()
   {
      System.err.println("Lexical error at line " + error_line + ", column " + error_column
            + ".  Encountered: "
            + (jjEOFSeen ? "<EOF>"
                  : "\"" + jjadd_escapes(String.valueOf(curChar)) + "\"" + " (" + (int) curChar + "), ")
            + "after : \"" + jjme.error_after + "\"");
   }

   /**
    * State changes for kinds that are not returned: "--" in ATTLIST (kind 10) enters ATTCOMM, and
    * "--" in ATTCOMM (kind 26) goes back to ATTLIST.
    */
   final void SkipLexicalActions()
   {
      switch (matchedToken.kind)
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
    * Completes a returned token: the literal image or the text read from the stream, its begin and
    * end positions, and then any state change for its kind.
    */
   final void TokenLexicalActions()
   {
      if ((matchedToken.image = jjstrLiteralImages[matchedToken.kind]) == null)
         matchedToken.image = input_stream.GetImage();
      matchedToken.beginLine = input_stream.getBeginLine();
      matchedToken.beginColumn = input_stream.getBeginColumn();
      matchedToken.endLine = input_stream.getEndLine();
      matchedToken.endColumn = input_stream.getEndColumn();
      // Kinds not listed here (4, 5, 11, 19 and others) leave the lexical state unchanged, so
      // text, whitespace and names repeat within their state.
      switch (matchedToken.kind)
      {
         // "<!" enters MARKUP.
         case 1 :
            curLexState = 1;
            return;
         // "<" and "</" both enter TAG.
         case 2 :
            curLexState = 2;
            return;
         case 3 :
            curLexState = 2;
            return;
         // A finished comment (6) or declaration (7) returns to DEFAULT.
         case 6 :
            curLexState = 0;
            return;
         case 7 :
            curLexState = 0;
            return;
         // A tag name (8) moves on to the attribute list, while any other character after '<' (9)
         // returns to DEFAULT.
         case 8 :
            curLexState = 3;
            return;
         case 9 :
            curLexState = 0;
            return;
         // '>' returns to DEFAULT from both ATTLIST and ATTRVAL.
         case 12 :
            curLexState = 0;
            return;
         // '=' expects an attribute value next.
         case 13 :
            curLexState = 4;
            return;
         // A single other character in the attribute list (20) returns to DEFAULT.
         case 20 :
            curLexState = 0;
            return;
         // A finished attribute value goes back to the attribute list.
         case 23 :
            curLexState = 3;
            return;
         default :
            return;
      }
   }
}
