/*
 * Adapts a list of Record objects to the platform's two-line list rows: the first line gets the
 * record's date and time formatted for the context, and the second gets its value text.
 */
package com.veltemex.barometer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists records, one two-line row each: date and time, then the value.
 */
public class AdRecord extends ArrayAdapter<Record>{

	public AdRecord(Context context, List<Record> rList) {
		
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, rList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The base adapter inflates or reuses the row and puts the item's toString in text1, so
		// both lines are overwritten below.
		View row = super.getView(position, convertView, parent);
		Record record = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(record.getDateTime(getContext()));
		((TextView) row.findViewById(android.R.id.text2)).setText(record.getStringValue());
		return row;
	}
}
