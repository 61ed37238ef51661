/*
 * Parses a server-side-include template into an ordered list of chunks and replays them to serve a
 * request. The whole source is read into the body array. parseDocument then scans it once with a
 * ParseContext cursor, turning literal text into CharArrayChunk ranges and each NCSA comment
 * command or servlet tag into a Command or ServletChunk. The parser methods share the cursor, and
 * each one starts where the previous one stopped. As a memory cache entry, the document records
 * the file's modification time when init parses it and stays fresh while that time is unchanged.
 */
package com.sun.server.http.ssi;

import com.sun.server.util.MemoryCacheEntry;
import com.sun.server.util.MemoryCacheEntryInitException;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpResponse;

class ParsedDocument implements MemoryCacheEntry {
    private static final boolean debug = false;

    ServerSideInclude servlet;
    /**
     * Complete template text; literal chunks refer to it by offset and length.
     */
    char[] body;
    /**
     * Chunks in document order; each command chunk is preceded by a text chunk, which may be empty
     * when two commands touch.
     */
    Vector chunks;


    /**
     * Parser cursor: pos is the next index into body, and sb is scratch space reused by
     * parseToken.
     */
    class ParseContext {
	StringBuffer sb;
	int pos;

	ParseContext() {
	    sb = new StringBuffer();
	}
    }


    /**
     * Modification time recorded by init; -1 until then.
     */
    long lastModified = -1;

    public boolean isFresh(Object data) {

	File file = ((MemoryCacheData)data).file;

	// Any change in the time, earlier or later, marks the entry stale.
	if (file.lastModified() != lastModified)
	    return false;
	
	return true;
    }

    public long getSize(Object data) {
	return ((MemoryCacheData)data).file.length();
    }

    public void init(Object data) throws MemoryCacheEntryInitException {

	MemoryCacheData mcdata = (MemoryCacheData)data;
	servlet = mcdata.servlet;
	File file = mcdata.file;
	// The time is taken before reading, so an edit made during parsing leaves a mismatch and the
	// next isFresh reports stale.
	lastModified = file.lastModified();

	try {
	    // Template syntax errors reach here as IOException from parse, so they are reported
	    // through the second branch.
	    parse(new FileReader(mcdata.file));
	}
	catch (FileNotFoundException e) {
	    throw new MemoryCacheEntryInitException("file not found");
	}
	catch (IOException e) {
	    throw new MemoryCacheEntryInitException("Failed parsing template");
	}
    }


    private boolean isSpace(ParseContext ctx) {
	// Any char at or below the space code counts, including tabs, newlines and other control
	// characters.
	if (body[ctx.pos] <= ' ')
	    return true;
	return false;
    }

    private boolean isDelimiter(ParseContext ctx) {
	if (isSpace(ctx))
	    return true;

	int pos = ctx.pos;
	char c = body[pos];
	// The comment terminator ends a token, so var=x--> yields x; a lone '-' does not end it.
	if (c == '-' && pos + 2 < body.length && 
	    body[pos + 1] == '-' && body[pos + 2] == '>')
	    return true;

	if (c == '=' || c == '>' || c == '"' || c == '\'')
	    return true;

	return false;
    }

    private void skipSpaces(ParseContext ctx) {
	while(ctx.pos < body.length && isSpace(ctx))
	    ctx.pos++;
    }

    /**
     * With justForQuotes and a leading double quote, returns the text between the quotes, spaces
     * included, and moves past the closing quote; otherwise stops at the first delimiter without
     * consuming it, e.g. abc> yields abc with pos on '>'. Single quotes end a token but never open
     * a quoted value.
     */
    private String parseToken(ParseContext ctx, boolean justForQuotes) throws ParserException {

	skipSpaces(ctx);

	ctx.sb.setLength(0);

	if (body[ctx.pos] == '"' && justForQuotes) {
	    ctx.pos++;
	    while (body[ctx.pos] != '"') {
		ctx.sb.append(body[ctx.pos]);
		ctx.pos++;
		// Checked after each advance, so reaching the end before a closing quote throws.
		if (ctx.pos >= body.length) 
		    error("Unterminated quoted value.");
	    }
	    ctx.pos++;
	}
	else 
	{
	    while (ctx.pos < body.length && !isDelimiter(ctx)) {
		ctx.sb.append(body[ctx.pos++]);
	    }
	}

	return ctx.sb.toString();
    }


