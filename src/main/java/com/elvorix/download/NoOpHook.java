package com.elvorix.download;

/**
 * 阻断实现(空操作)
 */
final class NoOpHook implements Hook {

    /**
     * 空操作
     */
    public final void invoke() {
    }
}
