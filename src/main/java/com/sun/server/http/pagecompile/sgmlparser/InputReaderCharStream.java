/*
 * Supplies characters from a Reader to a token manager and keeps recently read ones in a circular
 * buffer, so a token can be backed up over and its text recovered. readChar takes raw characters
 * from a 4096-char staging array, which FillBuff refills, and records each character's line and
 * column in arrays parallel to the buffer. BeginToken marks tokenBegin, GetImage and GetSuffix
 * copy from tokenBegin or back from bufpos with wraparound, and backup steps bufpos back so that
 * the next inBuf readChar calls replay buffered characters. AdjustBuffSize and ExpandBuff make
 * room while keeping the characters from tokenBegin onward, and the column getters report the
 * running character offset.
 */
package com.sun.server.http.pagecompile.sgmlparser;

import java.io.IOException;
import java.io.Reader;

public final class InputReaderCharStream implements CharStream {
    public  int bufpos = -1;       // char offset into buffer.
    int bufsize;                   // size in number of chars of buffer.
    int available;                 // number of chars that can be read.
    int tokenBegin;                // first position in buffer that contains the token.
    private int[] bufline;         // lines corresponding to each position in buffer.
    private int[] bufcolumn;       // columns where each position starts in buffer.
  
    private int column = 0;        // current column.
    private int line = 1;          // current line.
    private Reader inputStream;
    private boolean prevCharIsCR = false, prevCharIsLF = false;
    private char[] nextCharBuf;
    private char[] buffer;
    /**
     * maxNextCharInd counts the valid characters in nextCharBuf, nextCharInd is the index of the
     * last one handed out, and inBuf counts backed-up characters still to be replayed from buffer.
     */
    private int maxNextCharInd, nextCharInd = -1, inBuf;
    /**
     * Zero-based offset of the last character returned; it starts at -1 so the first readChar
     * yields 0, and backup lowers it with bufpos.
     */
    private int charOffset = -1;
    
