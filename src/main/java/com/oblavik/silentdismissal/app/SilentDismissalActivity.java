/*
 * Base activity that grabs the shared preferences and a counted handle to the application database
 * in onCreate, and releases that handle in onDestroy.
 */
package com.oblavik.silentdismissal.app;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

public class SilentDismissalActivity extends ActionBarActivity {

    protected SharedPreferences mSharedPreferences;
    protected SQLiteDatabase mSilentDismissalDatabase;
    protected SilentDismissal mSilentDismissalApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSilentDismissalApplication = ((SilentDismissal) getApplication());
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Raises the application's request counter. The closeDb in onDestroy is its matching
        // release.
        mSilentDismissalDatabase = mSilentDismissalApplication.getSilentDimissalDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSilentDismissalApplication.closeDb();
    }

}
