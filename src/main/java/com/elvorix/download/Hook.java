package com.elvorix.download;

/**
 * 阻断器 (Hook)
 */
public interface Hook {

    /**
     * 空操作
     */
    public static final Hook NO_OP= new NoOpHook();

    /**
     * 执行阻断
     */
    public void invoke();
}
