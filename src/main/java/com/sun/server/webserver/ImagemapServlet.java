package com.sun.server.webserver;

import java.awt.Point;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.InvalidRequestException;

/**
 * This servlet implements imagemaps.
 * <p>
 * The syntax of the map file is as follows.
 * <p>
 * Rectangles are specified by:
 * <BR>
 * rect &lfloor;uri&rfloor; &lfloor;x1,y1&rfloor; &lfloor;x2,y2&rfloor; 
 * <BR>
 * Circles are specified by:
 * <BR>
 * circle &lfloor;uri&rfloor; &lfloor;x,y&rfloor; &lfloor;x-edge,y-edge&rfloor;
 * <BR>
 * Polygons are specified by:
 * <BR>
 * &lfloor;poly&rfloor; &lfloor;uri&rfloor; &lfloor;x1,y1&rfloor; 
 * &lfloor;x2,y2&rfloor; &lfloor;x3,y3&rfloor; ... &lfloor;xn,yn&rfloor;
 * <BR>
 * To specify a base uri, specify either the string map or the string 
 * referer instead of a uri.  The base uri will then be set to this map 
 * file (i.e. http://server.example/imagemap/path.map) or this HTTP referer.
 * Otherwise, a base uri can be overridden with 
 * &lfloor;base uri&rfloor; &lfloor;uri&rfloor;
 * <BR>
 * Comments start with the pound (#) character and last until the end 
 * of the line.
 *
 * <p>
 * The response is a redirect to the matching uri, a menu of all entries
 * when the point is 0,0, or an error indicating what went wrong.
 * <p>
 * If no default is specified, then a HTTP 204 No Content response is
 * returned
 */

public class ImagemapServlet extends HttpServlet {

    /**
     * Reads the click point from the ISMAP query string "x,y" and hands it to the map file parser.
     * A missing query string, an empty one or one holding only commas counts as 0,0, which
     * produces the menu rather than a hit test.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        
        /* Server-side imagemaps need a little special set up, since the
         * query string contains the x and y coordinates of the click
         * - we'll need to "parse" that as well.
         */

        Point p;
		File map;
		String fName;

		// A null translated path means the request named no map file. That case is answered before
		// the method is checked.
		fName = req.getPathTranslated();
		if (fName == null) {
			sendErrorResponse(resp, "No mapfile specified");
			return;
		}

        map = new File(fName);
                
        /* The request has to be a GET, since the browser appends a uri
         * argument. */
        if (!req.getMethod().equalsIgnoreCase("GET")) {
            throw new InvalidRequestException("ImagemapServlet.serviceRequest:"
                                              + " bad method");
        }

        /* Grab the x and y coordinates from the query string */        
        String uri = req.getQueryString();
        
        /* An empty query string implies a default ISMAP */
        if (uri == null) {
            p = new Point(0, 0);
        } else {        	
            // A query of "12,34" gives the tokens 12 and 34. Any other token count is rejected
            // below.
            StringTokenizer st = new StringTokenizer(uri, ",");
            
            /* Ditto if one encounters an empty tokenizer */
            if (st.countTokens() == 0) {
                p = new Point(0, 0);
            } else {
                /* If the number of tokens is other than 2, then we're 
                 * probably dealing with a client that doesn't support
                 * ISMAP. */
                if (st.countTokens() != 2) {
                    sendErrorResponse(resp, 
                                  "Wrong number of arguments, client may "
                                  + "not support ISMAP.");
                    return;
                }            
                
                try {
                    int x, y;
                    // Non-integer coordinates such as "1.5,2" end up here and get an error page.
                    x = Integer.parseInt(st.nextToken());
                    y = Integer.parseInt(st.nextToken());            
                    p = new Point(x, y);
                } catch (NumberFormatException e) {
                    sendErrorResponse(resp,
                                    "Arguments in unknown format, client may "
                                    + "not support ISMAP.");
                    return;
                }
            }
        }
        