    /**
     * Grows the buffer and both position arrays by 2048 and moves the current token to index 0. If
     * the token has wrapped, its tail and head pieces are joined; for example, with bufsize 4096,
     * tokenBegin 4000 and bufpos 50, the 96 chars from 4000 land at 0..95, chars 0..49 land at
     * 96..145, and bufpos becomes 146, the next slot to write.
     */
    private final void 
    ExpandBuff(boolean wrapAround)
{
  char[] newbuffer = new char[bufsize + 2048];
  int[] newbufline = new int[bufsize + 2048];
  int[] newbufcolumn = new int[bufsize + 2048];

  try
    {
      if (wrapAround)
	{
	  System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
	  System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
	  buffer = newbuffer;

	  System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
	  System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
	  bufline = newbufline;

	  System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
	  System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
	  bufcolumn = newbufcolumn;
	    
	  bufpos += (bufsize - tokenBegin);
	}
      else
	{
	  System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
	  buffer = newbuffer;

	  System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
	  bufline = newbufline;

	  System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
	  bufcolumn = newbufcolumn;
    
	  bufpos -= tokenBegin;
	}
    }
  catch (Throwable t)
    {
      System.out.println("Error : " + t.getClass().getName());
      throw new Error();
    }
    
    // The enlarged buffer may be filled to its end, and the token now starts at 0.
    available = (bufsize += 2048);
  tokenBegin = 0;
}

private final void 
FillBuff() throws java.io.IOException
{
  // Once the staging array is full, reading restarts at its start; only buffer keeps earlier
  // characters for backup.
  if (maxNextCharInd == 4096)
    nextCharInd = maxNextCharInd = 0;

  int i;
  if ((i = inputStream.read(nextCharBuf, maxNextCharInd,
        4096 - maxNextCharInd)) == -1)
    {
      // At end of input, bufpos is moved back off the slot readChar reserved so it points at the
      // last stored character again; when it is 0, that slot's line and column are set instead.
      // The IOException then signals end of input to the caller.
      if (bufpos != 0)
	{
	  --bufpos;
	  backup(0);
	}
      else
	{
	  bufline[bufpos] = line;
	  bufcolumn[bufpos] = column;
	}
      throw new java.io.IOException();
    }

  maxNextCharInd += i;
  return;
}

private final char 
ReadNextChar() throws java.io.IOException
{
  if (++nextCharInd >= maxNextCharInd)
    FillBuff();

  return nextCharBuf[nextCharInd];
}

public final char 
BeginToken() throws java.io.IOException
{
  // Replaying backed-up input starts the token at the next buffered slot, wrapping at bufsize;
  // otherwise the buffer is reset so the fresh character lands at index 0.
  if (inBuf > 0)
    {
      --inBuf;
      ++charOffset;

      if (++bufpos == bufsize)
	tokenBegin = bufpos = 0;
      else
	tokenBegin = bufpos;

      return buffer[bufpos];
    }

  tokenBegin = 0;
  bufpos = -1;

  return readChar();
}

private final void 
AdjustBuffSize()
{
  // Runs when bufpos reaches available. If the whole buffer was usable and the token starts past
  // 2048, writing wraps to 0 up to tokenBegin; for example, bufsize 4096 and tokenBegin 3000 give
  // bufpos 0 and available 3000. If writing later reaches 3000 with tokenBegin still 3000, the gap
  // is 0, below 2048, so the buffer grows with wraparound.
  if (available == bufsize)
    {
      if (tokenBegin > 2048)
	{
	  bufpos = 0;
	  available = tokenBegin;
	}
      else
	ExpandBuff(false);
    }
  else if (available > tokenBegin)
    available = bufsize;
  else if ((tokenBegin - available) < 2048)
    ExpandBuff(true);
  else
    available = tokenBegin;
}

private final void 
UpdateLineColumn(char c)
{
  // The column is bumped first, and a line break only takes effect on the character after it; CR
  // followed by LF counts as one break, with the LF moving to the next line.
  column++;

  if (prevCharIsLF)
    {
      prevCharIsLF = false;
      line += (column = 1);
    }
  else if (prevCharIsCR)
    {
      prevCharIsCR = false;
      if (c == '\n')
	{
	  prevCharIsLF = true;
	}
      else
    line += (column = 1);
    }

  switch (c)
    {
      case '\r' :
	prevCharIsCR = true;
	break;
      case '\n' :
	prevCharIsLF = true;
	break;
      case '\t' :
	// Tabs jump to the next stop at columns 1, 9, 17 and so on; a tab at column 3 gives 3 + (9 -
	// 3) = 9, and one at column 9 gives 9 + (9 - 1) = 17.
	column += (9 - (column & 07));
	break;
      default :
	break;
    }

  bufline[bufpos] = line;
  bufcolumn[bufpos] = column;
}

public final char 
readChar() throws java.io.IOException
{
  // Replayed characters keep the line and column recorded on their first read, so UpdateLineColumn
  // is not called again.
  if (inBuf > 0)
    {
      --inBuf;

      ++charOffset;

      if (++bufpos == bufsize)
	bufpos = 0;

      return buffer[bufpos];
    }

  if (++bufpos == available)
    AdjustBuffSize();

  char c;
  buffer[bufpos] = c = ReadNextChar();
  UpdateLineColumn(c);
  ++charOffset;
  return c;
}

public final int 
getColumn()
{
  // Both column getters return the character offset, not a line column; bufcolumn is filled but
  // never read here.
  return getEndOffset();
}

public final int 
getLine()
{
  return bufline[bufpos];
}

public final int 
getEndColumn()
{
  return getEndOffset();
}

public final int 
getEndLine()
{
  return bufline[bufpos];
}

public final int 
getEndOffset()
{
  return charOffset;
}

public final int 
getBeginColumn()
{
  return getBeginOffset();
}

public final int 
getBeginLine()
{
  return bufline[tokenBegin];
}

public final int 
getBeginOffset()
{
  // Subtracts the token's length minus one, counting across the wrap. For example, with bufsize
  // 4096, tokenBegin 4090, bufpos 3 and charOffset 100, the token spans 6 + 4 = 10 chars and the
  // result is 100 - 9 = 91.
  if (bufpos >= tokenBegin)
    return charOffset - (bufpos - tokenBegin);
  return charOffset - (bufpos + (bufsize - tokenBegin));
}

public final void 
backup(int amount)
{
  // Backed-up characters are counted in inBuf, so readChar and BeginToken replay them from buffer
  // instead of reading from the Reader.
  inBuf += amount;
  charOffset -= amount;
  if ((bufpos -= amount) < 0)
    bufpos += bufsize;
}

public InputReaderCharStream(Reader dstream, int startline,
        int startcolumn, int buffersize)
{
  inputStream = dstream;
  line = startline;
  // Starts one column early because UpdateLineColumn increments before it records a position.
  column = startcolumn - 1;

  bufsize = buffersize;
  available = bufsize;
  buffer = new char[bufsize];
  bufline = new int[bufsize];
  bufcolumn = new int[bufsize];     
  nextCharBuf = new char[4096];
}

public InputReaderCharStream(Reader dstream, int startline, 
			     int startcolumn)
{
  this(dstream, startline, startcolumn, 4096);
}

public InputReaderCharStream(Reader dstream)
{
  this(dstream, 1, 1);
}

public final String 
GetImage()
{
  if (bufpos >= tokenBegin)
    return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
  else
    return new String(buffer, tokenBegin, bufsize - tokenBegin) + 
      new String(buffer, 0, bufpos + 1);
}

public final char[] 
GetSuffix(int len)
{
  char[] ret = new char[len];

  // Returns the last len characters ending at bufpos, taking the older part from the end of the
  // buffer when they wrap.
  if ((bufpos + 1) >= len)
    System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
  else
    {
      System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0,
        len - bufpos - 1);
      System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
    }

  return (ret);
}

public void 
Done()
{
  // After release, any read or getter fails with a NullPointerException on the nulled arrays.
  nextCharBuf = null;
  buffer = null;
  bufline = null;
  bufcolumn = null;
}
}
