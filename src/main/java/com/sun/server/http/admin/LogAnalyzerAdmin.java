package com.sun.server.http.admin;

import com.sun.server.Service;
import com.sun.server.http.AdminServlet;
import com.sun.server.util.ExProperties;
import com.sun.server.util.TypeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * Tallies access log lines into per-day tables keyed by day, month number and two-digit year, then
 * totals requested patterns over a recent period. init() must run before update() or count(),
 * since it creates the tables they use.
 */
public class LogAnalyzerAdmin {

    private boolean debugging = false;

    private Vector entries;
    // The day table in knownEntries of each line in entries
    private Vector entryDays;
    private int entryPosition;
    private Hashtable knownEntries;

    private CountList counts;

    private static Properties months = new Properties();

    static {
	// Maps a month abbreviation from the log timestamp to its month number. The key built in
	// updateEntries uses no leading zero, so "05/Mar/1998" gives "05398".
	months.put("Jan", "1");
	months.put("Feb", "2");
	months.put("Mar", "3");
	months.put("Apr", "4");
	months.put("May", "5");
	months.put("Jun", "6");
	months.put("Jul", "7");
	months.put("Aug", "8");
	months.put("Sep", "9");
	months.put("Oct", "10");
	months.put("Nov", "11");
	months.put("Dec", "12");
	// Days per month keyed by month number. February is always 28 here, with no leap-year case.
	months.put("1", "31");
	months.put("2", "28");
	months.put("3", "31");
	months.put("4", "30");
	months.put("5", "31");
	months.put("6", "30");
	months.put("7", "31");
	months.put("8", "31");
	months.put("9", "30");
	months.put("10", "31");
	months.put("11", "30");
	months.put("12", "31");
    }

    public void init()
    {
        entries = new Vector();
        entryDays = new Vector();
        counts = new CountList();

        entryPosition = 0;

        knownEntries = new Hashtable();
    }

    /**
     * Administrative method used to initiate analysis of the log
     * entries based on the specified criteria.
     */
    public void update(AdminServlet servlet,
                      ServletOutputStream out, ExProperties props) throws IOException
    {
        // A null service means AdminUtil has already written its own response, so nothing more is
        // written here.
        Service service = AdminUtil.getService(servlet, out, props);
        if (service == null) {
            return;
        }

        ExProperties ret = null;

        // Read the default values
        long offset = props.getProperty("offset", 0l);
        boolean reloadAllData = props.getProperty("reloadAllData", false);

        // The returned "offset" is the current log length. A client that sends it back next time
        // skips the lines it has already counted.
        ret = updateEntries(service, offset, reloadAllData);
        servlet.succeed(out);

        ret.save(out, null); // Write as response
    }

    /**
     * Administrative method used to perform the analysis.
     */
    public void count(AdminServlet servlet,
                      ServletOutputStream out, ExProperties props) throws IOException
    {
        Service service = AdminUtil.getService(servlet, out, props);
        if (service == null) {
            return;
        }

        String[] strRet = null;
        ExProperties ret = new ExProperties();

        // Read the default values
        String patterns = props.getProperty("patterns");
        String type = props.getProperty("field");
        String period = props.getProperty("type");

	// If our entries list is just starting up, add
	// everything that's currently in the log to it.
	if (knownEntries.size() == 0)
	    updateEntries(service, 0l, true);

	strRet = TypeUtil.stringToArray(patterns, ",");

        if (strRet != null) {
	    ExProperties properties = countEntries(strRet, type, period);
            ret.merge(properties);
        }

        servlet.succeed(out);
        ret.save(out, null); // Write as response
    }

    /**
     * Sets the mapping entries for the knownEntries structure.
     */
    private void mapEntry(Hashtable newEntry)
    {
        // Each day starts with zeroed counters for these host suffixes and for the hours 00
        // through 23. matchHosts and matchHours only bump keys that already exist, so any other
        // suffix or hour is dropped.
        newEntry.put("edu", new Integer(0));
		newEntry.put("com", new Integer(0));
		newEntry.put("gov", new Integer(0));
		newEntry.put("net", new Integer(0));
		newEntry.put("00", new Integer(0));
		newEntry.put("01", new Integer(0));
		newEntry.put("02", new Integer(0));
		newEntry.put("03", new Integer(0));
		newEntry.put("04", new Integer(0));
		newEntry.put("05", new Integer(0));
		newEntry.put("06", new Integer(0));
		newEntry.put("07", new Integer(0));
		newEntry.put("08", new Integer(0));
		newEntry.put("09", new Integer(0));
		newEntry.put("10", new Integer(0));
		newEntry.put("11", new Integer(0));
		newEntry.put("12", new Integer(0));
		newEntry.put("13", new Integer(0));
		newEntry.put("14", new Integer(0));
		newEntry.put("15", new Integer(0));
		newEntry.put("16", new Integer(0));
		newEntry.put("17", new Integer(0));
		newEntry.put("18", new Integer(0));
		newEntry.put("19", new Integer(0));
		newEntry.put("20", new Integer(0));
		newEntry.put("21", new Integer(0));
		newEntry.put("22", new Integer(0));
		newEntry.put("23", new Integer(0));
    }

