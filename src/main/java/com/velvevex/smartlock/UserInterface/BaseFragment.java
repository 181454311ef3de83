package com.velvevex.smartlock.UserInterface;

import androidx.fragment.app.Fragment;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;

/**
 * This is a base fragment class,
 * onBackPressed() in this class can be overridden
 * in fragments where the back press handling is needed.
 *
 * isAlive is managed in the fragment classes depending on lifecycle
 */

public class BaseFragment extends Fragment {

    /**
     * Subclasses set this true in onActivityCreated. It goes false on every pause and is not set
     * again on resume.
     */
    protected boolean isAlive = false;

    @Override
    public void onPause() {
        super.onPause();
        isAlive = false;
    }

    /**
     * Fragments that listen to the lock remove themselves in onPause; they are registered again
     * here. addObserver ignores one already registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof ICommunicationObserver)
            CommunicationManager.GetInstance().addObserver((ICommunicationObserver) this);
    }

    public void onBackPressed(){

    }

}
