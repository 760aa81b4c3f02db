/*
 * Shows stored pressure readings from the last 72 hours as a list, newest first, each value
 * multiplied by the "unit" float extra, which defaults to 1 when absent. Both the back key and up
 * navigation finish the screen with the same left-to-right slide transition.
 */
package com.veltemex.barometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import java.util.List;

public class AtRecord extends Activity{
	
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_at_record);
		
		listView = (ListView) findViewById(R.id.listView);
		
		float unitP = getIntent().getFloatExtra("unit", 1);
		
		// 72 is the window in hours; readings older than that, and slots never written, are left
		// out of the list.
		List<Record> rList = UtChart.getRecordList(this, 72, unitP); 
		
		AdRecord adR = new AdRecord(this, rList);
		
		listView.setAdapter(adR);
		
		AtBar.flagAtRecord = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.at_record, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
	}
	
	@Override
	public Intent getParentActivityIntent() {
		
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		Intent intent = new Intent(this, AtBar.class);
		return intent;
	}
}
