package com.renriren.nis.efiling.offlinesigningtool.config;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.shell.Input;
import org.springframework.shell.Shell;
import org.springframework.shell.jline.InteractiveShellApplicationRunner;

/**
 * Runs the command words given on the command line once through the shell and ends the program,
 * e.g. "sign ks.p12 secret a.xml,b.xml". Without command words the interactive prompt comes as usual.
 */
@Order(InteractiveShellApplicationRunner.PRECEDENCE - 2)
public class ExampleCommandLineRunner implements CommandLineRunner {

   private final Logger                  logger = LoggerFactory.getLogger(getClass());

   private final Shell                   shell;

   private final ConfigurableEnvironment environment;

   private final ApplicationContext      context;

   private final String                  port;

   public ExampleCommandLineRunner(Shell shell, ConfigurableEnvironment environment, ApplicationContext context,
            String port)
   {
      this.shell = shell;
      this.environment = environment;
      this.context = context;
      this.port = port;
   }

   @Override
   public void run(String... args) throws Exception
   {
      // Spring Boot options (--server.port=9090) and Spring Shell @script arguments are not command
      // words.
      List<String> words = Arrays.stream(args)
               .filter(w -> !w.startsWith("--") && !w.startsWith("@"))
               .collect(Collectors.toList());
      if (words.isEmpty()) {
         logger.info(String.format("Sign page: http://localhost:%s/sign", port));
         return;
      }
      logger.info("Start ExampleCommandLineRunner.run");
      // Non-interactive, the shell rethrows a failed command, which ends the run with a non-zero
      // status through the ExitCodeExceptionMapper.
      InteractiveShellApplicationRunner.disable(environment);
      Iterator<Input> inputs = List.<Input>of(new Input() {
         @Override
         public String rawText()
         {
            return String.join(" ", words);
         }

         @Override
         public List<String> words()
         {
            return words;
         }
      }).iterator();
      shell.run(() -> inputs.hasNext() ? inputs.next() : null);
      logger.info("End ExampleCommandLineRunner.run");
      // The web server has started too, so the program ends here by itself.
      System.exit(SpringApplication.exit(context));
   }

}
