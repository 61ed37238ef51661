package com.sun.server.webserver;

/**
 * Class HttpRange -- represents a byte range in a range request header
 * The format for the range header is as follows:
 *           Range: bytes=first_byte-last_byte
 * where first_byte and last_byte are inclusive offset values starting from ZERO.
 * If there is a "-" on the front like  "bytes=-nnn" is given then the last 
 * nnn bytes must be retrieved.
 * If there is a "-" on the rear end then "bytes=nnn-" then the range runs
 * from offset nnn to the last byte.
 * 
 */
class HttpRange {   

	// lowest byte offset val
	private int first = -1;
	// highest byte offset val
	private int last  = -1;
 	// size of the entire entity (i.e. file)
	private int size;

	/**
	 * parse() must run before limitToSize(), which clamps what parse() left. With size 1000, "-50"
	 * gives first 950 and last 999; "900-2000" gives first 900 and last 999.
	 */
	public HttpRange (String rangeString, int size) {
		this.size = size;
		
		this.parse (rangeString);
		this.limitToSize ();
	}

	/**
	 * Keeps first and last inside the entity so that first lies in
	 * [0, size] and the range holds no byte past the end. A range whose
	 * last offset falls before its first offset holds no bytes.
	 */
	private void limitToSize () {
		if (this.first < 0)
			this.first = 0;
		if (this.first > this.size)
			this.first = this.size;
		if (this.last > this.size - 1)
			this.last = this.size - 1;
		// A reversed range ends up with last one below first, so getSize() returns 0 rather than a
		// negative count.
		if (this.last < this.first - 1)
			this.last = this.first - 1;
	}
	
	// access methods

	int getFirst () {
		return this.first;
	} 
	
	int getLast () {
		return this.last;
	} 
	
	/**
	 * Returns the number of bytes in the range. first and last are
	 * already resolved by parse() for the "-nnn" and "nnn-" forms.
	 */

	int getSize () {

		int rangeSize;

		// For example, "0-499" gives 499 - 0 + 1 = 500 bytes.
		rangeSize = this.last - this.first + 1;

		return (rangeSize);
	}

 	private int parse (String rangeString) {

		int index = 0;
		int from  = -1, to = -1;
		int lSize = 0;
		StringBuffer sb1 = new StringBuffer ();

		// get rid of all the front and the back white space
		rangeString = rangeString.trim ();
		
		/* 
		   Store the first byte offset for this particular range.
		   If the first char is "-" then from stays -1
		   since this is of the form:-   "bytes=-nnn"
		   */

		if (rangeString.charAt (index) != '-'){
			// This loop has no bounds check, so a piece with no '-' throws
			// StringIndexOutOfBoundsException. An empty piece throws at the charAt(0) before it,
			// and non-digits throw NumberFormatException.
			while (rangeString.charAt (index) != '-') {
				sb1.append (rangeString.charAt (index));
				++index;
			}
			from = Integer.parseInt (sb1.toString ());
			this.first = from;
		}
		++index;
 		
		// Store the last byte offset for this particular range. 

		StringBuffer sb2 = new StringBuffer ();
		lSize = rangeString.length ();

		if (index == lSize) {
			to = -1;
		}
		else {
			while (index != lSize){
				sb2.append (rangeString.charAt (index));
				++index;
			} 
 			// store the 'to' byte offset 
			to = Integer.parseInt (sb2.toString ());
			this.last = to;
		}
		
		// A lone "-" leaves both at -1; limitToSize() then makes first 0 and last -1, a size of 0.
		if ((from == -1) && (to == -1))
			return -1;
		
		if (from == -1) {
			// store everything assuming "-nnn" case 
			this.last = this.size - 1;
			// When nnn is larger than size, first goes negative here and limitToSize() raises it
			// to 0.
			this.first = this.size - to;
		}

		if (to == -1) {
			// store everything assuming "nnn-" case
			this.first = from;
			this.last  = this.size - 1;
		}

		return 0;

	}
}
