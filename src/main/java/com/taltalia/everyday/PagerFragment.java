/*
 * Base fragment for the four bottom pages. createPage maps indexes 1 to 4 to their subclasses and
 * stores the index in the arguments under ARG_PAGE, so onCreate can read it back when the system
 * recreates the fragment from its arguments. The selected flag is set for page 1 at creation and
 * later toggled by select and deselect.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PagerFragment extends Fragment {

    protected int pageIndex;
    protected ViewGroup container;
    protected boolean selected = false;

    /**
     * Only 1 to 4 yield a page; any other index leaves fragment null, and the assignment after the
     * branches throws NullPointerException.
     */
    public static PagerFragment createPage(int pageIndex) {
        PagerFragment fragment = null;
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", pageIndex);
        if(pageIndex == 1){
            fragment = new PerDayFragment();
            fragment.selected = true;
        }else if(pageIndex == 2){
            fragment = new CoachFragment();
        }else if(pageIndex == 3){
            fragment = new GymFragment();
        }else if(pageIndex == 4){
            fragment = new MyFragment();
        }else{
        }
        fragment.pageIndex = pageIndex;
        fragment.setArguments(args);
        return fragment;
    }

    public void select(){
        selected = true;
    }

    public void deselect(){
        selected = false;
    }

    /**
     * No-op by default; subclasses with inner tabs override it.
     */
    public void onTabSelected(int tabIndex){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null here only for fragments built through createPage.
        pageIndex = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
