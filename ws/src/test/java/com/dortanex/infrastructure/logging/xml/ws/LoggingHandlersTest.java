/*
 * Publishes a JAX-WS payment service on a free loopback port behind a chain of LogMessage and
 * LogSoapMessage handlers, with a client whose own chain logs only outbound messages, and checks
 * what the handlers print to System.err. publish tees System.err into the shared log buffer, and
 * each test takes logMark before acting and inspects only what was logged since that mark. The
 * tests cover which directions each handler logs, card masking, faults, and a handler whose
 * logging throws. They also cover the static LogMessage.log for a JAXB object, a DOM node and
 * null, and the masking rule on its own.
 */
package com.dortanex.infrastructure.logging.xml.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortanex.xml.ws.confabulation.Direction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.jws.WebService;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoggingHandlersTest {

    @WebService(targetNamespace = "urn:test")
    public interface Payment {
        String pay(String instruction);
    }

    @WebService(endpointInterface = "com.dortanex.infrastructure.logging.xml.ws.LoggingHandlersTest$Payment",
                serviceName = "PaymentService", targetNamespace = "urn:test")
    public static class PaymentService implements Payment {
        @Override
        public String pay(String instruction) {
            if (instruction.startsWith("fail")) {
                throw new IllegalArgumentException("refused " + instruction);
            }
            return "Accepted: " + instruction;
        }
    }

    @XmlRootElement
    public static class Note {
        public String text;
    }

    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static Endpoint endpoint;
    private static Payment client;

    @BeforeClass
    public static void publish() throws Exception {
        PrintStream err = System.err;
        // Each byte goes both to the former System.err and to log; locking on log keeps endpoint
        // threads that write and the test thread that reads from interleaving inside the buffer.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        int port;
        // Port 0 lets the system choose a free loopback port, and the probe socket is closed so
        // the endpoint can bind that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/payment";
        endpoint = Endpoint.create(new PaymentService());
        // The tests depend on these names: in logs only inbound, out only outbound, both (the
        // single-argument constructor) is expected in both directions, soap logs SOAP messages
        // either way, and broken throws from its direction check.
        endpoint.getBinding().setHandlerChain(Arrays.<Handler>asList(
                new LogMessage(Direction.Inbound, "in"), new LogMessage(Direction.Outbound, "out"),
                new LogMessage("both"), new LogSoapMessage(Direction.Both, "soap"),
                new LogMessage("broken") {
                    @Override
                    protected boolean directionIsRelevant(LogicalMessageContext messageContext) {
                        throw new IllegalStateException("cannot log");
                    }
                }));
        endpoint.publish(address);
        // The client reads the WSDL from the published endpoint, so publishing must come first.
        client = Service.create(new URL(address + "?wsdl"), new QName("urn:test", "PaymentService"))
                .getPort(Payment.class);
        ((BindingProvider) client).getBinding().setHandlerChain(
                Arrays.<Handler>asList(new LogMessage(Direction.Outbound, "client")));
    }

    @AfterClass
    public static void unpublish() {
        endpoint.stop();
    }

    private static int logMark() {
        synchronized (log) {
            return log.size();
        }
    }

    /**
     * The mark is a byte count used as a character index, which lines up as long as the logged
     * text is single-byte.
     */
    private static String loggedSince(int mark) {
        synchronized (log) {
            return log.toString().substring(mark);
        }
    }

    @Test
    public void eachHandlerLogsOnlyTheDirectionsItIsSetTo() {
        int mark = logMark();
        assertEquals("Accepted: hello", client.pay("hello"));
        String logged = loggedSince(mark);
        // The request leaves the client outbound and reaches the service inbound, and the reply
        // leaves the service outbound.
        for (String line : new String[]{"OUT -> [client] ", "IN  <- [in] ", "OUT -> [out] ", "IN  <- [both] ",
                "OUT -> [both] ", "IN soap <-- ", "OUT soap -> "}) {
            assertTrue(line, logged.contains(line));
        }
        for (String line : new String[]{"IN  <- [client]", "OUT -> [in]", "IN  <- [out]"}) {
            assertFalse(line, logged.contains(line));
        }
    }

    @Test
    public void cardNumbersAreMaskedByBothHandlers() {
        int mark = logMark();
        client.pay("cards 4111111111111111 and 4222222222222222 end");
        String logged = loggedSince(mark);
        assertFalse(logged.contains("4111111111111111"));
        assertFalse(logged.contains("4222222222222222"));
        // For each handler, the line from its first tag onwards must show the mask: of
        // 4111111111111111, only the four digits before the last four (1111) stay visible.
        for (String handler : new String[]{"[client] ", "[in] ", "IN soap <-- ", "OUT soap -> "}) {
            String line = logged.substring(logged.indexOf(handler)).split("\n")[0];
            assertTrue(line, line.contains("cards ********1111**** and ********2222**** end"));
        }
    }

    @Test
    public void faultsAreLogged() {
        int mark = logMark();
        assertThrows(SOAPFaultException.class, () -> client.pay("fail now"));
        String logged = loggedSince(mark);
        // (?s) lets .* span lines, while [^\n]* keeps the handler prefix, Fault and the refusal
        // text on one line.
        assertTrue(logged, logged.matches("(?s).*OUT -> \\[out\\] [^\\n]*Fault[^\\n]*refused fail now.*"));
        assertTrue(logged, logged.matches("(?s).*OUT soap -> [^\\n]*Fault[^\\n]*refused fail now.*"));
    }

    @Test
    public void failureWhileLoggingDoesNotBreakTheCall() {
        int mark = logMark();
        assertEquals("Accepted: still", client.pay("still"));
        // The broken handler's exception is logged, yet the call still returns the service's
        // answer.
        assertTrue(loggedSince(mark).contains("Failed to log message: cannot log"));
    }

    @Test
    public void objectsNodesAndNothingAreLoggedStatically() throws Exception {
        int mark = logMark();
        Note note = new Note();
        note.text = "jaxb card 4111111111111111 end";
        LogMessage.log(Direction.Outbound, note, JAXBContext.newInstance(Note.class), "jaxb");
        LogMessage.log(Direction.Inbound, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<dom>node</dom>".getBytes("UTF-8"))), null, "dom");
        // A null message with Both and an empty name must log the ??? -- (no message) marker.
        LogMessage.log(Direction.Both, null, null, "");
        String logged = loggedSince(mark);
        assertTrue(logged, logged.contains("OUT -> [jaxb] ") && logged.contains("<note><text>jaxb card ********1111**** end</text></note>"));
        assertTrue(logged, logged.contains("IN  <- [dom] ") && logged.contains("<dom>node</dom>"));
        assertTrue(logged, logged.contains("??? -- (no message)"));
    }

    @Test
    public void cardsAreMaskedOnlyBetweenNonDigits() {
        // Worked example: 1234567890123456 keeps its ninth to twelfth digits, 9012, and a 14-digit
        // run keeps 1234 in the same place before its last four; a run of 17 digits is left alone.
        assertEquals(" ********9012**** ", LogMessage.stripPossibleCardDetails(" 1234567890123456 "));
        assertEquals("x ******1234**** x", LogMessage.stripPossibleCardDetails("x 12345612345678 x"));
        assertEquals("x12345678901234567x", LogMessage.stripPossibleCardDetails("x12345678901234567x"));
        // A run is masked only with a non-digit on both sides, so digits at the very start or end
        // of the text stay as they are.
        assertEquals("4111111111111111 x", LogMessage.stripPossibleCardDetails("4111111111111111 x"));
        assertEquals("x 4111111111111111", LogMessage.stripPossibleCardDetails("x 4111111111111111"));
        assertEquals("<a>********1111****</a><b>********2222****</b>",
                     LogMessage.stripPossibleCardDetails("<a>4111111111111111</a><b>4222222222222222</b>"));
        // The $ and the backslash around the card must come through the replacement unchanged.
        assertEquals("$ ********1111**** \\", LogMessage.stripPossibleCardDetails("$ 4111111111111111 \\"));
        assertNull(LogMessage.stripPossibleCardDetails(null));
    }
}
