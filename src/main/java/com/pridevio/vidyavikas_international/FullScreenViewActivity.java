/*
 * Sets up the full-screen layout and its ViewPager, and copies the static
 * Parent_Showcase.showcaseData into showcaseText as a string. postImagesUrl is built from
 * appConfig's base URL when the activity object is constructed.
 */
package com.pridevio.vidyavikas_international;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class FullScreenViewActivity extends BaseActivity {
    private String showcaseText;
    private String postImagesUrl = appConfig.getBaseUrl() + "get-post-images.php";
    ArrayList<String> arrayList = new ArrayList<>();
    StringBuilder stringBuilder = new StringBuilder();
    private Parent_Showcase showcase;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);
        viewPager = findViewById(R.id.pager);
        showcase=new Parent_Showcase();
        // The data is read through the class rather than the showcase instance above, and a null
        // showcaseData throws here.
        showcaseText = Parent_Showcase.showcaseData.toString();
    }
}