    /**
     * Names are lowercased so lookups such as "name" match any case; values keep their case, and a
     * repeated name replaces the earlier value.
     */
    private void parseAttributeValue(ParseContext ctx, Hashtable attrs) throws ParserException 
    {

	skipSpaces(ctx);
	String name = parseToken(ctx, false).toLowerCase();

	skipSpaces(ctx);
	if (body[ctx.pos] != '=')
	    error("Attribute \"" + name + "\" has no value !");
	ctx.pos++;

	skipSpaces(ctx);
	String value = parseToken(ctx, true);
	skipSpaces(ctx);

	attrs.put(name, value);
    }

    /**
     * Stops at '>' or at the '-' that begins "-->". In both forms pos ends on the '>': the dashes
     * are skipped, the '>' is not, so callers must step over it.
     */
    private Hashtable parseTagAttributes(ParseContext ctx) throws ParserException 
    {
	Hashtable attrs = new Hashtable(11);
	
	skipSpaces(ctx);

	while (body[ctx.pos] != '>' && body[ctx.pos] != '-') {

	    parseAttributeValue(ctx, attrs);
	    skipSpaces(ctx);

	    if (ctx.pos >= body.length)
		error("Unterminated tag attribute list");
	}

	// skip end of command chars

	if (body[ctx.pos] == '-' && ctx.pos + 2 < body.length && 
	    body[ctx.pos + 1] == '-')
	    ctx.pos += 2;

	return attrs;
    }

    /**
     * Called with pos just after a '<'. Only if the next five characters spell param (any case)
     * does it consume them plus one separator and read attributes. Repeated names accumulate:
     * name=a value=1 then name=a value=2 stores a -> {"1","2"}.
     */
    private void parseParamTag(ParseContext ctx, Hashtable params) throws ParserException {

	if (ctx.pos + 5 < body.length &&
	    Character.toLowerCase(body[ctx.pos]) == 'p' &&
	    Character.toLowerCase(body[ctx.pos + 1]) == 'a' &&
	    Character.toLowerCase(body[ctx.pos + 2]) == 'r' &&
	    Character.toLowerCase(body[ctx.pos + 3]) == 'a' &&
	    Character.toLowerCase(body[ctx.pos + 4]) == 'm')
	{
	    ctx.pos += 6;
	    Hashtable attrs = parseTagAttributes(ctx);

	    String name = (String)attrs.get("name");
	    String value = (String)attrs.get("value");

	    if (name == null)	
		error("No \"name\" PARAM attribute.");

	    if (value == null)	
		error("No \"value\" PARAM attribute.");

	    String param[] = (String[])params.get(name);
	    if (param == null) {
		param = new String [1];
		param[0] = value;

		params.put(name, param);
	    }
	    else {
		String param2[] = new String[param.length + 1];
		System.arraycopy(param, 0, param2, 0, param.length);
		param2[param.length] = value;
		params.put(name, param2);
	    }
	}
    }


    /**
     * Skips all text except '<', which goes to parseParamTag. Returns at the first "</" with pos
     * on the '/', so the caller can match the closing tag; reaching the end first is an error.
     */
    private Hashtable parseTagParameters(ParseContext ctx) throws ParserException {
	    
	Hashtable params = new Hashtable(11);

	skipSpaces(ctx);

	while (true) {
	    if (ctx.pos >= body.length)
		error("Unterminated TAG's param block.");

	    switch (body[ctx.pos]) {

	    case '<':
		if (ctx.pos + 1 < body.length &&  body[ctx.pos + 1] == '/') {
		    ctx.pos += 1;
		    return params;
		}
		else {
		    ctx.pos++;
		    parseParamTag(ctx, params);
		}
		break;

	    default:
		ctx.pos++;
	    }
	}
    }


