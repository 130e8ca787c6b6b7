/*
 * One-method callback mapping a long descriptor to a boolean; Android.startTun receives it too.
 */
package meng.android;

public interface TunnelProtector {
    boolean protect(long fd);
}
