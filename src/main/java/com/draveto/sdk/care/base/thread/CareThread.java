/*
 * Two process-wide executors, created when the class loads: one capped at four threads, one that
 * grows threads on demand.
 */
package com.draveto.sdk.care.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared thread pools of the SDK.
 */
public class CareThread {

    public static final ExecutorService fixedPool = Executors.newFixedThreadPool(4);

    public static final ExecutorService cachedPool = Executors.newCachedThreadPool();
}
