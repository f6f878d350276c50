/*
 * Describes one protection setting: a name, an on/off flag, a url, a string value and an int type
 * fixed when its Builder is created. Both newBuilder and Builder.build are private, so instances
 * can only be produced by code inside ProtectConfig itself. The constructor copies the builder's
 * fields through the static getters.
 */
package com.netease.htprotect.config.model;

public final class ProtectConfig {

    public final String name;
    public final boolean enabled;
    public final String url;
    public final int type;
    public final String value;

    private ProtectConfig(Builder builder) {
        this.name = Builder.getName(builder);
        this.enabled = Builder.isEnabled(builder);
        this.url = Builder.getUrl(builder);
        this.type = Builder.getType(builder);
        this.value = Builder.getValue(builder);
    }

    private static Builder newBuilder(int type) {
        return new Builder(type);
    }

    public final static class Builder {
        private String name;
        private boolean enabled;
        /**
         * Final and set only in the constructor, so a builder's type cannot change after
         * newBuilder(type). Nothing checks it against the TYPE_ constants, so any int is kept.
         */
        private final int type;
        private String value;
        private String url;

        private Builder(int type) {
            this.type = type;
        }

        public final Builder setSwitch(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Stores configId into name, which the constructor copies into ProtectConfig.name.
         */
        public final Builder setMode(String configId) {
            this.name = configId;
            return this;
        }

        public final Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public final Builder setValue(String value) {
            this.value = value;
            return this;
        }

        private ProtectConfig build() {
            return new ProtectConfig(this);
        }

        public static String getName(Builder builder) {
            return builder.name;
        }

        public static String getUrl(Builder builder) {
            return builder.url;
        }

        public static boolean isEnabled(Builder builder) {
            return builder.enabled;
        }

        public static int getType(Builder builder) {
            return builder.type;
        }

        public static String getValue(Builder builder) {
            return builder.value;
        }
    }

    /**
     * Named values 1 to 4 that can be passed as the type to newBuilder.
     */
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

}
