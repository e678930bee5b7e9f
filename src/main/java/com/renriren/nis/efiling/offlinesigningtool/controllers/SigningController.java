/*
 * Serves the web signing page. GET /sign binds an empty SignDocumentsModel under "signdocuments"
 * for the form. POST /sign checks the uploaded file extensions, hands valid input to
 * SignFilesService, and reports the outcome through the "response" and "successSigning" model
 * attributes. Messages are resolved from MessageSource in the request locale. Every path renders
 * the "sign" view. Any exception thrown by a handler in this controller goes to exceptionHandling,
 * which shows the raw exception message instead of a localized one.
 */
package com.renriren.nis.efiling.offlinesigningtool.controllers;

import com.renriren.nis.efiling.offlinesigningtool.model.SignDocumentsModel;
import com.renriren.nis.efiling.offlinesigningtool.services.SignFilesService;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class SigningController {
    private final Logger           logger             = LoggerFactory.getLogger(getClass());
    @Autowired
    SignFilesService   signFilesService;

    @Autowired
    private MessageSource          messageSource;

    // Constants
    private static final String    RESPONSE_ATTR      = "response";
    /**
     * Stored as the strings "true" or "false" rather than a boolean.
     */
    private static final String    SUCCESS_SIGNING_ATTR = "successSigning";

    @GetMapping("/sign")
    public String initSign(Model model)
    {
        model.addAttribute("signdocuments", new SignDocumentsModel());
        return "sign";
    }

    /**
     * Validation and signing failures are still answered with status 200, because they are
     * reported inside the rendered page rather than as HTTP errors.
     */
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/sign")
    public String sign(@ModelAttribute("signdocuments") SignDocumentsModel signDocumentsModel, Locale locale, Model model)
    {
        logger.info("Start SigningController.sign");
        //check if all files are xml
        String formFileExtension;
        MultipartFile[] formFiles = signDocumentsModel.getFormFiles();
        // The check is exact and case-sensitive: "form.xml" passes, "form.XML" or "form" (empty
        // extension) is rejected. The first rejected file returns at once, so nothing is signed
        // and the keystore is never examined.
        for (MultipartFile formFile : formFiles) {
            formFileExtension = FilenameUtils.getExtension(formFile.getOriginalFilename());
            if (!formFileExtension.equals("xml")) {
                model.addAttribute(RESPONSE_ATTR, messageSource.getMessage("label.signfilesxmlerrormessage", null, locale));
                model.addAttribute(SUCCESS_SIGNING_ATTR, "false");
                logger.info("End SigningController.sign");
                return "sign";
            }
        }

        //check if certificate file is p12 or pfx
        String keystoreFileExtension = FilenameUtils.getExtension(signDocumentsModel.getKeystoreFile().getOriginalFilename());
        // Only lowercase "p12" or "pfx" are accepted; "cert.P12" is rejected. Both suffixes denote
        // PKCS#12 stores, which matches the keystore type the service loads.
        if (!(keystoreFileExtension.equals("p12") || keystoreFileExtension.equals("pfx"))) {
            model.addAttribute(RESPONSE_ATTR, messageSource.getMessage("label.keystorefilep12orpfx", null, locale));
            model.addAttribute(SUCCESS_SIGNING_ATTR, "false");
        }
        else {
            // A false result means at least one step failed; other files in the same request may
            // already have been written to the signed folder.
            boolean response = signFilesService.signFormXmlFiles(signDocumentsModel.getKeystoreFile(),
                    signDocumentsModel.getKeystorePassword(),
                    signDocumentsModel.getFormFiles());
            if (!response) {
                model.addAttribute(RESPONSE_ATTR, messageSource.getMessage("label.failedsigning", null, locale));
                model.addAttribute(SUCCESS_SIGNING_ATTR, "false");
            }
            else {
                model.addAttribute(RESPONSE_ATTR, messageSource.getMessage("label.successsigningfiles", null, locale));
                model.addAttribute(SUCCESS_SIGNING_ATTR, "true");
            }
        }
        logger.info("End SigningController.sign");
        return "sign";
    }

    @ExceptionHandler(Exception.class)
    public String exceptionHandling(Exception e, Model model)
    {
        logger.error(e.getMessage());
        // No successSigning attribute is set here, so the view receives neither "true" nor
        // "false".
        model.addAttribute(RESPONSE_ATTR, e.getMessage());
        return "sign";
    }

}
