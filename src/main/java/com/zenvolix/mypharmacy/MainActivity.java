/*
 * Hosts one fragment at a time in the fragmentViewer container, starting with the news page, and
 * swaps it when a tab button is clicked; two of the buttons start separate activities instead. It
 * also acts as the interaction listener that four fragment classes require of their host, logging
 * each URI they report.
 */
package com.zenvolix.mypharmacy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.zenvolix.mypharmacy.News.NewsOthersFragment;
import com.zenvolix.mypharmacy.Notes.NoteContactFragment;
import com.zenvolix.mypharmacy.Notes.NoteListActivity;
import com.zenvolix.mypharmacy.Order.OrderCurrentFragment;
import com.zenvolix.mypharmacy.Reminder.ReminderTodayFragment;
import com.zenvolix.mypharmacy.Setting.FamilyAddActivity;

/*
 *启动页：切换各个页面
 */
public class MainActivity extends AppCompatActivity implements NewsOthersFragment.OnFragmentInteractionListener,
        NoteContactFragment.OnFragmentInteractionListener, OrderCurrentFragment.OnFragmentInteractionListener,
        ReminderTodayFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs only on first creation: after a recreation the fragment manager restores the shown
        // fragment itself, and replacing it here would swap that page for a fresh news one.
        if (savedInstanceState == null) {
            ShowFragment(NewsOthersFragment.newInstance("", ""));
        }
    }

    private void ShowFragment(Fragment fragment) {
        // Not added to the back stack, so Back leaves the activity instead of stepping back
        // through tabs; commit applies the change later on the main looper, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentViewer, fragment).commit();
    }

    public void BtnTab_Click(View view) {
        switch (view.getId()) {
            case R.id.BtnNews:
                ShowFragment(NewsOthersFragment.newInstance("", ""));
                break;
            case R.id.BtnContacts:
                // Contacts and Important open the same fragment class, told apart only by the
                // first argument, "1" or "2".
                ShowFragment(NoteContactFragment.newInstance("1", ""));
                break;
            case R.id.BtnImportant:
                ShowFragment(NoteContactFragment.newInstance("2", ""));
                break;
            case R.id.BtnOrder:
                ShowFragment(OrderCurrentFragment.newInstance("", ""));
                break;
            case R.id.BtnReminder:
                ShowFragment(ReminderTodayFragment.newInstance("", ""));
                break;
            case R.id.BtnNotes:
                startActivity(new Intent(this, NoteListActivity.class));
                break;
            case R.id.BtnFamilyAdd:
                startActivity(new Intent(this, FamilyAddActivity.class));
                break;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.v(getString(R.string.debug_words), uri.toString());
    }
}
