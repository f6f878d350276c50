/*
 * Holds one fixed set of request-shaped strings (host, token, method, path, header and body),
 * assembled through a fluent Builder. Callers get a Builder from newBuilder, chain the setters in
 * any order, then call build. The private constructor copies each value out through the static
 * getters. Any field never set stays null, and no value is checked.
 */
package com.netease.htprotect.config.model;

public final class ProbeInfo {

    public final String host;
    public final String token;
    public final String method;
    public final String path;
    public final String header;
    public final String body;

    /**
     * Reads the builder once. Strings are immutable, so later setter calls on the same builder do
     * not alter an instance already built, and one builder can yield several differing instances.
     */
    private ProbeInfo(Builder builder) {
        host = Builder.getHost(builder);
        path = Builder.getPath(builder);
        method = Builder.getMethod(builder);
        header = Builder.getHeader(builder);
        body = Builder.getBody(builder);
        token = Builder.getToken(builder);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private String host;
        private String token;
        private String method;
        private String path;
        private String header;
        private String body;

        /**
         * Private, so newBuilder is the only way to obtain a Builder.
         */
        private Builder() {
        }

        public final Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public final Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public final Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public final Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public final Builder setHeader(String header) {
            this.header = header;
            return this;
        }

        public final Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public ProbeInfo build() {
            return new ProbeInfo(this);
        }

        /**
         * These static accessors let the outer constructor read the builder's private state, and
         * they return each value as stored, null included.
         */
        public static String getHost(Builder builder) {
            return builder.host;
        }

        public static String getToken(Builder builder) {
            return builder.token;
        }

        public static String getMethod(Builder builder) {
            return builder.method;
        }

        public static String getPath(Builder builder) {
            return builder.path;
        }

        public static String getHeader(Builder builder) {
            return builder.header;
        }

        public static String getBody(Builder builder) {
            return builder.body;
        }
    }

}
