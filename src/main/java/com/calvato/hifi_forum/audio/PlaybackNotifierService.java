package com.calvato.hifi_forum.audio;

import android.service.notification.NotificationListenerService;

/** 空实现：只作为通知使用权所需的监听服务。 */
public final class PlaybackNotifierService extends NotificationListenerService {}
