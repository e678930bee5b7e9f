/*
 * Carries one signing request as a mutable bean with one getter and setter per field: an array of
 * uploaded form files, one uploaded keystore file and the keystore password. None of the fields is
 * checked or given a default, so any of them may be null.
 */
package com.renriren.nis.efiling.offlinesigningtool.model;

import org.springframework.web.multipart.MultipartFile;

public class SignDocumentsModel {
    private MultipartFile[] formFiles;

    private MultipartFile   keystoreFile;

    private String          keystorePassword;

    public MultipartFile[] getFormFiles()
    {
        return formFiles;
    }

    public void setFormFiles(MultipartFile[] formFiles)
    {
        this.formFiles = formFiles;
    }

    public MultipartFile getKeystoreFile()
    {
        return keystoreFile;
    }

    public void setKeystoreFile(MultipartFile keystoreFile)
    {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

}
