/*
 * Draws a line chart of pressure points onto a custom view, assembled through the nested Builder,
 * which copies bounds and margins and collects labels and points. Construction derives the
 * plot-area corners from bounds and margins, and every drawing step measures from those corners.
 * Each draw paints the axes, the dashed grid, the labels and then the data polyline, so later
 * layers overlap earlier ones. The value axis and its labels sit on the right edge.
 */
package com.veltemex.barometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View{
	
	private Paint mAxisP, mGridP, mXLabelP, mYLabelP, mPathP;
    
    //column (x) and row (y) labels
    private String[] column, row;
    
    //bounds of the whole chart
    private ViewPoint startP, endP;
    
    //margins: top, bottom, left, right
    private float[] margin = new float[4];
    
    //bottom-left, top-left and bottom-right corners of the plot area
    private ViewPoint cP, lUP, rBP;
    
    private List<ViewPoint> listP = new ArrayList<ViewPoint>();

    private LineChart(Builder builder){
    	
        super(builder.context);
        this.endP = builder.endP;
        this.column = builder.column;
        this.row = builder.row;
        this.startP = builder.startP;
        this.margin = builder.margin;
        this.listP = builder.listP;
        // init must run after every field above is set, because initAxis reads startP, endP and
        // margin.
        init();
    }
    
    private void init() {
    	
        mAxisP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisP.setStyle(Paint.Style.FILL);
        mAxisP.setTextSize(10);
        mAxisP.setStrokeWidth(3);
        mAxisP.setColor(0xFF006400);
        
        mGridP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridP.setStyle(Paint.Style.FILL);
        mGridP.setTextSize(10);
        mGridP.setStrokeWidth(1);
        mGridP.setColor(0xFF006400);
        mGridP.setPathEffect(new DashPathEffect(new float[]{10, 16},0));
        
        mXLabelP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelP.setStyle(Paint.Style.FILL);
        mXLabelP.setTextSize(15);
        mXLabelP.setStrokeWidth(3);
        mXLabelP.setColor(Color.WHITE);
        
        mYLabelP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYLabelP.setStyle(Paint.Style.FILL);
        mYLabelP.setTextSize(15);
        mYLabelP.setStrokeWidth(3);
        mYLabelP.setColor(Color.WHITE);
        
        mPathP = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPathP.setStyle(Paint.Style.FILL);
        mPathP.setTextSize(15);
        mPathP.setStrokeWidth(3);
        mPathP.setColor(Color.WHITE);
        
        initAxis();
    }
    
    private void initAxis() {
    	
    	// For example bounds (0,0)-(600,400) with margins top 20, bottom 40, left 10, right 60
    	// give cP (10,360), lUP (10,20) and rBP (540,360).
    	cP = new ViewPoint((startP.x+margin[2]), (endP.y-margin[1]));
    	lUP = new ViewPoint((startP.x+margin[2]), (startP.y+margin[0]));
    	rBP = new ViewPoint((endP.x-margin[3]), (endP.y-margin[1]));
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    	
        // The requested measure specs are ignored; the view asks for exactly endP's coordinates,
        // so endP also serves as the view size.
        setMeasuredDimension((int)endP.x, (int)endP.y);
        // Label text scales with chart height: a 340-pixel-tall chart gets 20-pixel time labels
        // and about 16.2-pixel value labels.
        mXLabelP.setTextSize((endP.y-startP.y)/17);
        mYLabelP.setTextSize((endP.y-startP.y)/21);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
    	
    	drawAxisXY(canvas);
        drawGrid(canvas);
        drawLabel(canvas);
        drawData(canvas);
        
    }
    
    private void drawData(Canvas canvas) {
    	
    	// With fewer than two points no segment is drawn.
    	for(int i=0; i<listP.size()-1; i++) {
    		canvas.drawLine(listP.get(i).x, listP.get(i).y, 
    						listP.get(i+1).x, listP.get(i+1).y, mPathP);
    	}
    }
    
    private void drawAxisXY(Canvas canvas) {
    	
    	canvas.drawLine(rBP.x, rBP.y, rBP.x, lUP.y, mAxisP);
    	canvas.drawLine(cP.x, cP.y, rBP.x, rBP.y, mAxisP);
    }
    
    private void drawGrid(Canvas canvas) {
    	
    	for(int i=0; i<column.length; i++) {
    		// Vertical lines sit at i/column.length of the plot width from the left edge; the
    		// right edge itself is covered by the axis line.
    		canvas.drawLine(cP.x+i*(rBP.x-cP.x)/column.length, cP.y, 
							cP.x+i*(rBP.x-cP.x)/column.length, lUP.y, mGridP);
    	}
    	
    	for(int i=0; i<3; i++){
    		// Three horizontal lines: bottom, middle and top of the plot area.
    		canvas.drawLine(rBP.x, rBP.y-i*(cP.y-lUP.y)/2, cP.x, rBP.y-i*(cP.y-lUP.y)/2, mGridP);
    	}
    }
    
    private void drawLabel(Canvas canvas) {
    	
    	for(int i=0; i<column.length; i++) {
    		// Label i is placed i/column.length of the width left of the right axis, shifted 15
    		// pixels left, with its baseline on the bottom bound.
    		canvas.drawText(column[i], rBP.x-i*(rBP.x-cP.x)/column.length-15, endP.y, mXLabelP);
    	}
    	
    	for(int i=0; i<row.length; i++) {
    		// Value labels climb by 9/20 of the plot height each, so three labels sit 0, 45 and 90
    		// percent up, right of the axis.
    		canvas.drawText(row[i], rBP.x+2, rBP.y-i*(cP.y-lUP.y)*9/20, mYLabelP);
    	}
    }   
    
    public static class Builder {

        private Context context; 
        private List<ViewPoint> listP = new ArrayList<ViewPoint>();
        private String[] column, row;
        private ViewPoint startP, endP;
        //margins: top, bottom, left, right
        private float[] margin = new float[4];
        
        /**
         * Corners are copied and exactly four margin entries are read, so margin needs at least
         * four elements.
         */
        public Builder(Context context, ViewPoint startP, ViewPoint endP, float[] margin){
        	
        	this.context = context;
            this.startP = new ViewPoint(startP);
            this.endP = new ViewPoint(endP);
            for(int i=0; i<4; i++){
                this.margin[i] = margin[i];
            }
        }
        
        public Builder columnLabel(String[] columnName) {
        	
        	this.column = columnName;
        	return this;
        }
        
        public Builder rowLabel(String[] rowName) {
        	
        	this.row = rowName;
        	return this;
        }
        
        public Builder path(Path mPath){
        	
            new Path(mPath);
            return this;
        }
        
        public Builder listPoint(List<ViewPoint> listPoint) {
        	
        	// Points are appended, so repeated calls accumulate rather than replace.
        	for(int i=0; i<listPoint.size(); i++) {
        		listP.add(listPoint.get(i));
        	}
            return this;
        }
        
        public LineChart build(){
        	
            return new LineChart(this);
        }
    }
}
