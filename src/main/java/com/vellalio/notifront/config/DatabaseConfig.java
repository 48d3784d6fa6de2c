/*
 * Turns on Spring Data JPA auditing so audited entity fields are filled in when entities are
 * saved.
 */
package com.vellalio.notifront.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@Configuration
@EnableJpaAuditing
public class DatabaseConfig {
}
