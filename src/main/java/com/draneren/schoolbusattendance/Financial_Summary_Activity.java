/*
 * Hosts a two-tab pager that shows this month's and the last twelve months' financial summaries,
 * each in its own fragment. onCreate copies the user name, password, email and token from the
 * launching intent. It then attaches the adapter to the ViewPager and links the TabLayout so the
 * tabs take their titles from the adapter. Fragments can read the user name and token back through
 * the two getters, so those extras must be present for them to get non-null values. Any failure
 * during setup closes the activity.
 */
package com.draneren.schoolbusattendance;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import org.json.JSONObject;

public class Financial_Summary_Activity extends AppCompatActivity {

    ProgressDialog dialog_global;
    JSONObject json_global;
    String server_status_global;
    String service_global;
    int progressController=0;
    String date_global;
    String user_name_global, user_pass_global, user_email_global,token_global;
    /**
     * Gives the activity's PhpLogicPath helper.
     */
    PhpLogicPath phpLogicPath=new PhpLogicPath();


    private SectionsPagerAdapter_Admin sectionsPagerAdapter_admin;
    private ViewPager mViewPager_admin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_summary);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {

            // All four values come straight from the launching intent; a missing extra leaves its
            // field null.
            user_name_global=getIntent().getStringExtra("user_name");
            user_pass_global=getIntent().getStringExtra("user_pass");
            user_email_global=getIntent().getStringExtra("email");
            token_global=getIntent().getStringExtra("token");

            // Uses the support fragment manager, which keeps the pages' fragments, so getItem is
            // only asked for a page that has not been created yet.
            sectionsPagerAdapter_admin = new SectionsPagerAdapter_Admin(getSupportFragmentManager());

            mViewPager_admin = (ViewPager) findViewById(R.id.container_admin);

            mViewPager_admin.setAdapter(sectionsPagerAdapter_admin);

            TabLayout tabLayout_admin = (TabLayout) findViewById(R.id.tabs_admin);
            // The tabs are built from the adapter's page count and getPageTitle.
            tabLayout_admin.setupWithViewPager(mViewPager_admin);

            user_name_global = getIntent().getStringExtra("user_name");

        }

        catch (Exception ee){
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first_page, menu);
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the user name read from the intent in onCreate, or null if that extra was absent.
     */
    public String return_user_name(){

        return user_name_global;
    }

    /**
     * Returns the token read in onCreate, or null if the launching intent did not include it.
     */
    public String return_token(){

        return token_global;
    }

    /**
     * A non-static inner class, so it holds a reference to the enclosing activity.
     */
    public class SectionsPagerAdapter_Admin extends FragmentPagerAdapter {

        public SectionsPagerAdapter_Admin(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 maps to the this-month fragment and 1 to the twelve-month fragment;
            // getCount returns 2, so no other position is requested.
            switch (position) {

                case 0:

                    return new AB_Fragment_This_Month_Finance();

                case 1:

                    return new AB_Fragment_Twelve_Month_Finance();
            }

            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem, so tab 0 is "This Month" and tab 1 is
            // "Twelve Month".
            switch (position) {
                case 0:
                    return "This Month";
                case 1:
                    return "Twelve Month";
            }
            return null;
        }
    }

}