    /**
     * Reads the access log files and tallies the per-day host and
     * hour counts in knownEntries.
     */
    public ExProperties updateEntries(com.sun.server.Service s, long offset, boolean reloadAllData)
    {
        // paths[0] is the current log and higher indexes are older files. The loop runs from the
        // oldest file to the newest.
        String[] paths = ServiceMonitoringAdmin.getLogPaths(
            "access", s.getConfiguration(), s.getDefaultLogDirectory()
        );
        if (paths == null) {
            return fail("Service " + s.getParameters().getName() +
            " is not logging access information to a file");
        }

        int start = 0;

        // A full reload discards all tallies and rereads every file from its start. Otherwise only
        // the current file is read, from the given offset.
        if (reloadAllData) {
            knownEntries.clear();
            entries.removeAllElements();
            entryDays.removeAllElements();
            start = paths.length - 1;
            offset = 0l;
        }

        // Length of the current log file
        long filePos = new File(paths[0]).length();
        // An offset past the end of the current file means that file is now shorter than before,
        // so it is reread from the start.
        if (offset > filePos) {
            offset = 0l;
        }

        // The offset is applied to every file read in the loop. On a full reload it is 0, so each
        // file is read whole.
        for (int i = start; i >= 0; i--) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(paths[i]));

                // Skip to the offset in the file
                in.skip(offset);

                String line = null;

