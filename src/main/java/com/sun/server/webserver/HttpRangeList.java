package com.sun.server.webserver;

import java.util.Vector;

/**
 * Class HttpRangeList
 * A range list is nothing but a list of ranges in the request
 * The format for the ranges look like:
 * "Range: bytes=-50,1-50 , 51-100, 101-200"
 * 
 */
class HttpRangeList {
	// the list of all the ranges
	private Vector list = new Vector ();

	public HttpRangeList () {
	}

	// access functions
	Vector getList () {
		return list;
	}

	void add (HttpRange newElement) {
		list.addElement (newElement);
	}

	/**
	 * Splits the text after the first '=' at each comma; HttpRange trims each piece. Returns -1
	 * for null, empty or '='-less input. A piece that fails to parse throws, and earlier ranges
	 * stay in the list.
	 */
	int parse (String rangeRequest, int size) {

		int index = 0;
		String rangeString = null;
		// this is to be used for multiple ranges
		String oneRange;

		if ((rangeRequest == null) || (rangeRequest.equals(""))) {
			return -1;
		}
		else {
			index = rangeRequest.indexOf ('=');
			
			if (index == -1) {
				return -1;
			}
			
			rangeString = rangeRequest.substring (index + 1);

			// index still holds the '=' position here, so the loop runs at least once. It ends
			// after the last comma-free piece is added.
			while (index != -1) {

				index = rangeString.indexOf (',');

				if (index == -1) {
					// final range
					HttpRange newRange = new HttpRange (rangeString, size);
					add (newRange); 
				}
				else {

					// there are more ranges to come extract them bit by bit
					oneRange = rangeString.substring (0, index);
					HttpRange newRange =  new HttpRange (oneRange, size);
					add (newRange);
					
					rangeString = rangeString.substring (index + 1);
				}
			}
		}

		return 0;

	}

	public static void main (String args[]){

		String hRangeReq = new String ("-50,1-50 ,51-100, 101-200 , 60-");	
		HttpRangeList rangeList = new HttpRangeList ();
		rangeList.parse (hRangeReq, 1000);
	}

}
