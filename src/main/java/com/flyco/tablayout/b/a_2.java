package com.flyco.tablayout.b;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class a_2 {
    private ArrayList<Fragment> b;
    private FragmentManager a;
    private int c;

    /**
     * Each fragment gets its own committed transaction: only the fragment at index is shown, every
     * other is hidden, then c records index.
     */
    public void a(int index) {
        for (int i = 0; i < b.size(); i++) {
            FragmentTransaction beginTransaction = this.a.beginTransaction();
            Fragment fragment = b.get(i);
            if (i==index) {
                beginTransaction.show(fragment);
            } else {
                beginTransaction.hide(fragment);
            }
            beginTransaction.commit();
        }
        c = index;
    }
}
