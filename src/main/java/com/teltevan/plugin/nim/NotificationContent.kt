package com.teltevan.plugin.nim

/**
 * The JSON content of a notification that sendNotification sends: the id of the message it is
 * about.
 */
class NotificationContent(val messageId: String)
