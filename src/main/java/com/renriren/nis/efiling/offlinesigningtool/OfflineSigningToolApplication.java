/*
 * Starts the tool as a Spring Boot application and hands the command-line arguments to Spring.
 */
package com.renriren.nis.efiling.offlinesigningtool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OfflineSigningToolApplication {

    public static void main(String[] args)
    {
        SpringApplication.run(OfflineSigningToolApplication.class, args);
    }

}
