/*
 * Tests EnviarMail against an in-process GreenMail SMTP server. They check the account lookup
 * getsmail with and without a mail.ini override, the address check in validateEmail, and main,
 * which mails an invoice's XML and PDF to each valid recipient and then deletes the input files.
 * Helpers write mail.ini, pointing at the GreenMail port, and the F1 files into the working
 * directory. An after-each hook removes them so no test sees another test's files.
 */
package enviarmail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class EnviarMailTest {

    /**
     * Registers the address, login and password that escribirFactura writes into mail.ini, so main
     * can authenticate against this server.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("facturas@test.example", "usuario", "clave"));

    @AfterEach
    void borrarArchivos() {
        // A false return from delete is ignored, so cleanup works whether or not main already
        // removed the files.
        for (String nombre : new String[] {"mail.ini", "F1.txt", "F1.xml", "F1.pdf"}) {
            new File(nombre).delete();
        }
    }

    private static void escribir(String nombre, String... lineas) throws Exception {
        // Lines are joined with the platform separator and no trailing one is added.
        Files.write(Paths.get(nombre), String.join(System.lineSeparator(), lineas).getBytes("UTF-8"));
    }

    private static void escribirFactura(String publicidad) throws Exception {
        // The five lines are host, sender address, login, password and port, in the same order as
        // the array getsmail returns.
        escribir("mail.ini", "127.0.0.1", "facturas@test.example", "usuario", "clave", "" + greenMail.getSmtp().getPort());
        // The recipients line mixes commas, a semicolon and spaces, and includes mal@cliente,
        // whose domain has no dot; the main test expects only the two complete addresses to get
        // mail.
        escribir("F1.txt", "1", "Comercial Ejemplo", "ana@cliente.example, mal@cliente ;luis@cliente.example",
                "Ana Perez", "Factura 001-123", "1234567890", "2026-12-10", publicidad,
                "022345678", "ventas@comercial.example", "www.comercial.example");
        escribir("F1.xml", "<factura/>");
        escribir("F1.pdf", "%PDF-1.4");
    }

    /**
     * Turns each MIME part into one string: the HTML body's text, else the Content-ID of an inline
     * image such as "<header>", else the attachment's file name.
     */
    private static List<String> partes(MimeMessage mensaje) throws Exception {
        MimeMultipart multiParte = (MimeMultipart) mensaje.getContent();
        List<String> partes = new ArrayList<String>();
        for (int i = 0; i < multiParte.getCount(); i++) {
            MimeBodyPart parte = (MimeBodyPart) multiParte.getBodyPart(i);
            partes.add(parte.isMimeType("text/html") ? (String) parte.getContent()
                    : parte.getContentID() != null ? parte.getContentID() : parte.getFileName());
        }
        return partes;
    }

    @Test
    void getsmailSinMailIniDaLaCuentaDelServidor() {
        // No mail.ini exists here because the after-each hook deleted it, so id 2 yields the
        // built-in account.
        assertArrayEquals(new String[] {"smtp.office365.com", "xmldoc@correo.example", "xmldoc@correo.example", "CHANGE_ME", "587"},
                EnviarMail.getsmail(2));
        String[] esperados = {"facturacionelectronica", "facturacionelectronica", "xmldoc", "ghost", "comp_elec", "docs_elec", "fact_elec", "facturacionelectronica"};
        for (int id = 0; id < esperados.length; id++) {
            String[] cuenta = EnviarMail.getsmail(id);
            assertEquals(esperados[id] + "@correo.example", cuenta[1], "id " + id);
            assertEquals(esperados[id] + "@correo.example", cuenta[2], "id " + id);
        }
    }

    @Test
    void getsmailConMailIniCambiaSoloSusLineas() throws Exception {
        escribir("mail.ini", "127.0.0.1", "facturas@test.example");
        // A two-line mail.ini overrides only the host and sender entries; the second address,
        // password and port keep id 4's defaults.
        assertArrayEquals(new String[] {"127.0.0.1", "facturas@test.example", "comp_elec@correo.example", "CHANGE_ME", "587"},
                EnviarMail.getsmail(4));
    }

    @Test
    void validateEmailAceptaSoloDireccionesCompletas() {
        for (String valida : new String[] {"ana@cliente.example", "ana.maria@mail.cliente.ec", "ana+f@cliente.example", "ana-m@cliente.example"}) {
            assertTrue(EnviarMail.validateEmail(valida), valida);
        }
        for (String invalida : new String[] {"ana.cliente.example", "ana@b@cliente.example", "ana@cliente", ""}) {
            assertFalse(EnviarMail.validateEmail(invalida), invalida);
        }
    }

    @Test
    void mainEnviaLaFacturaACadaDireccionValidaYBorraLosArchivos() throws Exception {
        escribirFactura("header.png");
        EnviarMail.main(new String[] {"F1"});

        MimeMessage[] recibidos = greenMail.getReceivedMessages();
        // Two valid recipients give two separate messages, each with a single TO address.
        assertEquals(2, recibidos.length);
        List<String> para = new ArrayList<String>();
        for (MimeMessage mensaje : recibidos) {
            para.add(((InternetAddress) mensaje.getRecipients(Message.RecipientType.TO)[0]).getAddress());
            assertEquals("Comercial Ejemplo ha emitido Factura 001-123", mensaje.getSubject());
            InternetAddress de = (InternetAddress) mensaje.getFrom()[0];
            assertEquals("facturas@test.example", de.getAddress());
            assertEquals("Comercial Ejemplo", de.getPersonal());

            List<String> partes = partes(mensaje);
            String html = partes.get(0);
            for (String valor : new String[] {"Ana Perez", "Comercial Ejemplo", "Factura 001-123", "1234567890", "2026-12-10",
                    "022345678", "ventas@comercial.example", "www.comercial.example", "cid:header", "cid:publicidad"}) {
                assertTrue(html.contains(valor), valor);
            }
            // No template placeholder such as @destinatario may be left unreplaced in the body.
            assertFalse(html.matches("(?s).*@(destinatario|remitente|documento|autorizacion|fecha_aut|r_telef|r_email|r_web).*"), html);
            // After the HTML body, the parts come in this order: publicity image, header image,
            // XML, then PDF.
            assertEquals(Arrays.asList("<publicidad>", "<header>", "F1.xml", "F1.pdf"), partes.subList(1, partes.size()));
        }
        assertEquals(Arrays.asList("ana@cliente.example", "luis@cliente.example"), para);
        for (String nombre : new String[] {"F1.txt", "F1.xml", "F1.pdf"}) {
            assertFalse(new File(nombre).exists(), nombre);
        }
    }

    @Test
    void mainSinPublicidadOSinArchivoTxt() throws Exception {
        // A blank publicity field must leave out the publicity image part while still sending both
        // messages.
        escribirFactura(" ");
        EnviarMail.main(new String[] {"F1"});
        for (MimeMessage mensaje : greenMail.getReceivedMessages()) {
            assertFalse(partes(mensaje).contains("<publicidad>"));
        }
        assertEquals(2, greenMail.getReceivedMessages().length);

        // The first run deleted F1.txt, so this second run must neither throw nor send anything.
        greenMail.purgeEmailFromAllMailboxes();
        assertDoesNotThrow(() -> EnviarMail.main(new String[] {"F1"}));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
