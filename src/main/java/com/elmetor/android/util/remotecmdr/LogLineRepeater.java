/*
 * Holds a bounded, numbered window of recent text lines so that readers can poll for whatever
 * arrived after the last number they saw. addNewLine stamps each line from a counter and drops the
 * oldest entries once the window is full. The two getters turn a reference number into a start
 * index through indexOfOrBefore, then copy the tail out through rangeToArray. The public methods
 * lock the instance, and the protected helpers depend on that lock because they read the shared
 * list without taking it.
 */
package com.elmetor.android.util.remotecmdr;

import com.elmetor.android.util.PebbleUtils;

import java.util.ArrayList;

public class LogLineRepeater {

	/**
	 * Immutable number/text pair. Equality and hashing use only Number, so two lines with the same
	 * number but different text compare equal.
	 */
	public static final class LogLine {
		public final long Number;
		public final String Line;

		public LogLine(long lineNumber, String lineText) {
			super();
			Number = lineNumber;
			Line = lineText;
		}

		public LogLine(LogLine copyLine) {
			super();
			// A null source gives the sentinel Long.MIN_VALUE with empty text. mGenN starts one
			// above that value, so generated lines never carry it unless the counter wraps.
			if (copyLine == null) {
				Number = Long.MIN_VALUE;
				Line = "";
			}
			else {
				Number = copyLine.Number;
				Line = copyLine.Line;
			}
		}

		public LogLine copyOf() {
			return new LogLine(this);
		}

		private LogLine() {
			// Private default constructor, so that a LogLine
			// isn't accidentally initialized from nowhere.
			super();
			Number = Long.MIN_VALUE;
			Line = "";
		}

		@Override
		public int hashCode() {
			// Just the hashCode of the associated line number.
			return Long.valueOf(Number).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Two LogLine items are considered "equal" here if their
			// line number has the same value, regardless of the line text.
			return obj instanceof LogLine && ((LogLine) obj).Number == Number;
		}
	};

	public static final int DEFAULT_WINDOW_SIZE = 10000;

	protected int mWindowSize = DEFAULT_WINDOW_SIZE;
	protected long mGenN = Long.MIN_VALUE + 1;
	protected ArrayList<LogLine> mWindowedList;

	protected LogLineRepeater(int windowSize) {
		super();
		// The requested size goes through valueClamp with bounds 2 and Integer.MAX_VALUE - 1.
		mWindowSize = PebbleUtils.MoreMath.valueClamp(2, windowSize, Integer.MAX_VALUE - 1).intValue();
		mWindowedList = new ArrayList<LogLineRepeater.LogLine>();
	}
	
	protected synchronized long lineNumberAssignment() {
		return mGenN++;
	}
	
	public LogLineRepeater() {
		this(DEFAULT_WINDOW_SIZE);
	}

	/**
	 * An empty window reports Long.MIN_VALUE here and Long.MAX_VALUE from windowEndNumber, so no
	 * reference number falls outside it and every lookup reaches indexOfOrBefore.
	 */
	protected synchronized long windowStartNumber() {
		return mWindowedList.isEmpty() ? Long.MIN_VALUE : mWindowedList.get(0).Number;
	}

	protected synchronized long windowEndNumber() {
		return mWindowedList.isEmpty() ? Long.MAX_VALUE : mWindowedList.get(mWindowedList.size() - 1).Number;
	}

	public synchronized void addNewLine(String lineText) {
		if (lineText != null) {
			mWindowedList.add(new LogLine(lineNumberAssignment(), lineText));
			// Removing from the front drops the oldest lines first, which keeps the numbers
			// consecutive and ascending.
			while (mWindowedList.size() > mWindowSize)
				mWindowedList.remove(0);
		}
	}

	/**
	 * Makes the same selection as getNewerLinesThan but returns only the text, with a missing
	 * entry or missing text turned into an empty string.
	 */
	public synchronized String[] getRawStringNewerLinesThan(long andIncludesTo) {
		String[] rv = null;

		// bounds-checks and resize-simplifications...
		if (andIncludesTo > windowEndNumber())
			rv = new String[0];
		else if (andIncludesTo < windowStartNumber())
			rv = rangeToStringArray(0);
		else {
			// If the reference number is in range of the window, pick up at
			// the index after the line at (or before) the reference number.
			int idx = indexOfOrBefore(andIncludesTo) + 1;
			if (idx >= mWindowedList.size())
				rv = new String[0];
			else
				rv = rangeToStringArray(idx);
		}

		return rv;
	}

