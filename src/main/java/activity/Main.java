/*
 * Hosts three tabs: news (tag3, MainActivity), route (tag1, RouteList) and chart (tag2, Chart).
 * When the launching intent carries the extra tab=tag3, as the cloud-message notification's intent
 * does, it switches to the news tab. The check runs in onCreate and again in onResume, so coming
 * back to the activity selects news again for such an intent.
 */
package activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.example.gpslogger.R;

public class Main  extends TabActivity {
 
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mainwithtab);
    TabHost tabHost = getTabHost();
    TabHost.TabSpec tabSpec;
    //вкладка Новости
    tabSpec = tabHost.newTabSpec("tag3");
    tabSpec.setIndicator("Новости");
    tabSpec.setContent(new Intent(this, MainActivity.class));
    tabHost.addTab(tabSpec);
    //вкладка Маршрут
    tabSpec = tabHost.newTabSpec("tag1");
    tabSpec.setIndicator("Маршрут");
    tabSpec.setContent(new Intent(this, RouteList.class));
    tabHost.addTab(tabSpec);

    //вкладка График
    tabSpec = tabHost.newTabSpec("tag2");
    tabSpec.setIndicator("График");
    tabSpec.setContent(new Intent(this, Chart.class));
    tabHost.addTab(tabSpec);
    ChangeActiveTab(tabHost);

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                 @Override
                 public void onTabChanged(String tabId)
                 {
                 }
             });
    }
    
    @Override
    public void onResume() {
    	           super.onResume();
    		   TabHost tabHost = getTabHost();

    	           ChangeActiveTab(tabHost);
    }
    
    /**
     * Only tag3 is honoured; any other or missing value leaves the current tab unchanged.
     */
    private void ChangeActiveTab(TabHost tabHost){
        Intent intent = getIntent();
        String tab = intent.getStringExtra("tab");

    	if (tab!=null)
            if (tab.equals("tag3")) tabHost.setCurrentTabByTag("tag3");
    }
}
