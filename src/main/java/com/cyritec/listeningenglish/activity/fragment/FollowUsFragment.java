/*
 * Shows buttons that open the app's social pages through ACTION_VIEW intents, choosing a Facebook
 * app link when that app is installed and a web link otherwise.
 */
package com.cyritec.listeningenglish.activity.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.cyritec.listeningenglish.R;

public class FollowUsFragment extends BaseFragment {

    public static FollowUsFragment newInstance() {
        return new FollowUsFragment();
    }

    @Override
    protected void setupViews(View view) {
        view.findViewById(R.id.follow_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://www.youtube.com/channel/UCexamplechannel000000000");
            }
        });

        view.findViewById(R.id.follow_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getFacebookUrl());
            }
        });

        view.findViewById(R.id.follow_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://twitter.com/ExampleAccount");
            }
        });
    }

    /**
     * Hands the address to whichever installed app handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Checks the Facebook app package: at or above a fixed version code it uses the facewebmodal
     * form that wraps the page's web address, below it the fb page form with the page name, and
     * when the package is not installed it falls back to the web address.
     */
    private String getFacebookUrl() {
        String uri = "https://www.facebook.com/examplepage";

        try {
            // Verifica se o aplicativo Facebook está instalado no dispositivo.
            if (getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                uri = "fb://facewebmodal/f?href=" + "https://www.facebook.com/examplepage";
            } else {
                uri = "fb://page/" + "examplepage";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Qualquer outro navegador instalado.
            uri = "https://www.facebook.com/examplepage";
        }

        return uri;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_follow_us;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
    }
}
