package com.pridevio.vidyavikas_international;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected AppConfig appConfig = new AppConfig();
}