                while ((line = in.readLine()) != null) {
                    int indexBrack = line.indexOf('[');
                    if (indexBrack != -1 && line.length() >= indexBrack+12) {
                        // This reads a timestamp such as "[05/Mar/1998:14:..." as day "05", month
                        // "3" and year "98". It assumes fixed column positions after the '['.
                        String key = line.substring(indexBrack+1, indexBrack+3); // DD
                        key += months.getProperty(line.substring(
                            indexBrack+4, indexBrack+7));    // MM
                        key += line.substring(
                            indexBrack+10, indexBrack+12);  // YY

                        Hashtable newEntry = (Hashtable)knownEntries.get(key);
                        if (newEntry == null) {
                            newEntry = new Hashtable();
                            mapEntry(newEntry);
                            knownEntries.put(key, newEntry);
                        }

                        matchHosts(line, newEntry);
                        matchHours(line, newEntry);
                        entries.addElement(line);
                        entryDays.addElement(newEntry);
                    }
                }
            } catch (IOException e) {
                return fail("Cannot process access log: " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {
                }
            }
        }

        ExProperties props = new ExProperties();
        // filePos is the length measured before reading, so lines appended during the read are
        // counted again on the next update.
        props.put("offset", String.valueOf(filePos));

        // Set the current position for the next start
        entryPosition = entries.size();

        return props;
    }

    /**
     * Sets the error message in the properties.
     * @param message the error description.
     */
    private ExProperties fail(String message) {
        ExProperties props = new ExProperties();
        props.put("errorMessage", message);
        return props;
    }

    private void matchHosts(String entry, Hashtable stats) {
        int index = entry.indexOf(' ');
        if (index < 3) {
            return;
        }

        String domain = entry.substring(index-3, index);

        if (stats.containsKey(domain)) {
            Integer i = (Integer)stats.get(domain);
            stats.put(domain, new Integer(i.intValue()+1));
        }
    }

    private void matchHours(String entry, Hashtable stats) {
        int index = entry.indexOf('[');
        // This checks that the two hour digits exist. In "[05/Mar/1998:14:", the hour "14" sits 13
        // to 15 characters past the '['.
        if (index == -1 || entry.length() <= index+15) {
            return;
        }

        String hour = entry.substring(index+13, index+15);

        if (stats.containsKey(hour)) {
            Integer i = (Integer)stats.get(hour);
            stats.put(hour, new Integer(i.intValue()+1));
        }
    }

    /**
     * Totals the occurences of each pattern over the days of the
     * given period.
     * @param pattern an array of Strings we want to look for
     * @param field the field to match in
     * @param period "day", "week", "month", or anything else for a year
     * @return the number of matches per pattern.
     */
    private ExProperties countEntries(String [] pattern, String field, String period)
    {
	// Get the current date
	Date date = new Date();
	// getYear() returns the year minus 1900 (1998 gives 98, 2005 gives 105); the key uses its
	// last two digits, as the log does.
	int year = date.getYear();
	int month = date.getMonth() + 1;
	int date_int = date.getDate();

	// number of hits per match name
        int [] matches = new int[pattern.length];
	for (int i = 0; i < pattern.length; i++) {
	    matches[i] = 0;
	}

	// Determine how far back we need to start
	int numDaysBack = 0;
	// If the "type" parameter is missing, period is null and this call throws a
	// NullPointerException.
	if (period.equals("day"))
	{
	    numDaysBack = 1;
	}
	else if (period.equals("week"))
	{
	    numDaysBack = 7;
	}
	else if (period.equals("month"))
	{
	    numDaysBack = 30;
	}
	else
	{
	    numDaysBack = 365;
	}

	// Go through and update the counts
	while (numDaysBack > 0)
	{
	    // The key is built the same way as in updateEntries: a two-digit day, an unpadded month
	    // number, then the year. For example, 5 March 1998 gives "05398".
	    String findString = "" + date_int + month + String.valueOf(year + 1900).substring(2);
	    if (date_int < 10)
		findString = "0" + findString;

	    Hashtable thisEntry = (Hashtable)knownEntries.get(findString);

	    if (thisEntry != null)
	    {
		for (int i = 0; i < pattern.length; i++) {
		    matches[i] += countDay(pattern[i], field, thisEntry);
		}
	    }

	    // Create a date object for the next day we want to look at
	    Date tmpDate = new Date(year, month - 1, date_int - 1);
	    year = tmpDate.getYear();
	    month = tmpDate.getMonth() + 1;
	    date_int = tmpDate.getDate();

	    numDaysBack--;
	}

	ExProperties ret = new ExProperties();

        for (int i = 0; i < pattern.length; i++) {
            ret.put(pattern[i], String.valueOf(matches[i]));
        }

        return ret;
    }

    /**
     * Counts the occurences of a pattern for one day.
     * @param pattern the String we want to look for
     * @param field the field to match in
     * @param stats the counts of that day
     * @return the number of matches.
     */
    private int countDay(String pattern, String field, Hashtable stats)
    {
        int count = 0;

	// Only does host count
	if (stats.containsKey(pattern))
	{
	    // A pattern that names a day counter, such as "edu" or "14", returns that day's tally. Any
	    // other pattern falls back to scanning the stored lines of that day.
	    return ((Integer)stats.get(pattern)).intValue();
	}
	else
	{
	    for (int j = 0; j < entryPosition; j++) {
		// Check for a match in a line of this day
		if (entryDays.elementAt(j) == stats
		    && matchPattern((String)entries.elementAt(j), pattern, field)) {
		    count++;
		}
	    }
	}

        return count;
    }

    /**
     * Updates the URL count vector with known URLs from this string
     * @param entry the String to be checked.
     */
    private void countURL(String entry)
    {
	// Find the "GET/"
	int beginIndex = entry.indexOf('\"') + 5;
	int endIndex = entry.indexOf("HTTP");

	// A query string ends the URL before the protocol does
	int tmpIndex = entry.indexOf('?', beginIndex);
	endIndex = tmpIndex != -1 ? tmpIndex : endIndex;

	// Take the URL above
	String url = entry.substring(beginIndex, endIndex);

	// If it is not found in the vector, add it to the
	// vector and set the count to 1, otherwise just add
	// the count.
	if (counts.find(url))
	{
	    counts.update(url);
	}
	else
	{
	    counts.add(url);
	}
    }

    /**
     * Checks to see if the pattern exists in the String, ignoring case
     * @param entry the String to be checked.
     * @param pattern the String to be matched
     * @param field the field to match in
     * @return true if the pattern is found
     */
    private boolean matchPattern(String entry, String pattern, String field)
    {
        // Look through each character after the start pointer
        int eLength = entry.length();
        int pLength = pattern.length();

        // This also guards the loop bound below from going negative.
        if (pLength > eLength) {
            return false;
        }

        // Let's try to find our pattern
        for (int i = 0; i <= eLength - pLength; i++) {
            // The match ignores case and checks every start position. The field argument is not
            // used.
            if (entry.regionMatches(true, i, pattern, 0, pLength)) {
                return true;
            }
        }
        return false;
    }

    private void debug(String message) {
        if (debugging) {
            System.err.println("LogAnalyzerAdmin: " + message);
        }
    }
}
