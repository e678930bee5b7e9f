/*
 * Tests the tool end to end in a Spring context with the interactive prompt turned off. It covers
 * the sign page through MockMvc, the sign shell command through the Shell bean, a one-shot run in
 * a separate Java process, and the exit code mapper. Before each test the signed output folder
 * under executionLocation is removed, and three input files are written to a temporary folder.
 * Signed forms are checked with the XML signature API against the public key of the test keystore.
 */
package com.renriren.nis.efiling.offlinesigningtool;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeExceptionMapper;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.shell.ExitRequest;
import org.springframework.shell.Shell;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.FileSystemUtils;
import org.w3c.dom.Document;

/**
 * With the interactive shell disabled, starting the context does not wait on a prompt; commands
 * run only through shell.evaluate.
 */
@SpringBootTest(properties = "spring.shell.interactive.enabled=false")
@AutoConfigureMockMvc
class OfflineSigningToolApplicationTests {

    /**
     * PKCS12 keystore whose password is "secret"; every test signs with it, and validate reads it
     * again.
     */
    private static final String KEYSTORE = "src/test/resources/ks.p12";

    private static final String FORM     = "<form xmlns=\"urn:efiling\">\n  <name>Alice</name>\n</form>";

    @Autowired
    private MockMvc                 mockMvc;

    @Autowired
    private Shell                   shell;

    @Autowired
    private MessageSource           messageSource;

    @Autowired
    private ExitCodeExceptionMapper exitCodeExceptionMapper;

    @Autowired
    private String                  executionLocation;

    @TempDir
    Path                            dir;

    /**
     * Deleting the signed folder first means each existence check sees only what the current test
     * produced. The three inputs are a valid form, the same form with no .xml extension, and text
     * that is not XML.
     */
    @BeforeEach
    void removeSignedForms() throws Exception
    {
        FileSystemUtils.deleteRecursively(Path.of(executionLocation, "signed"));
        Files.writeString(dir.resolve("a.xml"), FORM);
        Files.writeString(dir.resolve("report"), FORM);
        Files.writeString(dir.resolve("bad.xml"), "not xml");
    }

    @Test
    void signPageShowsTheForm() throws Exception
    {
        mockMvc.perform(get("/sign")).andExpect(content().string(containsString("name=\"keystoreFile\"")));
    }

    @Test
    void signPageSignsFormsWithSignaturesThatValidate() throws Exception
    {
        // Both uploads carry the same FORM bytes, so only their names differ in the output.
        post("secret", "ks.p12", "a.xml", "b.xml").andExpect(content().string(containsString(message("label.successsigningfiles"))));
        assertTrue(Files.exists(signed("b.xml")));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(signed("a.xml").toFile());
        assertTrue(validate(doc));
        // Changing Alice to Mallory changes the digest over the whole document, so the same
        // signature must now fail.
        doc.getElementsByTagNameNS("urn:efiling", "name").item(0).setTextContent("Mallory");
        assertFalse(validate(doc));
    }

    @Test
    void signPageReportsWrongFilesAndPassword() throws Exception
    {
        // The keystore bytes are the same .p12 file in every post; only the upload name changes,
        // so ks.jks is rejected by its name alone. The wrong password reaches signing and fails
        // there.
        post("secret", "ks.p12", "a.xml", "b.txt").andExpect(content().string(containsString(message("label.signfilesxmlerrormessage"))));
        post("secret", "ks.jks", "a.xml").andExpect(content().string(containsString(message("label.keystorefilep12orpfx"))));
        post("wrong", "ks.p12", "a.xml").andExpect(content().string(containsString(message("label.failedsigning"))));
    }

    @Test
    void shellSignKeepsFormNamesAndReportsFailures() throws Exception
    {
        // evaluate returns the command's result; true here means both files were signed, including
        // report, which has no .xml extension and keeps its name.
        assertEquals(true, shell.evaluate(() -> "sign " + KEYSTORE + " secret " + dir.resolve("a.xml") + "," + dir.resolve("report")));
        assertTrue(Files.exists(signed("a.xml")));
        assertTrue(Files.exists(signed("report")));
        // Not well-formed XML, a wrong password and missing files each give false.
        assertEquals(false, shell.evaluate(() -> "sign " + KEYSTORE + " secret " + dir.resolve("bad.xml")));
        assertEquals(false, shell.evaluate(() -> "sign " + KEYSTORE + " wrong " + dir.resolve("a.xml")));
        // After the failing runs, a.xml from the first call is still there and not empty.
        assertNotEquals(0, Files.size(signed("a.xml")));
        assertEquals(false, shell.evaluate(() -> "sign " + dir.resolve("missing.p12") + " secret " + dir.resolve("missing.xml")));
    }

    @Test
    void oneShotCommandEndsWithItsStatus() throws Exception
    {
        Path output = dir.resolve("output");
        // Port 0 lets the child's web server take any free port, so it does not clash with other
        // runs. The child prints the command's result, true, into the output file.
        assertEquals(0, run(output, "sign", KEYSTORE, "secret", dir.resolve("a.xml") + "," + dir.resolve("report")));
        assertTrue(Files.readAllLines(output).contains("true"));
        // An unknown command must end the child with a non-zero status.
        assertNotEquals(0, run(output, "nosuchcommand"));
    }

    @Test
    void exitCodeIsTheStatusOfAWrappedExitRequestElseOne()
    {
        // A wrapped ExitRequest gives its own status, 3 here; any other cause gives 1.
        assertEquals(3, exitCodeExceptionMapper.getExitCode(new IllegalStateException(new ExitRequest(3))));
        assertEquals(1, exitCodeExceptionMapper.getExitCode(new IllegalStateException("failed")));
    }

    /**
     * Builds a multipart post to /sign with the keystore under keystoreFile and each form under
     * formFiles, all with no content type.
     */
    private ResultActions post(String password, String keystoreName, String... formNames) throws Exception
    {
        var request = multipart("/sign")
                .file(new MockMultipartFile("keystoreFile", keystoreName, null, Files.readAllBytes(Path.of(KEYSTORE))));
        for (String formName : formNames) {
            request.file(new MockMultipartFile("formFiles", formName, null, FORM.getBytes()));
        }
        return mockMvc.perform(request.param("keystorePassword", password));
    }

    /**
     * Takes the first alias's certificate from the test keystore and checks the first Signature
     * element against that key alone, so the certificate inside KeyInfo is not what is trusted.
     */
    private boolean validate(Document doc) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, "secret".toCharArray());
        }
        DOMValidateContext context = new DOMValidateContext(
                KeySelector.singletonKeySelector(ks.getCertificate(ks.aliases().nextElement()).getPublicKey()),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    /**
     * Runs the application class in a new JVM with the test classpath and the given command words,
     * writing stdout and stderr into the output file, and returns the exit status.
     */
    private int run(Path output, String... words) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OfflineSigningToolApplication.class.getName(), "--server.port=0"));
        command.addAll(List.of(words));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        // Waits at most 60 seconds. destroyForcibly runs in either case so a hung child does not
        // outlive the test, and the assertion comes before exitValue, which needs an ended
        // process.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended, "the program did not end by itself");
        return process.exitValue();
    }

    /**
     * Where the tool writes a signed form: the signed folder under executionLocation, with the
     * input's file name.
     */
    private Path signed(String name)
    {
        return Path.of(executionLocation, "signed", name);
    }

    /**
     * Reads expected page texts in English so they match what the page shows in the test.
     */
    private String message(String key)
    {
        return messageSource.getMessage(key, null, Locale.ENGLISH);
    }

}
