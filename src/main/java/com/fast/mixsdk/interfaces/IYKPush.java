/*
 * Contract for push notifications: add, remove or clear notifications by job id, plus UDPPush and
 * a hasMethod query.
 */
package com.fast.mixsdk.interfaces;

public interface IYKPush {
    boolean hasMethod(String method);

    void addNotify(String content, String delay, String jobId);

    void cleanAllNotify();

    void removeNotify(String jobId);

    void UDPPush(String serviceIp, String servicePort, String userName);
}
