/*
 * Carries SDK settings from BookConfigBuilder to BookManager.configure. Each setter stores one
 * value and returns the builder for chaining, and build copies every builder field into a new
 * BookConfig. Any field never set stays null, and configure skips null or empty values, so the
 * manager keeps whatever it held before for those settings.
 */
package jalrorix.booksdk;

import java.io.File;

import okhttp3.OkHttpClient;

public class BookConfig {

    /**
     * Fields are package-private so BookManager.configure, in the same package, can read them
     * directly; there are no getters.
     */
    String appId;
    String secret;
    String serverUrl;
    File booksDir;
    File cacheDir;
    OkHttpClient httpClient;
    String token;

    public BookConfig(BookConfigBuilder builder) {
        this.appId = builder.appId;
        this.secret = builder.secret;
        this.serverUrl = builder.serverUrl;
        this.booksDir = builder.booksDir;
        this.cacheDir = builder.cacheDir;
        this.httpClient = builder.httpClient;
        this.token = builder.token;
    }

    public static class BookConfigBuilder {

        private String appId;
        private String secret;
        private String serverUrl;
        private File booksDir;
        private File cacheDir;
        private OkHttpClient httpClient;
        private String token;

        /**
         * Each call makes a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public BookConfig build() {
            return new BookConfig(this);
        }

        public BookConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public BookConfigBuilder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public BookConfigBuilder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public BookConfigBuilder setBooksDir(File booksDir) {
            this.booksDir = booksDir;
            return this;
        }

        public BookConfigBuilder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public BookConfigBuilder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public BookConfigBuilder setToken(String token) {
            this.token = token;
            return this;
        }
    }
}