        parseMapFile(req, resp, p, map);
    }
    
    /* Parse the clickmap file, calling an appropriate map handler for
     * parts of the file that are of interest. */
    void parseMapFile(HttpServletRequest req, HttpServletResponse resp, 
                      Point pt, File clickmap) 
        throws IOException {
        
        // Rect, circle and poly entries redirect at the first one that contains the click. Point
        // entries only record the closest so far, and that is used after the whole file is read.
        // Default is the last resort.
        FileInputStream f;
        BufferedReader in;
        StreamTokenizer st;
        Point p; 
        Vector poly;
        URL defaultUri = null;
        URL url = null;
        URL uri = null;
        // Starts at the largest int so the first point entry always becomes the nearest.
        int minDistance = Integer.MAX_VALUE;
        int distance;
        String menuFile = new String();
        boolean doMenu = false;

        // A click at exactly 0,0 switches to menu mode: no entry is hit-tested and every entry is
        // listed instead.
        if (pt.x == 0 && pt.y == 0)
			doMenu = true;

		try {

			f = new FileInputStream(clickmap);
		}
		catch (FileNotFoundException e) {
		
			// Path info comes from the request, so it is escaped before going into the page.
			sendErrorResponse(resp, "Cannot find mapfile \"" + 
				htmlEscape(req.getPathInfo()) + "\"");
			return;
		}
		
		in = new BufferedReader(new InputStreamReader(f));

		// End-of-line tokens are needed to skip the rest of each entry. The extra word ranges keep
		// URI punctuation such as '/', ':', '?' and '=' inside one word token. '#' is also a word
		// character, which is why comments are found as words starting with "#". The comma falls
		// in the '#'..'/' range too, which parsePoint works around.
		st = new StreamTokenizer(in);
		st.eolIsSignificant(true);	
		st.wordChars('!', '!');
		st.wordChars('#', '/');
		st.wordChars(':', ';');
		st.wordChars('=', '=');
		st.wordChars('?', '@');
		st.wordChars('_', '_');
		
		/* The base uri defaults to this map file */
		String path = req.getServletPath() + ((req.getPathInfo() == null) ? "/" : req.getPathInfo());

		if (req.getServerPort() != 80)
			url = new URL(req.getScheme() + "://" + 
						req.getServerName() + ":" + 
						req.getServerPort() + path); 
		else
			url = new URL(req.getScheme() + "://" + 
						req.getServerName() + path);


		try {
			
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				switch (st.ttype) {
					case StreamTokenizer.TT_WORD:

						String directive = st.sval;
						
						if (directive.startsWith("#")) {
							
							while (st.ttype != StreamTokenizer.TT_EOL &&
								st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();
							break;
						}
						
						if (directive.equalsIgnoreCase("rect") ||
							directive.equalsIgnoreCase("rectangle")) {
								
							st.nextToken();
							// Targets resolve against the current base, so a base entry affects
							// only the entries after it.
							URL target = new URL(url, st.sval);
							p = parsePoint(st);
							
							Point q = parsePoint(st);
							// Reads the token after the second point. If it is a quoted string, it
							// becomes the menu label.
							st.nextToken();

							if (doMenu)
								menuFile = parseMenuText(st, target, 
									directive, menuFile);
							else if (pointInRect(pt, p, q)) {
							
								sendResponse(req, resp, target);
								return;
							}

							while (st.ttype != StreamTokenizer.TT_EOL
								&& st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();

						} else if (directive.equalsIgnoreCase("circle") ||
							directive.equalsIgnoreCase("circ")) {
							
							st.nextToken();
							URL target = new URL(url, st.sval);

							p = parsePoint(st);
							Point r = parsePoint(st);

							st.nextToken();

							if (doMenu)  {
								menuFile = parseMenuText(st, target, 
									directive, menuFile);
							} else if (pointInCircle(pt, p, r)) {
								sendResponse(req, resp, target);
								return;
							}

							while (st.ttype != StreamTokenizer.TT_EOL
								&& st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();

						} else if (directive.equalsIgnoreCase("poly") ||
							directive.equalsIgnoreCase("polygon")) {
							

							st.nextToken();
							URL target = new URL(url, st.sval);
							st.nextToken();

							poly = new Vector(3);

							// Vertices are read while the next token is a number. pushBack returns
							// that token so parsePoint can consume the whole x,y pair.
							while (st.ttype == StreamTokenizer.TT_NUMBER) {
								st.pushBack();
								poly.addElement(parsePoint(st));
								st.nextToken();
							}

							if (doMenu)
								menuFile = parseMenuText(st, target, 
									directive, menuFile);
							else if (pointInPoly(pt, poly)) {
								sendResponse(req, resp, target);
								return;
							}

							while (st.ttype != StreamTokenizer.TT_EOL
								&& st.ttype != StreamTokenizer.TT_EOF)
									st.nextToken();

						} else if (directive.equalsIgnoreCase("point")) {
						
							st.nextToken();
							URL target = new URL(url, st.sval);
							p = parsePoint(st);
						
							// The comparison is strict, so on equal distances the earlier entry is
							// kept.
							distance = distanceSquared(pt, p);

							if (distance < minDistance) {
								minDistance = distance;
								uri = target;
							}

							if (doMenu)
								menuFile = parseMenuText(st, target, 
									directive, menuFile);

							while (st.ttype != StreamTokenizer.TT_EOL
								&& st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();

						} else if (directive.equalsIgnoreCase("default")) {
							st.nextToken();
							// A later default entry replaces an earlier one.
							defaultUri = new URL(url, st.sval);
							st.nextToken();

							if (doMenu)
								menuFile = parseMenuText(st, defaultUri, 
									directive, menuFile);

							while (st.ttype != StreamTokenizer.TT_EOL
								&& st.ttype != StreamTokenizer.TT_EOF)
									st.nextToken();
						} else if (directive.equalsIgnoreCase("base") ||
							directive.equalsIgnoreCase("base_uri")) {			
							st.nextToken();

							String base_uri = st.sval;
							String mapPath = (req.getPathInfo()==null)?
												"/" :req.getPathInfo();
							// "map" resets the base to this map file's URL. "referer" uses the
							// Referer header and leaves the base unchanged when the header is
							// absent. Anything else is taken as an absolute URL.
							if (base_uri.equalsIgnoreCase("map")) {
								StringTokenizer mapProtocol = new StringTokenizer(req.getProtocol(), "/");
								if (req.getServerPort() != 80)
									url = new URL(mapProtocol.nextToken() + "://" + 
												req.getServerName() + ":" + req.getServerPort()+mapPath);
								else
									url = new URL(mapProtocol.nextToken() + "://" + 
												req.getServerName()+mapPath);
							} else if (base_uri.equalsIgnoreCase("referer")) {
								String referer = req.getHeader("Referer");
								if (referer != null)
									url = new URL(referer);
							} else
								url = new URL(base_uri);

							while (st.ttype != StreamTokenizer.TT_EOL &&
								st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();

						} else if (directive.equalsIgnoreCase("text")) {
							st.nextToken();

							// Text entries add only to the menu, and only when followed by a
							// quoted string, which is added without escaping.
							if (doMenu && st.ttype == '"') {
								menuFile += st.sval;
								st.nextToken();
							} 

							while (st.ttype != StreamTokenizer.TT_EOL &&
								st.ttype != StreamTokenizer.TT_EOF)
								st.nextToken();
						} else {
							// Any other word at the start of an entry ends the request with an
							// error page.
							throw new BadFileFormatException("Unknown type: " + 
								st.sval);
						}
				}
			}
		} catch (BadFileFormatException e) {
			sendErrorResponse(resp, e.getMessage());
			return;
		} catch (MalformedURLException e) {
			// The tokenizer's line number points to the failing entry.
			sendErrorResponse(resp, "Malformed URL at line " + st.lineno());
			return;
		} finally {
			// Closes the map file on every exit, including the early returns after a redirect.
			try { f.close(); } catch (Exception e) {};
		}

		// Order of precedence once the whole file is read: menu, then the nearest point entry,
		// then default. A null default gives 204 in sendResponse.
		if (doMenu)
			sendMenuResponse(resp, menuFile);
		else if (uri != null)
			sendResponse(req, resp, uri);
		else
			sendResponse(req, resp, defaultUri);
    }

    /* Parse a point of the form x,y */ 
    static Point parsePoint(StreamTokenizer st) 
		throws IOException, BadFileFormatException {
        
        // ',' is a word character at this point, so "10,20" would read as 10 followed by the word
        // ",20". Values are truncated to int, so 10.7 gives 10.
        Point pt = new Point(0, 0);
        
        /* Make the comma an ordinary character while parsing x,y, then
         * restore it as a word character. */
        
        st.ordinaryChar(','); 
        st.nextToken();
        
        if (st.ttype != StreamTokenizer.TT_NUMBER)
            throw new BadFileFormatException("Number expected in mapfile"
                                             + " line " + st.lineno());
        
        pt.x = (int) st.nval;
        
        if (st.nextToken() != ',')
            throw new BadFileFormatException("Comma expected in mapfile"
                                             + " line " + st.lineno());
        
        st.nextToken();
        
        if (st.ttype != StreamTokenizer.TT_NUMBER)
            throw new BadFileFormatException("Number expected in mapfile"
                                             + " line " + st.lineno());
        
        pt.y = (int) st.nval;
        st.wordChars(',', ',');
        return pt;
    }
	
	/* Write a menu item for clickmap authoring */
	static String parseMenuText
			(StreamTokenizer st, URL url, String kind, String menu) 
			throws IOException {

		// Appends one link to the menu. The URL is escaped. A quoted label is copied as is and
		// consumed; otherwise the label reads "(kind) url".
		String html = menu;
		html += "<P><A HREF=\"";
		html += htmlEscape(url.toString());
		html += "\">";

		if (st.ttype == '"') {
			html += st.sval;
			st.nextToken();
		} else {
			html += "(" + htmlEscape(kind) + ") " + htmlEscape(url.toString()); 
		}

		html += "</A>\n";
		return html;
	}

    /**
     * All edges are inclusive. It only matches when the first corner has the smaller x and y:
     * "rect /a 10,10 20,20" matches 10,20, while "rect /a 20,20 10,10" matches nothing.
     */
    static boolean pointInRect(Point c, Point x1, Point x2) {
        if (c.x >= x1.x && c.x <= x2.x && c.y >= x1.y && c.y <= x2.y)
            return true;
        else
            return false;
    }

    /**
     * r is the center and e any point on the edge. The comparison is strict, so a click on the
     * edge is outside. Center 10,10 with edge 13,14 gives radius squared 25; a click at 12,12
     * gives 8 and matches.
     */
    static boolean pointInCircle(Point c, Point r, Point e) {
        if (distanceSquared(c, r) < distanceSquared(e, r))
            return true;
        else
            return false;
    }
    
    /**
     * Squared distance avoids a square root and is only used for comparisons. Points 3,4 apart
     * give 25.
     */
    static int distanceSquared(Point c, Point r) {
        return (c.x - r.x) * (c.x - r.x) + (c.y - r.y) * (c.y - r.y);
    }
    
    /* Uses java.awt.Polygon for the containment test. */
    static boolean pointInPoly(Point c, Vector poly) {
        // With fewer than three vertices, java.awt.Polygon contains no point, so such an entry
        // never matches.
        int[] xv = new int[poly.size()];
        int[] yv = new int[poly.size()];

        for (int i = 0; i < poly.size(); i++) {
            xv[i] = ((Point) poly.elementAt(i)).x;
            yv[i] = ((Point) poly.elementAt(i)).y;
        }

        Polygon p = new Polygon(xv, yv, poly.size());
        return p.contains(c.x, c.y);
    }

    /* Escape text taken from the request before writing it into HTML */
    static String htmlEscape(String s) {
        // Null in gives null out, which concatenates as "null".
        if (s == null)
            return null;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    void sendMenuResponse(HttpServletResponse resp, String menuFile)
		throws IOException {

		// menuFile is already HTML and is written unchanged.
		ServletOutputStream out = resp.getOutputStream();

		resp.setContentType("text/html");
		out.println("<HTML>");
		out.println("<HEAD><TITLE>Imagemap Menu</TITLE></HEAD>");
		out.println("<BODY>");
		out.println("<H1>Imagemap Menu</H1>");
		out.println(menuFile);
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * message goes into the page unescaped, so callers escape any text taken from the request.
	 */
	void sendErrorResponse(HttpServletResponse resp, String message)
		throws IOException {

		ServletOutputStream out = resp.getOutputStream();

		resp.setContentType("text/html");
		out.println("<HTML>");
		out.println("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
		out.println("<BODY>");
		out.println("<H1>Imagemap Servlet Error</H1>");
		out.println("This imagemap servlet encountered an error:<P>");
		out.println(message);
		out.println("</BODY>");
		out.println("</HTML>");
	}

	void sendResponse(HttpServletRequest req, HttpServletResponse resp, URL tar)
		throws IOException {
		
		ServletOutputStream out = resp.getOutputStream();

		resp.setContentType("text/html");

		// A target gives 302 with a Location header; no target gives 204. A short body is written
		// in both cases.
		if (tar != null) {
			resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			resp.setHeader("Location", tar.toString());
			out.println("Redirect to " + htmlEscape(tar.toString()));
			return;
		}
		else {
			resp.setStatus(HttpServletResponse.SC_NO_CONTENT);

			out.println("No default specified.");
			return;
		}
	}


	/**
	 * Return the servlet info String.
	 **/
	public String getServletInfo() {
		return "This Servlet services server-side imagemap requests.";
	}

}
