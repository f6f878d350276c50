/*
 * Immutable holder of one name string, set once in the constructor.
 */
package com.netease.htprotect.config.model;

/** ProtectRequest 的规则项 */
public final class ProtectEvent {

    public final String name;

    public ProtectEvent(String name) {
        this.name = name;
    }
}
