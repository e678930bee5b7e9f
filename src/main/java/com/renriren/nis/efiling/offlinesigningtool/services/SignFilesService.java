/*
 * Contract for signing uploaded XML form files with a keystore, reporting overall success.
 */
package com.renriren.nis.efiling.offlinesigningtool.services;

import org.springframework.web.multipart.MultipartFile;

public interface SignFilesService {
    public boolean signFormXmlFiles(MultipartFile keystoreFile, String keystorePassword, MultipartFile[] formFiles);
}
