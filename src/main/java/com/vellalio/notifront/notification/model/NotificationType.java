/*
 * Kinds of notification; a subclass passes its kind to the parent constructor.
 */
package com.vellalio.notifront.notification.model;

public enum NotificationType {
  KAKAOTALK,
  SMS,
  EMAL,
  ;
}
