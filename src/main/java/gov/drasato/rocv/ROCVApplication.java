/*
 * Holds process-wide state shared by every activity: the writable user database, the private
 * preferences, a cache of TargetVariant objects, the current VehicleSet and the attached
 * TabsActivity. onCreate opens the database first, because the step that restores the saved set
 * queries it. It then loads the preferences and launches SplashActivity. Callers set the
 * cache-ready flag through setCacheInitState, and clearCacheCallbacks honours it.
 */
package gov.drasato.rocv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import gov.drasato.rocv.util.UserDBOpenHelper;

import java.util.Hashtable;

public class ROCVApplication extends Application {

    private SQLiteDatabase mUserDB;
    private SharedPreferences mPref;
    private Hashtable<String, TargetVariant> mTargetCache;
    private TabsActivity mTabsActivity;
    private VehicleSet mCurSet;
    /**
     * This flag is false until a caller sets it, and while it is false clearCacheCallbacks skips
     * the cache.
     */
    private boolean bTargetCacheInitialized;

    @Override
    public void onCreate(){

        // This must run before the sets query below, which uses mUserDB.
        openUserDB();

        mPref = this.getSharedPreferences("ROCV.pref", Context.MODE_PRIVATE);

        mTargetCache = new Hashtable<String, TargetVariant>();

        bTargetCacheInitialized = false;
        Log.v("ROCV", "ROCVApplication onCreate");
        super.onCreate();

        // Initialize selected VehicleSet
        String setID = mPref.getString(ROCV.PREF_SET, null);
        // With no saved id, mCurSet stays null.
        if (setID != null) {
            SQLiteCursor selectedSet =
                (SQLiteCursor) mUserDB.rawQuery("select * from sets where _id=?", new String[] { setID });
            // If the saved id no longer matches a row, moveToFirst returns false and mCurSet stays
            // null. The cursor is closed in both cases.
            if (selectedSet.moveToFirst())
                mCurSet = new VehicleSet(selectedSet);
            selectedSet.close();
        }

        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
        startActivity(new Intent(this, SplashActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openUserDB(){
        //Open/Create UserDatabase
        UserDBOpenHelper userDBOH = new UserDBOpenHelper(getApplicationContext());
        // getWritableDatabase lets the helper create or upgrade the schema before returning.
        mUserDB = userDBOH.getWritableDatabase();
    }

    public void clearCacheCallbacks(){
        //Clear the drawable callbacks held by the cached target icons
        if (bTargetCacheInitialized) {
            for (TargetVariant t : mTargetCache.values()) {
                    // A Drawable's callback points at the view it was last drawn in. Clearing it
                    // keeps the cached icons from holding on to views of closed screens.
                    t.getIcon().setCallback(null);
            }
        }
    }

    public void setCurSet(VehicleSet curSet){
        mCurSet = curSet;
    }
    public String getUserName(){
        //Only a single "default" user is supported
        return getString(R.string.default_user);
    }
    public SQLiteDatabase getUserDB(){
        return mUserDB;
    }
    public SharedPreferences getPref(){
        return mPref;
    }
    public Hashtable<String,TargetVariant> getTargetCache(){
        return mTargetCache;
    }
    public VehicleSet getCurSet(){
        return mCurSet;
    }

    public boolean isTargetCacheInitialized(){
        return bTargetCacheInitialized;
    }
    public void setCacheInitState(boolean state){
        bTargetCacheInitialized = state;
    }

	public TabsActivity getTabActivity(){
		return mTabsActivity;
	}
	
	/**
	 * getTabActivity returns null until this method has been called.
	 */
	public void attachTabActivity(TabsActivity tabsActivity){
		mTabsActivity = tabsActivity;
	}
	
}
