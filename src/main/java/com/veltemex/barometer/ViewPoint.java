/*
 * Immutable pair of float coordinates; add returns a shifted copy instead of changing the point.
 */
package com.veltemex.barometer;

public class ViewPoint {

	public final float x, y;
    
    public ViewPoint(float x, float y){
    	
        this.x = x;
        this.y = y;
    }
    
    public ViewPoint(ViewPoint p){
    	
        this.x = p.x;
        this.y = p.y;
    }
    
    public ViewPoint add(float alt_x, float alt_y){
    	
        return new ViewPoint(x+alt_x, y+alt_y);
    }
}
