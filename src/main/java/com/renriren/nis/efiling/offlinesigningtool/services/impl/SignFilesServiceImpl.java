/*
 * Signs uploaded XML form files with the key and certificate taken from the first alias of an
 * uploaded PKCS#12 keystore. Each file is signed by XMLDigitalSigner and written to a "signed"
 * folder under executionLocation, using the uploaded file's base name. Failures are logged and
 * make the returned flag false, but processing continues with the remaining files. A true result
 * therefore means the keystore loaded and every file was signed and written.
 */
package com.renriren.nis.efiling.offlinesigningtool.services.impl;

import com.renriren.nis.efiling.offlinesigningtool.services.SignFilesService;
import com.renriren.nis.efiling.offlinesigningtool.util.XMLDigitalSigner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class SignFilesServiceImpl implements SignFilesService {

    private final Logger         logger = LoggerFactory.getLogger(getClass());

    @Autowired
    XMLDigitalSigner             xmlDigitalSigner;

    @Autowired
    String                       executionLocation;

    @Override
    public boolean signFormXmlFiles(MultipartFile keystoreFile, String keystorePassword, MultipartFile[] formFiles)
    {
        logger.info("Start SignFilesServiceImpl.signFormXmlFiles");
        // Starts true and is only ever set to false, so a single failure anywhere decides the
        // result.
        boolean result = true;
        // Get certificate and private key
        Key privateKey = null;
        X509Certificate x509Certificate = null;
        // If loading fails, privateKey and x509Certificate stay null and the loop below still
        // passes each file to the signer with those nulls.
        try (InputStream keystoreInput = keystoreFile.getInputStream()) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keystoreInput, keystorePassword.toCharArray());
            // Only the first alias the enumeration yields is used. An empty keystore makes
            // nextElement throw NoSuchElementException, which the catch turns into a false result.
            String alias = ks.aliases().nextElement();
            // The store password is reused as the key-entry password, so stores whose key has a
            // different password fail here.
            privateKey = ks.getKey(alias, keystorePassword.toCharArray());
            // A certificate entry that is not X.509 throws ClassCastException, which is caught
            // below.
            x509Certificate = (X509Certificate) ks.getCertificate(alias);
        } catch (Exception e) {
            logger.error(String.format("Creating the X509 certificate: %s", e.getMessage()));
            result = false;
        }

        // Sign and save files
        for (MultipartFile formFile : formFiles) {
            byte[] signedFile;
            // The whole form file is read into memory before signing.
            try (InputStream formInput = formFile.getInputStream()) {
                byte[] file = IOUtils.toByteArray(formInput);
                signedFile = xmlDigitalSigner.signDocument(file, privateKey, x509Certificate);
            } catch (Exception e) {
                logger.error(String.format("Digital signing of files: %s", e.getMessage()));
                result = false;
                // Nothing is written, so an earlier signed output of the same name is kept.
                continue;
            }
            // The folder is checked on every successfully signed file. mkdir creates only the last
            // path level, so executionLocation itself must already exist.
            String signedFolder = executionLocation + "/signed";
            checkIfSignedDirExistsAndCreate(signedFolder);
            // Only the last path component of the uploaded name is kept, so "forms/a.xml" is saved
            // as "a.xml".
            String filename = new File(formFile.getOriginalFilename()).getName();

            // Uploads sharing a base name map to the same path; with "x/a.xml" then "y/a.xml", the
            // second overwrites the first, since FileOutputStream truncates an existing file.
            String signedFileLocation = signedFolder + "/" + filename;
            logger.info(String.format("saving document in: %s", signedFileLocation));
            try (FileOutputStream fos = new FileOutputStream(signedFileLocation)) {
                fos.write(signedFile);
            } catch (FileNotFoundException e) {
                logger.error(String.format("File not found %s: %s", executionLocation, e.getMessage()));
                result = false;
            } catch (IOException e) {
                logger.error(String.format("Writing file %s to %s %s", formFile.getOriginalFilename(), executionLocation,
                        e.getMessage()));
                result = false;
            }
        }
        logger.info("End SignFilesServiceImpl.signFormXmlFiles");
        return result;
    }

    private void checkIfSignedDirExistsAndCreate(String dir)
    {
        File directory = new File(dir);
        // The mkdir result is ignored; a failure only surfaces when the output file is opened.
        if (!directory.exists()) {
            directory.mkdir();
        }
    }

}
