/*
 * Provides a Spring Shell "sign" command that signs form files given as local paths. It uses the
 * same SignFilesService as the web controller. Each path is read fully into an in-memory
 * MockMultipartFile, so the service receives the same input type as a browser upload. The command
 * returns the service's boolean result.
 */
package com.renriren.nis.efiling.offlinesigningtool.shell;

import com.renriren.nis.efiling.offlinesigningtool.services.SignFilesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.shell.standard.ShellComponent;
import org.springframework.shell.standard.ShellMethod;
import org.springframework.web.multipart.MultipartFile;

@ShellComponent
public class ShellCommands {

   private final Logger         logger = LoggerFactory.getLogger(getClass());

   @Autowired
   SignFilesService             signFilesService;

   @ShellMethod("Sign Form files using a certificate")
   public boolean sign(
            String keystoreFilePath,
            String keystorePassword,
            String... formFilesPaths)
   {
      // An unreadable path yields null, which is passed on unchanged. The service's getInputStream
      // call then throws NullPointerException inside its try blocks: for the keystore the whole
      // result becomes false, and for a form file only that file is skipped.
      MultipartFile keystoreFile = getFileFromPath(keystoreFilePath);
      List<MultipartFile> formFileList = new ArrayList<>();
      for (String formFilePath : formFilesPaths) {
         formFileList.add(getFileFromPath(formFilePath));
      }
      // A presized array is filled by toArray, giving the array form the service expects.
      MultipartFile[] formFiles = new MultipartFile[formFileList.size()];
      formFiles = formFileList.toArray(formFiles);
      return signFilesService.signFormXmlFiles(keystoreFile, keystorePassword, formFiles);
   }

   /**
    * Reads a file from specific path and transforms it into {@link MultipartFile} object
    *
    * @param path path of the file to read
    * @return the file content as {@link MultipartFile}, or null if it could not be read
    */
   public MultipartFile getFileFromPath(String path)
   {
      // Returns null both when the file cannot be opened and when reading it fails.
      File file = new File(path);
      FileInputStream input;
      try {
         input = new FileInputStream(file);
      } catch (FileNotFoundException e) {
         logger.error(String.format("File not found: %s", file.getAbsolutePath()));
         return null;
      }
      MockMultipartFile multipartFile = null;
      // The already opened stream is used as a try-with-resources resource, so it is closed
      // whether or not reading succeeds.
      try (input) {
         // The part name and "text/plain" content type are fixed for every file. The original
         // filename is set to the base name, which is what the service uses for the output file
         // name.
         multipartFile = new MockMultipartFile("file", file.getName(), "text/plain", IOUtils.toByteArray(input));
      } catch (IOException e) {
         logger.error("Error reading keystore file: {0}", e.getStackTrace());
      }
      return multipartFile;
   }

}
