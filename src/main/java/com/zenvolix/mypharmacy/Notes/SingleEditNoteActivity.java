/*
 * Hosts AddNoteFragment in the fragmentViewer container so that one existing note, chosen by the
 * "NoteID" extra, can be edited on its own screen.
 */
package com.zenvolix.mypharmacy.Notes;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.zenvolix.mypharmacy.R;

/*单独编辑备注
 *
 */
public class SingleEditNoteActivity extends AppCompatActivity implements AddNoteFragment.OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_edit_note);

        //显示添加备注Fragment
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();

        // An absent extra gives 0.
        int NoteID=this.getIntent().getIntExtra("NoteID",0);

        // Passes "4" and the id as a string as the fragment's first and last arguments, with the
        // middle two empty.
        fragmentTransaction.add(R.id.fragmentViewer,AddNoteFragment.newInstance("4","","",String.valueOf(NoteID)));
        fragmentTransaction.commit();
    }

    public void BtnBack_Click(View view){
        this.finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        String uriString = uri.toString();
        Log.v("ALPHA_DEBUG", uriString);
    }
}
