/*
 * Holds one timestamped pressure value and formats it for display.
 */
package com.veltemex.barometer;

import android.content.Context;
import android.text.format.DateFormat;

public class Record {

	private  long millis;
	private  float value;
	
	public Record(long millis, float value) {
		this.millis = millis;
		this.value = value;
	}
	
	public long getMillis() {
		return millis;
	}
	
	public float getValue() {
		return value;
	}
	
	public String getDateTime(Context context) {
		
		return DateFormat.getDateFormat(context).format(millis)+" "+DateFormat.getTimeFormat(context).format(millis);
	}
	
	public String getStringValue() {

		// Padding with zeros and then cutting two digits after the point turns 1013.2 into
		// "1013.200" and then "1013.20".
		String temp = value+"00";
		temp = temp.substring(0, (temp.indexOf('.')+3));
		return temp;
	}
}