	/**
	 * Worked example with lines N, N+1 and N+2 in the window. A reference of N+1 gives index 1, so
	 * copying starts at index 2 and returns only N+2. A reference of N+2 gives index 3, which is
	 * past the end, so the result is empty. A reference below N returns the whole window. An empty
	 * window also returns an empty array.
	 */
	public synchronized LogLine[] getNewerLinesThan(long andIncludesTo) {
		LogLine[] rv = null;

		// bounds-checks and resize-simplifications...
		if (andIncludesTo > windowEndNumber())
			rv = new LogLine[0];
		else if (andIncludesTo < windowStartNumber())
			rv = rangeToArray(0);
		else {
			// If the reference number is in range of the window, pick up at
			// the index after the line at (or before) the reference number.
			int idx = indexOfOrBefore(andIncludesTo) + 1;
			if (idx >= mWindowedList.size())
				rv = new LogLine[0];
			else
				rv = rangeToArray(idx);
		}

		return rv;
	}

	/**
	 * Exact lookup that returns -1 outside the window or when the number is not found. For a
	 * negative number the scan also returns -1 as soon as it meets a larger number.
	 */
	protected int indexOf(long idx) {
		int rv = 0;

		// bounds-checks and resize-simplifications...
		if (idx > windowEndNumber())
			rv = -1;
		else if (idx < windowStartNumber())
			rv = -1;
		else {
			// Search the list from the start for the same number, to find the
			// index of the item.
			rv = 0;
			for (LogLine lineObj : mWindowedList) {
				if (lineObj != null) {
					if (lineObj.Number == idx) {
						return rv;
					}
					else if (idx < 0 && lineObj.Number > idx) {
						return -1;
					}
					else if (idx >= 0 && lineObj.Number < idx) {
						return -1;
					}
				}
				rv++;
			}
			rv = -1;
		}

		return rv;
	}

	/**
	 * For a negative reference the scan stops at the first entry whose number is at least that
	 * value. Because numbers in the window are consecutive, that entry carries the reference
	 * number itself. A number past the window maps to the last index, and one before it maps to
	 * -1.
	 */
	protected int indexOfOrBefore(long idx) {
		int rv = 0;

		// bounds-checks and resize-simplifications...
		if (idx > windowEndNumber())
			rv = mWindowedList.size() - 1;
		else if (idx < windowStartNumber())
			rv = -1;
		else {
			// Search the list from the start for the first item at or
			// before the given number.
			rv = 0;
			for (LogLine lineObj : mWindowedList) {
				if (lineObj != null) {
					if ((idx < 0 && lineObj.Number >= idx) || (idx >= 0 && lineObj.Number <= idx)) {
						break;
					}
				}
				rv++;
			}
		}

		return rv;
	}

	protected String[] rangeToStringArray(int startIndex) {
		return rangeToStringArray(startIndex, mWindowSize);
	}

	protected String[] rangeToStringArray(int startIndex, int maxReturn) {
		LogLine[] copiedFromStart = rangeToArray(startIndex, maxReturn);
		String[] rv = new String[copiedFromStart.length];
		
		for (int idx = 0; idx < rv.length; idx++) {
			if (copiedFromStart[idx] == null || copiedFromStart[idx].Line == null) {
				rv[idx] = "";
			}
			else {
				rv[idx] = copiedFromStart[idx].Line;
			}
		}
		
		return rv;
	}

	protected LogLine[] rangeToArray(int startIndex) {
		return rangeToArray(startIndex, mWindowSize);
	}

	/**
	 * The public getters call this only while the list is non-empty. Both the start index and the
	 * count pass through valueClamp, so the copy stays within the entries from startIndex onward.
	 */
	protected LogLine[] rangeToArray(int startIndex, int maxReturn) {
		int endIndexMax = mWindowedList.size() - 1;

		// Somewhat crude range-based check of the indexing range
		startIndex = PebbleUtils.MoreMath.valueClamp(0, startIndex, mWindowedList.size() - 1).intValue();
		// Limit how many items to keep to what's left after the start index
		maxReturn = PebbleUtils.MoreMath.valueClamp(1, maxReturn, endIndexMax - startIndex + 1).intValue();

		int endIndex = startIndex + maxReturn - 1;
		int itemsToKeepFromStart = 1 + (endIndex - startIndex);
		LogLine[] rv = new LogLine[itemsToKeepFromStart];
		for (int idx = 0; idx < itemsToKeepFromStart; idx++)
			rv[idx] = mWindowedList.get(startIndex + idx);
		return rv;
	}
};
