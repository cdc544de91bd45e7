package com.cynevex.coupon.utils;

import android.support.v4.app.Fragment;

/**
 * Subclasses implement cleanUp; it runs after the framework's onDestroy.
 */
public abstract class BaseFragment extends Fragment {
	
    @Override
    public void onDestroy(){
        super.onDestroy();
        cleanUp();
    }
 
    @Override
    public void onResume(){
        super.onResume();
    }
    
    /*
     * Called from onDestroy to release what the fragment holds.
     **/
    public abstract void cleanUp();
}
