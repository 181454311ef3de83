/*
 * Help page with three tappable rows. One opens a video through whatever app handles a VIEW intent
 * for its web address, one starts the intro slider activity, and one has an empty handler. Rows
 * and listeners are wired in onViewCreated from the freshly inflated view, so they do not depend
 * on the activity's view tree.
 */
package com.velvevex.smartlock.UserInterface.AppSettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;

public class HelpFragment extends BaseFragment {

    LinearLayout lytIntro, lytYouTube,lytQuickIntro;
    /**
     * Web address of the help video, parsed into a Uri each time the YouTube row is tapped.
     */
    String youtubeVideoURL= "https://www.youtube.com/watch?v=0YGxPSq-_L8";

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_help, container, false);
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        lytIntro = (LinearLayout) view.findViewById(R.id.lytIntro);
        lytYouTube = (LinearLayout) view.findViewById(R.id.lytYouTube);
        lytQuickIntro = (LinearLayout)view.findViewById(R.id.lytQuickIntro);

        lytIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        lytYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeVideoURL)));

            }
        });

        lytQuickIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the host activity as the Intent's context, so the slider opens as a new
                // activity on top of it.
                Intent intent = new Intent(getActivity(),IntroSliderActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Only flags the page active; unlike the other settings pages, this one has no translation
        // step.
        isAlive = true;

    }

}
