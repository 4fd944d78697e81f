package br.com.ralratro.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.ralratro.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "0.4.5";
    public static final String SERVER_URL = "https://media.signage-host.example";
    public static final String PANEL_URL = "signage-host.example/painel";
}
