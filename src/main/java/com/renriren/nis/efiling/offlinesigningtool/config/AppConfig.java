/*
 * Provides the Spring beans that locate the tool's directory on disk, start the command-line
 * runner and turn shutdown exceptions into process exit codes. The String bean named
 * "executionLocation" is the directory that SignFilesServiceImpl injects by that name and uses as
 * the root for its "signed" output folder.
 */
package com.renriren.nis.efiling.offlinesigningtool.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeExceptionMapper;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.shell.ExitRequest;
import org.springframework.shell.Shell;

@Configuration
public class AppConfig {

   @Autowired
   private Shell				shell;

   @Autowired
   private ApplicationContext	context;

   /**
    * Placeholder without a default, so startup fails if server.port is not set in any property
    * source.
    */
   @Value("${server.port}")
   private String				port;

   /**
    * @return this method finds the execution location of the tool jar
    */
   @Bean(name = "executionLocation")
   public String getExecutionLocation()
   {
      // ApplicationHome resolves the directory that holds the jar or class files containing this
      // class, so the location follows where the tool is actually run from.
      ApplicationHome home = new ApplicationHome(getClass());
      return home.getDir().getPath();
   }

   @Bean
   public CommandLineRunner exampleCommandLineRunner(ConfigurableEnvironment environment)
   {
      return new ExampleCommandLineRunner(shell, environment, context, port);
   }

   @Bean
   public ExitCodeExceptionMapper exitCodeExceptionMapper() {
      return exception -> {
         Throwable e = exception;
         // Walks the cause chain: a wrapper exception whose cause is an ExitRequest with status 2
         // yields exit code 2, while a chain with no ExitRequest anywhere yields 1.
         while (e != null && !(e instanceof ExitRequest)) {
            e = e.getCause();
         }
         return e == null ? 1 : ((ExitRequest) e).status();
      };
   }

}
