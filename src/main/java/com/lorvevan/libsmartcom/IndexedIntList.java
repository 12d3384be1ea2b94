/*
 * Pairs an integer list with an index that starts at -1.
 */
package com.lorvevan.libsmartcom;

import java.util.ArrayList;

class IndexedIntList
{
	public int index = -1;
	public ArrayList<Integer> values = new ArrayList<Integer>();

	IndexedIntList()
	{
		values.clear();
	}
}