    /**
     * Entered just after "<servlet"; ends with pos past the closing tag, where literal text
     * resumes.
     */
    private DocumentChunk parseServletCommand(ParseContext ctx) throws ParserException {

	// parse attributes

	Hashtable attrs = parseTagAttributes(ctx);

	// parse parameters

	Hashtable params = parseTagParameters(ctx);

	skipSpaces(ctx);

	// The closing /servlet> must appear with no inner spaces; the letters match in any case.
	if ((ctx.pos + 8 < body.length && 
	    Character.toLowerCase(body[ctx.pos]) == '/' &&
	    Character.toLowerCase(body[ctx.pos + 1]) == 's' && 
	    Character.toLowerCase(body[ctx.pos + 2]) == 'e' && 
	    Character.toLowerCase(body[ctx.pos + 3]) == 'r' &&
	    Character.toLowerCase(body[ctx.pos + 4]) == 'v' &&
	    Character.toLowerCase(body[ctx.pos + 5]) == 'l' && 
	    Character.toLowerCase(body[ctx.pos + 6]) == 'e' && 
	    Character.toLowerCase(body[ctx.pos + 7]) == 't') &&
	    body[ctx.pos + 8] == '>')
	{
	    ctx.pos += 9;
	}
	else error("Invalid <servlet> tag: no ending markup");

	return new ServletChunk(this, attrs, params);
    }




    private DocumentChunk parseNCSACommand(ParseContext ctx) throws ParserException {

	skipSpaces(ctx);

	String commandName = parseToken(ctx, false);
	Hashtable attrs = parseTagAttributes(ctx);

	// parseTagAttributes left pos on the '>', so this lands on the first character after the
	// command.
	ctx.pos++;		// skip >

	Command cmd = null;

	if (commandName.equalsIgnoreCase("echo"))
	    cmd = new EchoCommand();

	else if (commandName.equals("fsize"))
	    cmd = new FsizeCommand();

	else if (commandName.equalsIgnoreCase("include"))
	    cmd = new IncludeCommand();

	else if (commandName.equalsIgnoreCase("flastmod"))
	    cmd = new FlastmodCommand();

	else if (commandName.equalsIgnoreCase("config"))
	    cmd = new ConfigCommand();

	else if (commandName.equalsIgnoreCase("exec"))
	    cmd = new ExecCommand();

	else if (commandName.equalsIgnoreCase("sleep"))
	    cmd = new SleepCommand();

	else if (commandName.equalsIgnoreCase("session"))
	    cmd = new SessionCommand();

	else 
	    error("NCSA command \"" + commandName + "\" undefined.");

	// error always throws, so cmd is non-null here.
	cmd.init(this, commandName, attrs);
	return cmd;
    }


    /**
     * Called with pos just after '<'. Returns null when neither syntax matches, leaving pos
     * unchanged.
     */
    private DocumentChunk parseCommand(ParseContext ctx) throws ParserException {

	DocumentChunk obj = null;

	// NCSA Format
	if (ctx.pos + 3 < body.length && 
	    Character.toLowerCase(body[ctx.pos]) == '!' &&
	    Character.toLowerCase(body[ctx.pos + 1]) == '-' && 
	    Character.toLowerCase(body[ctx.pos + 2]) == '-' && 
	    Character.toLowerCase(body[ctx.pos + 3]) == '#')
	{
	    ctx.pos += 4;
	    obj = parseNCSACommand(ctx);
	}
	else 
	// <servlet> tag format
	if (ctx.pos + 6 < body.length && 
	    Character.toLowerCase(body[ctx.pos]) == 's' &&
	    Character.toLowerCase(body[ctx.pos + 1]) == 'e' && 
	    Character.toLowerCase(body[ctx.pos + 2]) == 'r' &&
	    Character.toLowerCase(body[ctx.pos + 3]) == 'v' &&
	    Character.toLowerCase(body[ctx.pos + 4]) == 'l' && 
	    Character.toLowerCase(body[ctx.pos + 5]) == 'e' && 
	    Character.toLowerCase(body[ctx.pos + 6]) == 't')
	{
	    ctx.pos += 7;
	    obj = parseServletCommand(ctx);
	}

	return obj;
    }


