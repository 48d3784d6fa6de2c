/*
 * JPA attribute converter that stores a Notification as a JSON string column and reads it back,
 * sharing one static Jackson ObjectMapper.
 */
package com.vellalio.notifront.common.jpa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vellalio.notifront.notification.model.Notification;

import jakarta.persistence.AttributeConverter;

import org.springframework.stereotype.Component;

@Component
public class NotificationConverter implements AttributeConverter<Notification, String> {

  private static ObjectMapper om = new ObjectMapper();

  @Override
  public String convertToDatabaseColumn(Notification attribute) {
    try {
      return om.writeValueAsString(attribute);
    } catch (JsonProcessingException e) {
      // Jackson's checked exception is wrapped as unchecked, since the AttributeConverter methods
      // declare none.
      throw new RuntimeException(e);
    }
  }

  @Override
  public Notification convertToEntityAttribute(String dbData) {
    try {
      // The stored text must map onto Notification, and malformed JSON fails the same way as
      // writing.
      return om.readValue(dbData, Notification.class);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

}
