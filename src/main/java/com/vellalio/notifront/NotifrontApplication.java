/*
 * Boots the Spring application, enabling scanning for configuration-property classes and the
 * running of scheduled methods.
 */
package com.vellalio.notifront;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@ConfigurationPropertiesScan
@EnableScheduling
public class NotifrontApplication {

	public static void main(String[] args) {
		// Spring builds the context from this class's package and starts the app.
		SpringApplication.run(NotifrontApplication.class, args);
	}

}
