/*
 * Turns stored pressure readings into data for the record list and the chart. getRecordList reads
 * the 72 preference slots the update service writes, keeps those inside an hour window and returns
 * them newest first; the label helpers and getPath then derive axis text and pixel points from
 * that list. Several helpers sort copies with a descending bubble sort, so callers' arrays are
 * left unchanged.
 */
package com.veltemex.barometer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class UtChart {
	
	public static float[] intToFloat(int[] data) {

		float[] y_data = new float[data.length];
		for(int i=0; i<data.length; i++){
			y_data[i] = (float)data[i];
		}
		return y_data;
	}
	
	public static float[] getYAxisInfo(float[] yData) {
		
		// Result is {min, midpoint, max}: for 3, 9, 5 the sorted copy is 9, 5, 3, giving {3, 6,
		// 9}.
		float[] y_axis_info = new float[3];
		float[] data = new float[yData.length];
		
		for(int i=0; i<yData.length; i++){
			data[i] = yData[i];
		}
		
		for(int j=1; j<data.length; j++) {
			for(int i=0; i<data.length-j; i++) {
				
				float temp = data[i];
				if(data[i] < data[i+1]) {
					data[i] = data[i+1];
					data[i+1] = temp;
				}
			}
		}
		
		y_axis_info[0] = data[data.length-1];
		y_axis_info[2] = data[0];
		y_axis_info[1] = (y_axis_info[0]+y_axis_info[2])/2;
		
		return y_axis_info;
	}
	
	public static long[] getXAxisInfo(long[] xData) {
		
		// Same {min, midpoint, max} scheme as the y axis, applied to timestamps.
		long[] x_axis_info = new long[3];
		long[] data = new long[xData.length];
		
		for(int i=0; i<xData.length; i++){
			data[i] = xData[i];
		}
		
		for(int j=1; j<data.length; j++) {
			for(int i=0; i<data.length-j; i++) {
				
				long temp = data[i];
				if(data[i] < data[i+1]) {
					data[i] = data[i+1];
					data[i+1] = temp;
				}
			}
		}
		
		x_axis_info[0] = data[data.length-1];
		x_axis_info[2] = data[0];
		x_axis_info[1] = (x_axis_info[0]+x_axis_info[2])/2;
		
		return x_axis_info;
	}
	
	public static List<Record> getRecordList(Context context, int startHour, float unitP){
		
		List<Record> rList = new ArrayList<Record>(); 
		SharedPreferences sp = context.getSharedPreferences("pressure_prefs", Context.MODE_PRIVATE);
		long cMillis = System.currentTimeMillis();
		long pMillis;
		float mmbar;
		
		for(int i=0; i<72; i++) {
			
			// Defaulting to the current time makes a never-written slot equal cMillis, which the
			// second test below drops.
			pMillis = sp.getLong("mills"+i, cMillis);
			mmbar = sp.getFloat("data"+i, 1000)*unitP;
			// The window is computed in int milliseconds: 72 hours is 259,200,000.
			if(cMillis-pMillis < startHour*60*60*1000 && cMillis != pMillis) {
				
				Record record = new Record(pMillis, mmbar);
				rList.add(record);
			}
		}
		return sortList(rList, context);
	}

	private static List<Record> sortList(List<Record> rList, Context context) {
		
		if(!rList.isEmpty() && rList.size()>1) {
		
			// Sorted descending by time, so index 0 is the newest record.
			for(int j=1; j<rList.size(); j++) {
				
				for(int i=0; i<rList.size()-j; i++) {
					
					Record tempR = rList.get(i);
					if(rList.get(i).getMillis() < rList.get(i+1).getMillis()) {
						rList.set(i, rList.get(i+1));
						rList.set(i+1, tempR);
					}
				}
			}
			return rList;
			
		}else{
			
			return rList;
		}
	}
	
	public static String[] getColumnLabel(int startHour, int labelNumber) {

		String[] col = new String[labelNumber];
		for(int i=labelNumber-1; i>=0; i--) {
			// Integer division: 72 hours with 4 labels gives 0, 24, 48 and 72.
			col[i] = i*startHour/(labelNumber-1)+""; 
		}
		return col;
	}

	public static String[] getRowLabel(List<Record> rList, int labelNumber) {

		String[] row = new String[labelNumber];

		// With two or fewer records every entry stays null.
		if(!rList.isEmpty() && rList.size()>2) {
			
			float[] tempData = new float[rList.size()];
			for(int i=0; i<rList.size(); i++) {
				tempData[i] = rList.get(i).getValue();
			}
			
			float[] data = sortArray(tempData);
			
			float max = data[0];
			float min = data[data.length-1];

			for(int i=0; i<labelNumber; i++) {
				
				// Labels are evenly spaced from min to max with two decimals: min 1000, max 1010
				// and three labels give 1000.00, 1005.00 and 1010.00.
				String temp = min+i*(max-min)/(labelNumber-1)+"00";
				int index = temp.indexOf('.');
				row[i] = temp.substring(0, index+3);
			}
			
			return row;
			
		} else {
			
			return row;
		}
	}

	private static float[] sortArray(float[] array) {

		float[] tempData = new float[array.length];
		for(int i=0; i<tempData.length; i++) {
			tempData[i] = array[i];
		}

		for(int j=1; j<tempData.length; j++) {

			for(int i=0; i<tempData.length-j; i++) {

				float temp = tempData[i];
				if(tempData[i] < tempData[i+1]) {
					tempData[i] = tempData[i+1];
					tempData[i+1] = temp;
				}
			}
		}
		return tempData;
	}
	
	private static long[] getXArray(List<Record> rList) {
		
		long[] xArray = new long[rList.size()];
		for(int i=0; i<rList.size(); i++){
			
			xArray[i] = rList.get(i).getMillis();
		}
		return xArray;
	}
	
	private static float[] getYArray(List<Record> rList) {
		
		float[] yArray = new float[rList.size()];
		for(int i=0; i<rList.size(); i++) {
			
			yArray[i] = rList.get(i).getValue();
		}
		return yArray;
	}
	
	public static List<ViewPoint> getPath(List<Record> rList, ViewPoint startP, ViewPoint endP, float[] margin, int startHour){
		
		float[] yArray = getYArray(rList);
		long[] xArray = getXArray(rList);
				
		ViewPoint start = new ViewPoint(startP);
		ViewPoint end = new ViewPoint(endP);
		
		float height = end.y - margin[0] - margin[1] - start.y;
	    float width = end.x - margin[2] - margin[3] - start.x;
	    ViewPoint rBP = new ViewPoint((end.x-margin[3]), (end.y-margin[1]));
	    
		float[] ySorted = sortArray(yArray);
		
		float max = ySorted[0];
		float min = ySorted[ySorted.length-1];
		
		// Equal values all sit at the bottom.
		float paramsY = (max > min) ? height/(max-min) : 0;
		// Pixels per millisecond across the hour window.
		float paramsX = width/(startHour*60*60*1000);
		
		List<ViewPoint> listP = new ArrayList<ViewPoint>();
		
		for(int i=0; i<yArray.length; i++) {
			
			// The list is newest first, so xArray[0] lands on the right edge and older readings
			// move left; with a 600-pixel width and 72 hours, a reading 36 hours older sits 300
			// pixels left.
			float xOffCenter = (xArray[0]-xArray[i])*paramsX;
			float yOffCenter = (yArray[i]-min)*paramsY;
			
			// Both offsets are subtracted because screen y grows downward, so min sits on the
			// bottom line and max at the top.
			ViewPoint p = rBP.add(-xOffCenter,
					 			  -yOffCenter);
			listP.add(p);
		}
		
		return listP;
	}
}