    /**
     * chunkStart marks where pending literal text begins. Example: ab<!--#echo var=x-->cd gives
     * text "ab", the echo command, then text "cd".
     */
    private void parseDocument() throws ParserException {
	ParseContext ctx = new ParseContext();
	int chunkStart = 0;

	while (ctx.pos < body.length) {

	    switch(body[ctx.pos]) {
	    case '<':	{
		
		int tagOffset = ctx.pos;

		ctx.pos++;

		DocumentChunk chunk = parseCommand(ctx);

		// A null chunk means an ordinary tag; it stays in the pending text and scanning continues.
		if (chunk != null) {

		    // provide chunks

		    addChunk(new CharArrayChunk(this, chunkStart, tagOffset - chunkStart));	
		    addChunk(chunk);

		    chunkStart = ctx.pos;
		}
	    }
	    break;

	    default:

		ctx.pos++;
		break;
	    }
	}

	if (chunkStart < body.length) 
	    addChunk(new CharArrayChunk(this, chunkStart, body.length - chunkStart));	

    }



    private void addChunk(DocumentChunk chunk) {
	chunks.addElement(chunk);
    }



    protected void error(String msg) throws ParserException {
	throw new ParserException(msg);
    }



    /**
     * ParserException is rethrown as IOException with the same message, and the reader is closed
     * in every case.
     */
    protected void parse(Reader any) throws IOException {

	try {
	    CharArrayWriter cw = new CharArrayWriter ();
	    char[] buf = new char[1024];
	    int offset = 0, count;

	    while ((count = any.read(buf)) >= 0) 
		cw.write(buf, 0, count);

	    cw.close();
	    body = cw.toCharArray();

	    try {
		parseDocument();
	    }
	    catch (ParserException e) {
		e.printStackTrace();
		throw new IOException(e.getMessage());
	    }
	}
	finally {
	    try {
		any.close();
	    }
	    catch (IOException e) { 
		// not much to do if close failed
	    }
	}
    }


    public String toString() {
	String s = "";
	Enumeration e = chunks.elements();
	while(e.hasMoreElements())
	    s += e.nextElement().toString() + "\n";
	return s;
    }

    public ServerSideInclude getServlet() {
	return servlet;
    }

    /**
     * Content length is dropped because the included output's size is not known in advance. HEAD
     * stops after the headers.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	ExecOptions options = new ExecOptions();

	res.setContentType("text/html");
	((HttpResponse)res).unsetContentLength();

	if (req.getMethod().equals("HEAD"))
	    return;

	// Flushing commits the headers set above before any chunk writes.
	res.getWriter().flush();
	Enumeration e = chunks.elements();

	while (e.hasMoreElements()) {
	    DocumentChunk chunk = (DocumentChunk)e.nextElement();
	    // One ExecOptions instance is passed to every chunk in turn for this request.
	    chunk.service(options, req, res);
	}
    }


    public ParsedDocument(ServerSideInclude servlet, Reader any) throws IOException {
	this.servlet = servlet;
	chunks = new Vector();
	parse(any);
    }


    /**
     * Leaves chunks empty; init must run to parse the file.
     */
    public ParsedDocument(ServerSideInclude servlet, File file) {
	this.servlet = servlet;
	chunks = new Vector();
    }


}
