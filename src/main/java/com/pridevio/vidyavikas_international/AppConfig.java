package com.pridevio.vidyavikas_international;

public class AppConfig {
    /** The fee server's base URL, ending in "/": the system property base.url, else this machine. */
    public String getBaseUrl() {
        // Read on every call, so a base.url set later, as the tests do, takes effect on the next
        // request.
        return System.getProperty("base.url", "http://localhost:8080/");
    }
}
