/*
 * Gathers what one outgoing protection call carries: connection values such as endpoint, appId,
 * secret and timeout, client identity strings, four boolean flags, and collections of tags,
 * ProtectEvent rules, ProbeInfo probes and headers. Callers take a Builder from newBuilder, set or
 * add values in any order, then call build, and the private constructor reads each field back
 * through the Builder's static getters. Scalars are copied, but the lists and map are handed over
 * by reference, so the built request and its builder share those collections.
 */
package com.netease.htprotect.config.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProtectRequest {

    public final String channel;
    public final String endpoint;
    public final String secret;
    public final String appId;
    public final boolean debug;
    public final boolean retry;
    public final boolean async;
    public final boolean compress;
    public final String version;
    public final String userAgent;
    public final String locale;
    public final String sessionId;
    public final String deviceId;
    /**
     * Raw Map holding the keys and values stored by putHeader. It is never null because the
     * builder creates it, though it may be empty.
     */
    public final Map headers;
    public final List tags;
    public final List rules;
    public final List probes;
    /**
     * Boxed, so an unset timeout stays null rather than 0, and unboxing it without a null check
     * throws NullPointerException.
     */
    public final Long timeout;

    private ProtectRequest(Builder builder) {
        endpoint = Builder.getEndpoint(builder);
        appId = Builder.getAppId(builder);
        secret = Builder.getSecret(builder);
        channel = Builder.getChannel(builder);
        timeout = Builder.getTimeout(builder);
        version = Builder.getVersion(builder);
        sessionId = Builder.getSessionId(builder);
        deviceId = Builder.getDeviceId(builder);
        locale = Builder.getLocale(builder);
        userAgent = Builder.getUserAgent(builder);
        debug = Builder.isDebug(builder);
        compress = Builder.isCompress(builder);
        retry = Builder.isRetry(builder);
        async = Builder.isAsync(builder);
        // These four assignments take the builder's own collection objects, not copies. After
        // build, calls to addTag, addRule, addProbe or putHeader on the same builder also change
        // this request, and two requests built from one builder share the same lists and map.
        tags = Builder.getTags(builder);
        rules = Builder.getRules(builder);
        probes = Builder.getProbes(builder);
        headers = Builder.getHeaders(builder);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder {
        private String endpoint;
        private String appId;
        private String secret;
        private String channel;
        private Long timeout;
        private String version;
        private String sessionId;
        private String deviceId;
        private String userAgent;
        private String locale;
        /**
         * The boolean flags start false and keep that value unless their setter is called.
         */
        private boolean debug;
        private boolean compress;
        private boolean retry;
        private boolean async;
        /**
         * Created eagerly, so add and put calls never meet a null collection, and a request built
         * with nothing added gets empty collections, not null.
         */
        private List tags = new ArrayList<>();
        private List rules = new ArrayList<>();
        private List probes = new ArrayList<>();
        private Map headers = new HashMap<>();

        private Builder() {
        }

        public final Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public final Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public final Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public final Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public final Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public final Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public final Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public final Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        public final Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public final Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public final Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public final Builder setAsync(boolean async) {
            this.async = async;
            return this;
        }

        public final Builder setRetry(boolean retry) {
            this.retry = retry;
            return this;
        }

        /**
         * Passing null clears a timeout set earlier.
         */
        public final Builder setTimeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Appends without checking for duplicates or null, so adding "a" twice leaves a list of
         * size 2.
         */
        public final Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        public final Builder addRule(ProtectEvent rule) {
            rules.add(rule);
            return this;
        }

        public final Builder addProbe(ProbeInfo probe) {
            probes.add(probe);
            return this;
        }

        /**
         * Null keys are dropped silently, while a null value is stored. A repeated key replaces
         * the earlier value, so putHeader("k","1") then putHeader("k","2") leaves {k=2}.
         */
        public final Builder putHeader(String key, String value) {
            if (key != null) {
                headers.put(key, value);
            }
            return this;
        }

        public ProtectRequest build() {
            return new ProtectRequest(this);
        }

        public static String getEndpoint(Builder builder) {
            return builder.endpoint;
        }

        public static boolean isDebug(Builder builder) {
            return builder.debug;
        }

        public static boolean isAsync(Builder builder) {
            return builder.async;
        }

        public static String getVersion(Builder builder) {
            return builder.version;
        }

        public static boolean isRetry(Builder builder) {
            return builder.retry;
        }

        public static List getRules(Builder builder) {
            return builder.rules;
        }

        public static List getProbes(Builder builder) {
            return builder.probes;
        }

        public static List getTags(Builder builder) {
            return builder.tags;
        }

        public static boolean isCompress(Builder builder) {
            return builder.compress;
        }

        public static String getUserAgent(Builder builder) {
            return builder.userAgent;
        }

        public static Map getHeaders(Builder builder) {
            return builder.headers;
        }

        public static String getSessionId(Builder builder) {
            return builder.sessionId;
        }

        public static String getSecret(Builder builder) {
            return builder.secret;
        }

        public static String getAppId(Builder builder) {
            return builder.appId;
        }

        public static String getChannel(Builder builder) {
            return builder.channel;
        }

        public static Long getTimeout(Builder builder) {
            return builder.timeout;
        }

        public static String getDeviceId(Builder builder) {
            return builder.deviceId;
        }

        public static String getLocale(Builder builder) {
            return builder.locale;
        }
    }

}
