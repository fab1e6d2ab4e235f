package seltavio.eft.jclient.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Java list whose toString() gives a compact delimited form used when item IDs are handed back as
 * strings.
 */
public class EFTArrayList extends ArrayList {

	/**
	 * Constructs an empty list with an initial capacity of ten.
	 */

	public EFTArrayList() {
		super();
	}

	/**
	 * Constructs an empty list with the specified initial capacity.
	 *
	 * @param initialCapacity the initial capacity of the list
	 * @throws IllegalArgumentException if the specified initial capacity
	 *                                  is negative
	 */

	public EFTArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs a list containing the elements of the specified
	 * collection, in the order they are returned by the collection's
	 * iterator.
	 *
	 * @param c the collection whose elements are to be placed into this list
	 */

	public EFTArrayList(Collection c) {
		super(c);
	}

	/**
	 * Returns the items as [item]**[item]**...
	 *
	 * @return a string representation of this list
	 */


	public String toString() {
		Iterator it = null;
		// 25 is estimate avg size of each item in array
		StringBuffer ret = new StringBuffer(25 * this.size());

		for (it = iterator(); it.hasNext();) {
			ret.append("[")
				.append(it.next().toString())
				.append("]");
			// The "**" separator goes only between items, so three items give "[a]**[b]**[c]" with
			// no trailing separator.
			if (it.hasNext()) {
				ret.append("**");
			}
		}

		return ret.toString();
	}
}
