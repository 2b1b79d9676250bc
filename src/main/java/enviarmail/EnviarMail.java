/*
 * Sends one invoice document by email to every valid address listed in a plain-text job file, with
 * the XML and PDF copies attached and an HTML body built from a template. main reads the job file
 * via readFile, picks SMTP settings from getsmail, and builds one shared multipart body. It then
 * opens a separate SMTP connection for each recipient that passes validateEmail. When the loop
 * finishes without an exception, the job, XML and PDF files are deleted. Any failure is printed
 * and the files are left in place.
 */
package enviarmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EnviarMail {

    private static final String EMAIL_REGEX = "^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$";
    private static Pattern pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Reassigned on every validateEmail call, so it only ever holds the last address checked.
     */
    private static Matcher matcher;

    /**
     * @param args the command line arguments
     * arg0 base name of the .txt, .xml and .pdf files
     *
     * param_server[0] = servidor
     * param_server[1] = sender_email
     * param_server[2] = smtp_auth_user
     * param_server[3] = smtp_auth_pass
     * param_server[4] = smtp_port
     *
     */
    public static void main(String[] args) {
        String idfactura = args[0];
        String archivotxt = idfactura + ".txt";

        String nLinea = System.getProperty("line.separator");
        try {
            String txt = readFile(archivotxt);
            // readFile rejoins lines with this same platform separator, so the split works
            // whatever line endings the file had. The file needs at least eleven lines in the
            // order read below; fewer throws an index exception, which the catch at the end
            // prints.
            String[] params = txt.split(nLinea);

            String id_servidor  = params[0];
            String remitente    = params[1];
            String destinatario = params[2];
            String nomb_clie    = params[3];
            String documento    = params[4];
            String autorizacion = params[5];
            String fecha_aut    = params[6];
            String publicidad   = params[7];
            String r_telef      = params[8];
            String r_email      = params[9];
            String r_web        = params[10];

            // Trimming makes a line of only spaces count as empty, which skips the advertising
            // image below.
            publicidad = publicidad.trim();

            String archivoxml = idfactura + ".xml";
            String archivopdf = idfactura + ".pdf";

            
            Properties props = new Properties();
            // A non-numeric first line makes Integer.valueOf throw, so nothing is sent.
            String[] c_servidor = getsmail(Integer.valueOf(id_servidor));

            props.put("mail.smtp.host", c_servidor[0]);
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.port", c_servidor[4]);
            props.setProperty("mail.smtp.user", c_servidor[2]);
            // getDefaultInstance returns a shared session, and these properties only take effect
            // when that session is first created in the JVM.
            Session session = Session.getDefaultInstance(props, null);

            BodyPart contenido = new MimeBodyPart();
            String mensajeHtml = readFile("header.html");
            // String.replace swaps every occurrence of each placeholder, not just the first.
            mensajeHtml = mensajeHtml.replace("@destinatario", nomb_clie);
            mensajeHtml = mensajeHtml.replace("@remitente", remitente);
            mensajeHtml = mensajeHtml.replace("@documento", documento);
            mensajeHtml = mensajeHtml.replace("@autorizacion", autorizacion);
            mensajeHtml = mensajeHtml.replace("@fecha_aut", fecha_aut);
            mensajeHtml = mensajeHtml.replace("@r_telef", r_telef);
            mensajeHtml = mensajeHtml.replace("@r_email", r_email);
            mensajeHtml = mensajeHtml.replace("@r_web", r_web);

            contenido.setContent(mensajeHtml, "text/html");

            MimeMultipart multiParte = new MimeMultipart();
            multiParte.addBodyPart(contenido);

            MimeBodyPart imagenHeader = new MimeBodyPart();
            imagenHeader.attachFile("publicidad/header.png");

            // The content IDs let the HTML template refer to these images inline through cid:
            // references instead of showing them as attachments.
            imagenHeader.setContentID("<header>");
            imagenHeader.setDisposition(MimeBodyPart.INLINE);

            if (!publicidad.equals("")){
                MimeBodyPart imagenPublicidad = new MimeBodyPart();
                imagenPublicidad.attachFile("publicidad/" + publicidad);
                imagenPublicidad.setContentID("<publicidad>");
                imagenPublicidad.setDisposition(MimeBodyPart.INLINE);
                multiParte.addBodyPart(imagenPublicidad);
            }

            // Part order in the message is HTML body, optional advertising image, header image,
            // XML, then PDF.
            multiParte.addBodyPart(imagenHeader);

            BodyPart adjuntoXml = new MimeBodyPart();
            adjuntoXml.setDataHandler(new DataHandler(new FileDataSource(archivoxml)));
            adjuntoXml.setFileName(archivoxml);

            BodyPart adjuntoPdf = new MimeBodyPart();
            adjuntoPdf.setDataHandler(new DataHandler(new FileDataSource(archivopdf)));
            adjuntoPdf.setFileName(archivopdf);

            multiParte.addBodyPart(adjuntoXml);
            multiParte.addBodyPart(adjuntoPdf);

            // Para direcciones emails Multiples
            String[] lista_destino = destinatario.replace(" ", "").replace(",", ";").split(";");

            for (String para : lista_destino) {
                // Invalid addresses are skipped silently, and the same multipart body is reused
                // for each message.
                if (validateEmail(para)) {
                    MimeMessage mensaje = new MimeMessage(session);
                    mensaje.setFrom(new InternetAddress(c_servidor[1], remitente));
                    mensaje.setRecipient(Message.RecipientType.TO, new InternetAddress(para));
                    mensaje.setSubject(remitente + " ha emitido " + documento);
                    mensaje.setContent(multiParte);

                    Transport transport = session.getTransport("smtp");
                    // Slot 2 is the login user and slot 3 the password, as set by getsmail.
                    transport.connect(c_servidor[2], c_servidor[3]);
                    transport.sendMessage(mensaje, mensaje.getAllRecipients());
                    transport.close();
                }
            }
            
            // These deletes run only if every send above succeeded, because an exception jumps
            // straight to the catch.
            delFile(archivoxml);
            delFile(archivopdf);
            delFile(archivotxt);
                    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean validateEmail(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Returns five strings: host, sender address, login user, password and port. Positions 2
     * through 6 change only the sender and login user; any other value keeps the defaults. If a
     * mail.ini file exists, its lines override the slots by position, so a three-line file
     * replaces host, sender and user and keeps the default password and port. A read error is
     * printed and whatever was filled in so far is returned.
     */
    public static String[] getsmail(int pos) {

        String[] param_server = new String[5];
        param_server[0] = "smtp.office365.com";
        param_server[2] = "facturacionelectronica@correo.example";
        param_server[1] = "facturacionelectronica@correo.example";

        if (pos == 2) {
            param_server[2] = "xmldoc@correo.example";
            param_server[1] = "xmldoc@correo.example";
        }

        if (pos == 3) {
            param_server[2] = "ghost@correo.example";
            param_server[1] = "ghost@correo.example";
        }

        if (pos == 4){
            param_server[2] = "comp_elec@correo.example";
            param_server[1] = "comp_elec@correo.example";
        }

        if (pos == 5){
            param_server[2] = "docs_elec@correo.example";
            param_server[1] = "docs_elec@correo.example";
        }

        if (pos == 6) {
            param_server[2] = "fact_elec@correo.example";
            param_server[1] = "fact_elec@correo.example";
        }
        param_server[3] = "CHANGE_ME";
        param_server[4] = "587";

        try {

            File fichero = new File("mail.ini");

            if (fichero.exists()) {
                // An empty file yields a zero-length array, which leaves every default untouched.
                String[] smail_ini = fileToStringArray("mail.ini");
                int num_param = smail_ini.length;

                if (num_param > 0) {
                    param_server[0] = smail_ini[0];
                }

                if (num_param > 1) {
                    param_server[1] = smail_ini[1];
                }

                if (num_param > 2) {
                    param_server[2] = smail_ini[2];
                }

                if (num_param > 3) {
                    param_server[3] = smail_ini[3];
                }

                if (num_param > 4) {
                    param_server[4] = smail_ini[4];
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_server;

    }


    /**
     * Returns each line with its terminator stripped, in file order. The reader is closed even if
     * reading fails.
     */
    private static String[] fileToStringArray(String sFileName) throws IOException {
    	BufferedReader reader = new BufferedReader(new FileReader(sFileName));
        String line = null;
        ArrayList<String> stringList = new ArrayList<String>();

        try {
            while((line = reader.readLine()) != null) {
                stringList.add(line);
            }
        } finally {
            reader.close();
        }

        String[] arr = new String[stringList.size()];
        for (int i=0; i<stringList.size(); i++) {
            arr[i] = stringList.get(i);
        }

        return arr;
    }
        
    /**
     * Every line, including the last, is followed by the platform separator. When main splits on
     * that separator, the trailing empty piece is dropped.
     */
    public static String readFile(String filename) throws IOException {
    	BufferedReader reader = new BufferedReader(new FileReader(filename));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        try {
            while((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }
    
    /**
     * File.delete reports failure by returning false, not by throwing, and that result is ignored
     * here. A missing file is therefore passed over without any message.
     */
    public static void delFile(String filename) {
        try {
                File file = new File(filename);
                file.delete();

        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
